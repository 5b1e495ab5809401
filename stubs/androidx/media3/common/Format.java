// Stand-in for media3's Format: the description of one track's media, built with Format.Builder.
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class Format {
  public static final int NO_VALUE = -1;

  @Nullable public final String sampleMimeType;
  @Nullable public final String codecs;
  public final int width;
  public final int height;
  public final float frameRate;
  public final int bitrate;
  public final float pixelWidthHeightRatio;
  /** The stand-in's sources read no DRM data, so every format is clear. */
  @Nullable public final DrmInitData drmInitData = null;

  private Format(Builder builder) {
    sampleMimeType = builder.sampleMimeType;
    // codecs is always null in this stub, unlike media3, where Builder.setCodecs sets it.
    codecs = null;
    width = builder.width;
    height = builder.height;
    frameRate = builder.frameRate;
    bitrate = builder.averageBitrate;
    pixelWidthHeightRatio = builder.pixelWidthHeightRatio;
  }

  public static final class Builder {
    @Nullable private String sampleMimeType;
    private int width = NO_VALUE;
    private int height = NO_VALUE;
    private float frameRate = NO_VALUE;
    private int averageBitrate = NO_VALUE;
    private float pixelWidthHeightRatio = 1f;

    public Builder setSampleMimeType(@Nullable String sampleMimeType) {
      this.sampleMimeType = sampleMimeType;
      return this;
    }

    public Builder setWidth(int width) {
      this.width = width;
      return this;
    }

    public Builder setHeight(int height) {
      this.height = height;
      return this;
    }

    public Builder setFrameRate(float frameRate) {
      this.frameRate = frameRate;
      return this;
    }

    public Builder setAverageBitrate(int averageBitrate) {
      this.averageBitrate = averageBitrate;
      return this;
    }

    public Format build() {
      return new Format(this);
    }
  }
}
