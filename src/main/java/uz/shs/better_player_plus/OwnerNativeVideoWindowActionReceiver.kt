/*
 * Forwards a broadcast "command" to the owner session matched by the "token" extra. Missing ids
 * default to -1, and a missing command returns without calling.
 */
package uz.shs.better_player_plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class OwnerNativeVideoWindowActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    OwnerNativeVideoWindowBridge.find(intent.getStringExtra("token"))?.command(
      intent.getStringExtra("command") ?: return,
      intent.getLongExtra("operationId", -1),
      intent.getLongExtra("bindingGeneration", -1),
    )
  }
}
