// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler by name, and deliver() is
// the Dart side's call on a named channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
	private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

	void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
		handlers.put(channel, handler);
	}

	public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
		MethodChannel.MethodCallHandler handler = handlers.get(channel);
		if (handler == null) {
			throw new IllegalStateException("No handler on channel " + channel);
		}
		handler.onMethodCall(call, result);
	}
}
