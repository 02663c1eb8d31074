// Stands in for the Flutter embedding (MethodCall): the engine can't be had here.
package unnamed;

/** A call on a method channel: the method's name and its decoded arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
