/* Stand-in for the minified Flutter event sink: c(event) delivers one event to the Dart side. */
package unnamed;

import java.util.function.Consumer;

public final class hv implements gv {
    private final Consumer<Object> listener;

    hv(Consumer<Object> listener) {
        this.listener = listener;
    }

    public void c(Object event) {
        listener.accept(event);
    }
}
