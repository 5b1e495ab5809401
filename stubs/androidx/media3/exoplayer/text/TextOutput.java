// Stand-in for media3's TextOutput: where a text renderer sends its cues. The stand-in text
// renderer decodes no cues, so nothing is sent to it.
package androidx.media3.exoplayer.text;

public interface TextOutput {}
