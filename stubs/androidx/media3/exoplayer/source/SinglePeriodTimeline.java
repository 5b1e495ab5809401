// Stand-in for media3's SinglePeriodTimeline: one window holding one period that starts with it.
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;

public final class SinglePeriodTimeline extends Timeline {
  /**
   * One uid per instance, unlike media3's single static uid shared by all, so another timeline's
   * uid gives INDEX_UNSET here.
   */
  private final Object uid = new Object();
  private final long durationUs;
  @Nullable private final Object manifest;

  public SinglePeriodTimeline(long durationUs, @Nullable Object manifest) {
    this.durationUs = durationUs;
    this.manifest = manifest;
  }

  @Override
  public int getWindowCount() {
    return 1;
  }

  @Override
  public Window getWindow(int windowIndex, Window window) {
    if (windowIndex != 0) throw new IndexOutOfBoundsException();
    window.manifest = manifest;
    window.durationUs = durationUs;
    return window;
  }

  @Override
  public int getPeriodCount() {
    return 1;
  }

  @Override
  public Period getPeriod(int periodIndex, Period period) {
    if (periodIndex != 0) throw new IndexOutOfBoundsException();
    period.uid = uid;
    period.positionInWindowUs = 0;
    return period;
  }

  @Override
  public int getIndexOfPeriod(Object uid) {
    return this.uid.equals(uid) ? 0 : C.INDEX_UNSET;
  }
}
