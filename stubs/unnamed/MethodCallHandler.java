// Stands in for the Flutter embedding (MethodChannel.MethodCallHandler): the engine can't be had here.
package unnamed;

/** Handles the calls that arrive on one method channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ChannelResult result);
}
