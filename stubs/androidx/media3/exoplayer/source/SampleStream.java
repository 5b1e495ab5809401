// Stand-in for media3's SampleStream: a renderer's stream of samples. The stand-in renderers read
// no samples, so only its error check is called.
package androidx.media3.exoplayer.source;

import java.io.IOException;

public interface SampleStream {
  void maybeThrowError() throws IOException;
}
