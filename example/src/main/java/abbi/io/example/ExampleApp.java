package abbi.io.example;

import android.app.Application;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.WMStartOptions;

/**
 * The example host app: starts the SDK when the app starts. The SDK's requests go through its
 * proxy gateway setting to the address in the system property "standin.url" (the backend
 * stand-in of stubs/).
 */
public class ExampleApp extends Application {

    public static final String APP_KEY = "example-app-key";
    public static final String APP_SECRET = "example-app-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        WMStartOptions options = new WMStartOptions(APP_KEY, APP_SECRET, this);
        // StartRun sets the property in its @BeforeClass step, which runs before this onCreate;
        // without it the default address is used.
        options.setProxyGatewayURL(System.getProperty("standin.url", "http://127.0.0.1:8099/"));
        ABBI.start(options);
    }
}
