// Stand-in for media3's DecoderReuseEvaluation: whether a decoder was kept across a format change.
// The stand-in decoders are never reused, so it is always reported as null.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
  private DecoderReuseEvaluation() {}
}
