/* Stand-in for the minified Flutter EventChannel: a(handler) registers the stream handler. */
package unnamed;

public final class jv {
    private final Messenger messenger;
    private final String name;

    public jv(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void a(iv handler) {
        messenger.setStreamHandler(name, handler);
    }
}
