package com.quavitor.vpn;

import static org.junit.Assert.assertTrue;

import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;

/** Loads VpnPlugin into MainActivity's Tauri host stand-in and runs commands by name, as the web side does. */
final class PluginHarness {
    static final class Reply {
        volatile JSObject data;
        volatile String error;
    }

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final PluginManager plugins = activity.pluginManager;

    PluginHarness() throws Exception {
        activity.pluginManager.load(VpnPlugin.class);
    }

    /** Waits for the reply, which some commands send from a worker thread. */
    Reply call(String command, String argsJson) throws InterruptedException {
        Reply reply = new Reply();
        CountDownLatch done = new CountDownLatch(1);
        plugins.runCommand(command, argsJson, (data, error) -> {
            reply.data = data;
            reply.error = error;
            done.countDown();
        });
        assertTrue(command + " replied", done.await(10, TimeUnit.SECONDS));
        return reply;
    }
}
