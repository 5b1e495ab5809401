// Stand-in for media3's AspectRatioFrameLayout: a FrameLayout that, in fit mode, shrinks one side
// so that it takes the aspect ratio of the video.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {
  public static final int RESIZE_MODE_FIT = 0;

  private float videoAspectRatio;
  private int resizeMode = RESIZE_MODE_FIT;

  public AspectRatioFrameLayout(Context context) {
    super(context);
  }

  public void setAspectRatio(float widthHeightRatio) {
    if (videoAspectRatio == widthHeightRatio) return;
    videoAspectRatio = widthHeightRatio;
    requestLayout();
  }

  public int getResizeMode() {
    return resizeMode;
  }

  public void setResizeMode(int resizeMode) {
    if (this.resizeMode == resizeMode) return;
    this.resizeMode = resizeMode;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (resizeMode != RESIZE_MODE_FIT || videoAspectRatio <= 0) return;
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    if (width <= 0 || height <= 0) return;
    // Any difference between the ratios shrinks a side here; media3 leaves the view unchanged when
    // the difference is within one percent.
    if ((float) width / height > videoAspectRatio) {
      width = (int) (height * videoAspectRatio);
    } else {
      height = (int) (width / videoAspectRatio);
    }
    super.onMeasure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
  }
}
