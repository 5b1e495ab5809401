// Stand-in for Flutter's StandardMethodCodec: messages stay objects in-process.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

  private StandardMethodCodec() {}
}
