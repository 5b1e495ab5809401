package uz.shs.better_player_plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class NativeVideoWindowActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without a command, or for a session that is gone, is dropped.
    NativeVideoWindowBridge.find(intent.getStringExtra("token"))?.command(
      intent.getStringExtra("command") ?: return,
    )
  }
}
