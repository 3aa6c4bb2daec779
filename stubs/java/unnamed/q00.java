/*
 * Stand-in for the minified Flutter activity base (FlutterActivity). Flutter's engine and its Dart
 * UI cannot run here: onCreate creates the engine stand-in y00 and lets the subclass register its
 * channels on it, and whoever plays the Dart side reaches the channels through getFlutterEngine().
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class q00 extends Activity {
    private y00 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new y00();
        configureFlutterEngine(engine);
    }

    /** The base registers nothing of its own. */
    public void configureFlutterEngine(y00 flutterEngine) {}

    public y00 getFlutterEngine() {
        return engine;
    }
}
