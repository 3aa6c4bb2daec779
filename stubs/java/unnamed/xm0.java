/* Stand-in for the minified Flutter MethodChannel: b(handler) registers the channel's handler. */
package unnamed;

public final class xm0 {
    /** Flutter's MethodCallHandler. */
    public interface Handler {
        void a(sm0 call, wm0 result);
    }

    private final Messenger messenger;
    private final String name;

    public xm0(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(Handler handler) {
        messenger.setMethodHandler(name, handler);
    }
}
