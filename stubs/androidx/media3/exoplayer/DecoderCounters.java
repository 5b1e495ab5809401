// Stand-in for media3's DecoderCounters: the buffer counts of one enabled decoder.
package androidx.media3.exoplayer;

public final class DecoderCounters {
  public int renderedOutputBufferCount;
  public int droppedBufferCount;
  public int skippedOutputBufferCount;

  /** A synchronized no-op: makes counts written on another thread visible to the caller. */
  public synchronized void ensureUpdated() {}
}
