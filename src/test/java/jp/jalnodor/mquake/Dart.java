/*
 * Stands in for the Dart caller in tests. call() routes a method to MainActivity on the
 * "mquake/"-prefixed channel and returns this recorder, whose fields stay null until an answer
 * arrives.
 */
package jp.jalnodor.mquake;

import unnamed.ChannelResult;
import unnamed.MethodCall;

/** Test helper: plays the Dart side, calling a channel as it would and keeping the answer. */
final class Dart implements ChannelResult {
    String answer;
    Object value;

    static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart result = new Dart();
        activity.handleDartCall("mquake/" + channel, new MethodCall(method, arguments), result);
        return result;
    }

    @Override
    public void success(Object result) {
        answer = "success";
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answer = "error";
        // Keeps only the code, so tests compare value with error codes.
        value = code;
    }

    @Override
    public void notImplemented() {
        answer = "notImplemented";
    }
}
