// Stand-in for media3's DrmInitData: the DRM scheme data of a protected format.
package androidx.media3.common;

public final class DrmInitData {}
