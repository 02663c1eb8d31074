// Stands in for the Flutter embedding (FlutterActivity and its engine's messenger): the engine that
// runs the Dart UI can't be had here.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/** An activity that hosts the Dart side and routes its calls, by channel name, to the handlers. */
public abstract class BaseActivity extends Activity {
    public final Map<String, PlatformChannel> channels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called with no argument, unlike FlutterActivity, whose configureFlutterEngine receives
        // the FlutterEngine.
        configureFlutterEngine();
    }

    /** The subclass registers its channels here, once the activity is created. */
    public abstract void configureFlutterEngine();

    /** Opens the channel of that name towards the Dart side. */
    public final PlatformChannel channel(String name) {
        PlatformChannel channel = new PlatformChannel(name);
        channels.put(name, channel);
        return channel;
    }

    /** A call from the Dart side: a channel with no handler answers notImplemented. */
    public final void handleDartCall(String channelName, MethodCall call, ChannelResult result) {
        PlatformChannel channel = channels.get(channelName);
        if (channel == null || channel.handler == null) {
            result.notImplemented();
        } else {
            channel.handler.onMethodCall(call, result);
        }
    }
}
