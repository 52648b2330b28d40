// Stand-in for the Tauri host (the Tauri 2 Android plugin API), not part of the app.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.result.ActivityResult;
import app.tauri.annotation.ActivityCallback;
import java.lang.reflect.Method;

/** Base class of a plugin. The activity it was made with must pass results to onActivityResult. */
public class Plugin {
    public static final int REQUEST_CODE = 0x7a01;

    private final Activity activity;
    private Invoke pendingInvoke;
    private String pendingCallback;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    /** Launches the intent; its result goes to the @ActivityCallback method named callbackName. */
    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        pendingInvoke = invoke;
        pendingCallback = callbackName;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Called by the host activity; true if the result was this plugin's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return false;
        }
        Invoke invoke = pendingInvoke;
        String name = pendingCallback;
        pendingInvoke = null;
        pendingCallback = null;
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(ActivityCallback.class) && m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(this, invoke, new ActivityResult(resultCode, data));
                return true;
            }
        }
        invoke.reject("No @ActivityCallback named " + name);
        return true;
    }
}
