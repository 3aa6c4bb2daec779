/* Stand-in for the minified Flutter EventChannel.EventSink type; hv implements it. */
package unnamed;

public interface gv {}
