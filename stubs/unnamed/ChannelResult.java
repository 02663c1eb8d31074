// Stands in for the Flutter embedding (MethodChannel.Result): the engine can't be had here.
package unnamed;

/** Answers one call of a method channel, exactly once. */
public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
