// Stand-in for media3's MediaClock: a renderer that drives the playback clock. No stand-in
// renderer does, so it has no members.
package androidx.media3.exoplayer;

public interface MediaClock {}
