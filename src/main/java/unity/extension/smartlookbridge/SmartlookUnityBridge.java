/*
 * Exposes static entry points that configure and drive the Smartlook Android SDK. init stores the
 * shared Smartlook instance and sets its project key and frame rate. Each public method other than
 * init first checks that stored instance, and logs and returns without effect if init has not run.
 * Recording, user identity, user properties and event tracking all go through that single static
 * field.
 */
package unity.extension.smartlookbridge;

import android.util.Log;

import com.smartlook.android.core.api.Preferences;
import com.smartlook.android.core.api.Smartlook;
import com.smartlook.android.core.api.model.Properties;

public class SmartlookUnityBridge {

    private static final String TAG = "SmartlookUnityBridge";
    /**
     * Set only by init and never cleared, so a second init call is logged and ignored.
     */
    private static Smartlook instance;

    public static void init(String projectKey, int frameRate) {

        if (instance != null) {
            Log.e(TAG, "Smartlook already initialized");
            return;
        }

        Log.i(TAG, "Smartlook initialization...");
        instance = Smartlook.getInstance();

        // init only configures the SDK and does not start recording; startRecord must be called
        // separately.
        Preferences prefs = instance.getPreferences();
        prefs.setProjectKey(projectKey);
        prefs.setFrameRate(frameRate);
    }

    public static void setUserIdentifier(String userIdentifier) {
        if (isNotInstanced()) return;
        instance.getUser().setIdentifier(userIdentifier);
    }

    public static void setUserProperty(String key, String value) {
        if (isNotInstanced()) return;
        instance.getUser().getProperties().putString(key, value);
    }

    public static void startRecord() {
        if (isNotInstanced()) return;
        Log.i(TAG, "Smartlook start record");
        instance.start();
    }

    public static void stopRecord() {
        if (isNotInstanced()) return;
        // Stops only when the SDK reports it is recording; otherwise it logs an error and returns.
        if (!instance.getState().getStatus().isRecording()) {
            Log.e(TAG, "Smartlook already stopped");
            return;
        }
        Log.i(TAG, "Smartlook stop record");
        instance.stop();
    }

    public static void trackEvent(String eventName) {
        if (isNotInstanced()) return;
        instance.trackEvent(eventName);
        Log.i(TAG, String.format("trackEvent: %s", eventName));
    }

    public static void trackEvent(String eventName, String key, String value) {
        if (isNotInstanced()) return;
        // The event carries exactly one string property, built from the given key and value.
        Properties props = new Properties()
                .putString(key, value);
        instance.trackEvent(eventName, props);
        Log.i(TAG, String.format("trackEvent: %s -> %s, %s", eventName, key, value));
    }

    /**
     * Shared guard: logs an error and returns true when init has not yet stored an instance.
     */
    private static boolean isNotInstanced() {
        if (instance == null) {
            Log.e(TAG, "Smartlook not initialized");
            return true;
        }
        return false;
    }
}
