// Stand-in for Flutter's EventChannel: Dart listens with a "listen" call, cancels with "cancel",
// and each event reaches Dart as an "event" message on the channel.
package io.flutter.plugin.common;

public class EventChannel {
  /**
   * The library's sink also has error and endOfStream, but this one can only send events.
   */
  public interface EventSink {
    void success(Object event);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null, null);
      return;
    }
    messenger.setMessageHandler(
        name,
        (message, reply) -> {
          MethodCall call = (MethodCall) message;
          if ("listen".equals(call.method)) {
            handler.onListen(call.arguments, new Sink());
            reply.success(null);
          } else if ("cancel".equals(call.method)) {
            handler.onCancel(call.arguments);
            reply.success(null);
          } else {
            reply.notImplemented();
          }
        },
        null);
  }

  private final class Sink implements EventSink {
    @Override
    public void success(Object event) {
      messenger.send(name, new MethodCall("event", event), null);
    }
  }
}
