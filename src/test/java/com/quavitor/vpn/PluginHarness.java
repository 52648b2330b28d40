package com.quavitor.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;
import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Loads VpnPlugin into MainActivity's Tauri host stand-in and runs commands by name, as the web side does. */
final class PluginHarness {
    static final class Reply {
        volatile JSObject data;
        volatile String error;
    }

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final PluginManager plugins = activity.pluginManager;
    /** The one QuavitorVpnService instance the started intents reach; null once it stopped itself. */
    ServiceController<QuavitorVpnService> service;
    private int startId;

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

    /** Hands started service intents to the one service instance, as the system would. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (!QuavitorVpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(QuavitorVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ", events: " + QuavitorVpnService.eventBuffer,
                    System.currentTimeMillis() < deadline);
            pump();
            Thread.sleep(50);
        }
        pump();
    }

    /** Runs a command, handing out the services it starts while its reply is awaited. */
    Reply callPumping(String command, String argsJson) throws InterruptedException {
        Reply reply = new Reply();
        boolean[] done = {false};
        plugins.runCommand(command, argsJson, (data, error) -> {
            reply.data = data;
            reply.error = error;
            done[0] = true;
        });
        await(command + " reply", () -> done[0]);
        return reply;
    }
}
