// Stand-in for the Flutter engine's DartExecutor. It is the engine's BinaryMessenger and carries
// messages in-process. There is no Dart VM: a caller plays Dart's side with invokeMethod,
// setDartMethodHandler, listen and cancel.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DartExecutor implements BinaryMessenger {
  public static class DartEntrypoint {
    private DartEntrypoint() {}

    public static DartEntrypoint createDefault() {
      return new DartEntrypoint();
    }
  }

  private static final class QueueImpl implements TaskQueue {
    final ExecutorService executor =
        Executors.newSingleThreadExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "flutter-task-queue");
              thread.setDaemon(true);
              return thread;
            });
  }

  private static final class Registration {
    final MessageHandler handler;
    final QueueImpl queue;

    Registration(MessageHandler handler, QueueImpl queue) {
      this.handler = handler;
      this.queue = queue;
    }
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Map<String, Registration> nativeHandlers = new ConcurrentHashMap<>();
  private final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();
  private volatile DartEntrypoint entrypoint;

  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    if (entrypoint != null) throw new IllegalStateException("Dart entrypoint already running");
    entrypoint = dartEntrypoint;
  }

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public TaskQueue makeBackgroundTaskQueue() {
    return new QueueImpl();
  }

  @Override
  public void setMessageHandler(String channel, MessageHandler handler, TaskQueue taskQueue) {
    if (handler == null) {
      nativeHandlers.remove(channel);
    } else {
      nativeHandlers.put(channel, new Registration(handler, (QueueImpl) taskQueue));
    }
  }

  /** Native to Dart: delivered on the main thread to the handler that Dart's side set. */
  @Override
  public void send(String channel, Object message, MethodChannel.Result reply) {
    mainHandler.post(
        () -> {
          MessageHandler handler = dartHandlers.get(channel);
          if (handler != null) {
            handler.onMessage(message, reply == null ? IGNORED : reply);
          } else if (reply != null) {
            reply.notImplemented();
          }
        });
  }

  /**
   * Dart's side calls a native method. A channel without a task queue runs on the main thread;
   * one with a task queue runs there. A channel with no handler answers notImplemented.
   */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    Registration registration = nativeHandlers.get(channel);
    if (registration == null) {
      result.notImplemented();
      return;
    }
    Runnable delivery = () -> registration.handler.onMessage(new MethodCall(method, arguments), result);
    if (registration.queue != null) {
      registration.queue.executor.execute(delivery);
    } else if (Looper.myLooper() == Looper.getMainLooper()) {
      delivery.run();
    } else {
      mainHandler.post(delivery);
    }
  }

  /** Dart's side answers the native invokeMethod calls on a channel. */
  public void setDartMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      dartHandlers.remove(channel);
    } else {
      dartHandlers.put(channel, (message, reply) -> handler.onMethodCall((MethodCall) message, reply));
    }
  }

  /** Dart's side listens on an EventChannel; its events arrive at the sink. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    dartHandlers.put(channel, (message, reply) -> sink.success(((MethodCall) message).arguments));
    invokeMethod(channel, "listen", arguments, IGNORED);
  }

  /** Dart's side stops listening on an EventChannel. */
  public void cancel(String channel, Object arguments) {
    dartHandlers.remove(channel);
    invokeMethod(channel, "cancel", arguments, IGNORED);
  }

  public void destroy() {
    for (Registration registration : nativeHandlers.values()) {
      if (registration.queue != null) registration.queue.executor.shutdown();
    }
    nativeHandlers.clear();
    dartHandlers.clear();
  }

  private static final MethodChannel.Result IGNORED =
      new MethodChannel.Result() {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
      };
}
