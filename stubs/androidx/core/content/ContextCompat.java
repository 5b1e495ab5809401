// Stand-in for androidx.core's ContextCompat: the permission check that callers use, handed on to
// the framework's Context.checkPermission for this process.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
  private ContextCompat() {}

  public static int checkSelfPermission(Context context, String permission) {
    if (permission == null) throw new NullPointerException("permission must be non-null");
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
