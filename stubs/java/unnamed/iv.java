/* Stand-in for the minified Flutter EventChannel.StreamHandler. */
package unnamed;

public interface iv {
    void onListen(Object arguments, gv events);

    void onCancel(Object arguments);
}
