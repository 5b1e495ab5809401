// Stand-in for media3's Clock: the time source handed to renderers.
package androidx.media3.common.util;

import android.os.SystemClock;

public interface Clock {
  Clock DEFAULT = SystemClock::elapsedRealtime;

  long elapsedRealtime();
}
