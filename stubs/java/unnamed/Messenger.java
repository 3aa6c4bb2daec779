/*
 * Stand-in for Flutter's binary messenger. It does the Dart side's part and no more: a method call
 * sent on a channel reaches the handler registered there, and listening on an event channel hands
 * that channel's stream handler a sink whose events go to the Dart side's listener.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class Messenger {
    private final Map<String, xm0.Handler> methodHandlers = new HashMap<>();
    private final Map<String, iv> streamHandlers = new HashMap<>();

    void setMethodHandler(String channel, xm0.Handler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, iv handler) {
        streamHandlers.put(channel, handler);
    }

    /** Sends a method call as Dart would; a channel with no handler answers not implemented. */
    public void send(String channel, String method, Map<String, Object> arguments, wm0 reply) {
        final xm0.Handler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.a();
            return;
        }
        handler.a(new sm0(method, arguments), reply);
    }

    public void listen(String channel, Object arguments, Consumer<Object> listener) {
        streamHandlers.get(channel).onListen(arguments, new hv(listener));
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
