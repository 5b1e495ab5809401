// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common). Messages go
// in-process as objects, with no byte codec; DartExecutor is the one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** A queue on which a channel's handler runs off the main thread. */
  interface TaskQueue {}

  /** Receives one message for a channel and answers it through the reply. */
  interface MessageHandler {
    void onMessage(Object message, MethodChannel.Result reply);
  }

  TaskQueue makeBackgroundTaskQueue();

  /** Sets the native handler of a channel, run on the task queue when one is given. */
  void setMessageHandler(String channel, MessageHandler handler, TaskQueue taskQueue);

  /** Sends a message from native code to Dart's handler of the channel. */
  void send(String channel, Object message, MethodChannel.Result reply);
}
