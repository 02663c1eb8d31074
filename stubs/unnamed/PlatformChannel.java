// Stands in for the Flutter embedding (MethodChannel): the engine can't be had here.
package unnamed;

/** A named method channel between the app and the Dart side. */
public final class PlatformChannel {
    public final String name;
    /** Answers the calls that the Dart side makes on this channel. */
    public MethodCallHandler handler;
    /** The Dart side's end: receives the calls that the app makes on this channel (none: they are dropped). */
    public MethodCallHandler dartSide;

    public PlatformChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Calls {@code method} on the Dart side; {@code callback}, if any, gets its answer. */
    public void sendEvent(String method, Object arguments, ChannelResult callback) {
        // With no dartSide the call is dropped unanswered, whereas Flutter would answer callback
        // notImplemented.
        if (dartSide != null) dartSide.onMethodCall(new MethodCall(method, arguments), callback);
    }
}
