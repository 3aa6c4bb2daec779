/*
 * Stand-in for the minified Flutter MethodChannel.Result: c success, b error, a not implemented.
 */
package unnamed;

public interface wm0 {
    void c(Object result);

    void b(String code, String message, Object details);

    void a();
}
