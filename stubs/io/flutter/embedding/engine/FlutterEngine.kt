// Stand-in for Flutter's engine (not served): only the Dart executor's messenger, which carries
// the method channels between the Dart side and the app.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
