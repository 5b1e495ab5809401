// Stand-in for media3's Timeline: the windows and periods of the media, with their durations and
// the manifest a window was loaded from.
package androidx.media3.common;

import androidx.annotation.Nullable;

public abstract class Timeline {
  public static final Timeline EMPTY =
      new Timeline() {
        @Override
        public int getWindowCount() {
          return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
          throw new IndexOutOfBoundsException();
        }

        @Override
        public int getPeriodCount() {
          return 0;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period) {
          throw new IndexOutOfBoundsException();
        }

        @Override
        public int getIndexOfPeriod(Object uid) {
          return C.INDEX_UNSET;
        }
      };

  public static final class Window {
    @Nullable public Object manifest;
    public long durationUs = C.TIME_UNSET;
  }

  public static final class Period {
    @Nullable public Object uid;
    /** Where the period starts in its window. */
    public long positionInWindowUs;
  }

  public final boolean isEmpty() {
    return getWindowCount() == 0;
  }

  public abstract int getWindowCount();

  public abstract Window getWindow(int windowIndex, Window window);

  public abstract int getPeriodCount();

  public abstract Period getPeriod(int periodIndex, Period period);

  /** The index of the period with this uid, or C.INDEX_UNSET. */
  public abstract int getIndexOfPeriod(Object uid);
}
