package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

// Written by Flutter's tool for the app's plugins; the app declares none
public final class GeneratedPluginRegistrant {
	public static void registerWith(FlutterEngine flutterEngine) {
	}
}
