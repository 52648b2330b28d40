// Stand-in for the Tauri host (its plugin runtime), not part of the app.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import app.tauri.annotation.Command;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Loads plugins with the activity, calls their @Command methods by name, routes activity results. */
public class PluginManager {
    private final Activity activity;
    private final List<Plugin> plugins = new ArrayList<>();

    public PluginManager(Activity activity) {
        this.activity = activity;
    }

    public <P extends Plugin> P load(Class<P> cls) throws Exception {
        P plugin = cls.getConstructor(Activity.class).newInstance(activity);
        plugins.add(plugin);
        return plugin;
    }

    /** Runs the command with its JSON arguments; the reply reaches the listener (maybe later). */
    public void runCommand(String command, String argsJson, Invoke.Listener listener) {
        Invoke invoke = new Invoke(argsJson, listener);
        for (Plugin plugin : plugins) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.isAnnotationPresent(Command.class) && m.getName().equals(command)) {
                    try {
                        m.invoke(plugin, invoke);
                    } catch (InvocationTargetException e) {
                        invoke.reject(String.valueOf(e.getCause().getMessage()));
                    } catch (IllegalAccessException e) {
                        invoke.reject(e.toString());
                    }
                    return;
                }
            }
        }
        invoke.reject("No command " + command + " found");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        for (Plugin plugin : plugins) {
            if (plugin.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }
}
