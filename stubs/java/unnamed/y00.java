/*
 * Stand-in for the minified Flutter engine (FlutterEngine): c is its Dart executor, whose
 * messenger c.o the platform channels register on.
 */
package unnamed;

public final class y00 {
    public final DartExecutor c = new DartExecutor();

    public static final class DartExecutor {
        public final Messenger o = new Messenger();
    }
}
