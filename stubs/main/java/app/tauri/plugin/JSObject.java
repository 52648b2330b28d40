// Stand-in for the Tauri host (the Tauri 2 Android plugin API), not part of the app.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object reply; put returns this object and stores null as JSON null. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // a non-finite number: left out, as the host does
        }
        return this;
    }
}
