// Stand-in for media3's PlayerView: shows a player's video in a SurfaceView inside an
// AspectRatioFrameLayout, with a shutter over it until the first frame renders. It has no
// playback controls: useController is kept but shows nothing.
package androidx.media3.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

public class PlayerView extends FrameLayout {
  private final AspectRatioFrameLayout contentFrame;
  private final SurfaceView surfaceView;
  private final View shutterView;
  private final Player.Listener componentListener =
      new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
          updateAspectRatio(videoSize);
        }

        @Override
        public void onRenderedFirstFrame() {
          shutterView.setVisibility(View.INVISIBLE);
        }
      };
  @Nullable private Player player;
  private boolean useController = true;

  public PlayerView(Context context) {
    super(context);
    contentFrame = new AspectRatioFrameLayout(context);
    surfaceView = new SurfaceView(context);
    shutterView = new View(context);
    contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    contentFrame.addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
  }

  @Nullable
  public Player getPlayer() {
    return player;
  }

  /**
   * No thread is checked here; media3's setPlayer requires the main thread and a player whose
   * application looper is the main looper.
   */
  public void setPlayer(@Nullable Player player) {
    if (this.player == player) return;
    Player previous = this.player;
    if (previous != null) {
      previous.removeListener(componentListener);
      previous.clearVideoSurfaceView(surfaceView);
    }
    this.player = player;
    shutterView.setVisibility(View.VISIBLE);
    if (player == null) return;
    player.setVideoSurfaceView(surfaceView);
    player.addListener(componentListener);
    updateAspectRatio(player.getVideoSize());
  }

  public boolean getUseController() {
    return useController;
  }

  public void setUseController(boolean useController) {
    this.useController = useController;
  }

  public int getResizeMode() {
    return contentFrame.getResizeMode();
  }

  public void setResizeMode(int resizeMode) {
    contentFrame.setResizeMode(resizeMode);
  }

  public void setShutterBackgroundColor(int color) {
    shutterView.setBackgroundColor(color);
  }

  private void updateAspectRatio(VideoSize videoSize) {
    contentFrame.setAspectRatio(videoSize.height == 0
        ? 0f
        : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
  }
}
