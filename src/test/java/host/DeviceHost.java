/*
 * Prepares the device state every Robolectric test of this project starts from.
 * onSetupApplicationState writes the secure settings directly and routes the brightness through
 * system(), because Settings.System has no resolver yet. It then installs the codecs through
 * AvcCodecs.install and clears the host's own lists. Robolectric resets settings after each test,
 * so this runs again before every test and no test sees values another test left behind.
 */
package host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device has before the app's Application is created, for every Robolectric test of
 * this project (registered in META-INF/services): an ANDROID_ID (WebCamApp.onCreate requires one),
 * a screen brightness setting (read when the streaming screen restores the display), a Bluetooth
 * device name, and the host's H.264 encoder and decoder (WebCamApp.onCreate picks the encoder
 * from MediaCodecList). Robolectric resets these after each test; this runs again before the next,
 * and empties the host's own lists (hosted services, opened cameras, analytics).
 */
public final class DeviceHost implements TestEnvironmentLifecyclePlugin {
    /** The device's Settings.Secure.ANDROID_ID. */
    public static final String ANDROID_ID = "3f2a9c41d0b7e856";
    /** The device's name as Settings.Secure "bluetooth_name" tells it. */
    public static final String DEVICE_NAME = "Host phone";

    /** Settings.System needs a ContentResolver, which exists only with the app: set the shadow's value. */
    static void system(String name, String value) {
        // Calls the shadow's static putStringForUser reflectively, with a null resolver and user
        // 0, instead of the public Settings.System setter, which would need the app's
        // ContentResolver.
        ReflectionHelpers.callStaticMethod(ShadowSettings.ShadowSystem.class, "putStringForUser",
                ReflectionHelpers.ClassParameter.from(ContentResolver.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, name),
                ReflectionHelpers.ClassParameter.from(String.class, value),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
    }

    @Override
    public void onSetupApplicationState() {
        // Both secure values come from the public constants above, so tests can compare what the
        // app reports with ANDROID_ID and DEVICE_NAME.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
        Settings.Secure.putString(null, "bluetooth_name", DEVICE_NAME);
        system(Settings.System.SCREEN_BRIGHTNESS, "128");
        // The codecs go in here, before the Application exists, so the encoder lookup in
        // WebCamApp.onCreate already finds them.
        AvcCodecs.install();
        // the host's own lists start empty in each test
        AppHost.reset();
        CameraHost.HostCamera.reset();
        AnalyticsHost.reset();
    }
}
