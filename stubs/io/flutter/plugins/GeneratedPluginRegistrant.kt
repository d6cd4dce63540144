// Stand-in for the registrant that Flutter's tool writes from the Dart side's plugin list, which
// is not here: it registers no plugin.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
