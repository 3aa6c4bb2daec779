/* Stand-in for the minified Flutter MethodCall: a is the method name, a(key) one argument. */
package unnamed;

import java.util.Map;

public final class sm0 {
    public final String a;
    private final Map<String, Object> arguments;

    public sm0(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
