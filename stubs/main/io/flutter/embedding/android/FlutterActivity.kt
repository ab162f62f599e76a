// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves. It draws nothing
// and runs no Dart: onCreate makes an engine and lets the app configure it, so that the start command
// and the tests can play the Dart side on the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty body here; Flutter's default registers the generated plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
