// Stand-in for the Flutter embedding's FlutterEngine and its DartExecutor, which no registry here
// serves: no engine, only the messenger that the app's channels are registered on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * No-argument constructor here; Flutter's FlutterEngine needs a Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
