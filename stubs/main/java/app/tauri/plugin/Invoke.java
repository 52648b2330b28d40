// Stand-in for the Tauri host (the Tauri 2 Android plugin API), not part of the app.
package app.tauri.plugin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

/** One call from the web side: its JSON arguments and the way back for the reply. */
public class Invoke {
    /** Where the reply goes: data on resolve (null for resolve()), error on reject. */
    public interface Listener {
        void onReply(JSObject data, String error);
    }

    /** @InvokeArg classes bind through setters or fields (private ones too); unknown keys are ignored. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private final String argsJson;
    private final Listener listener;

    public Invoke(String argsJson, Listener listener) {
        this.argsJson = argsJson;
        this.listener = listener;
    }

    /** Throws when the JSON is malformed or a value has the wrong type. */
    public <T> T parseArgs(Class<T> cls) throws IOException {
        return MAPPER.readValue(argsJson, cls);
    }

    public void resolve() {
        listener.onReply(null, null);
    }

    public void resolve(JSObject data) {
        listener.onReply(data, null);
    }

    public void reject(String message) {
        listener.onReply(null, String.valueOf(message));
    }
}
