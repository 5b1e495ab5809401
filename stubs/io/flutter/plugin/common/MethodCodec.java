// Stand-in for Flutter's MethodCodec: messages stay objects, so a codec only names the format.
package io.flutter.plugin.common;

public interface MethodCodec {}
