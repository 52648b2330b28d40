/*
 * Polls the static state of QuavitorVpnService every 200 ms on the thread that runs it, until the
 * tunnel reaches the awaited state or a deadline passes, and then resolves or rejects the Tauri
 * invoke. The stop wait always ends in resolve. The start wait can reject with the service's
 * startupError. On every exit from the start wait, the plugin's starting flag is cleared.
 */
package com.quavitor.vpn;

import android.util.Log;

import app.tauri.plugin.Invoke;

public final class TunnelStatusWaiter implements Runnable {
    // 0 waits for the tunnel to stop, anything else waits for it to start
    public final int taskType;
    public final Invoke invoke;

    public TunnelStatusWaiter(Invoke invoke, int taskType) {
        this.taskType = taskType;
        this.invoke = invoke;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.taskType) {
                case 0: {
                    // Allows the stop up to 3000 ms, about 15 polls. When the time runs out the
                    // call is still resolved, so a stop request never fails for the caller.
                    long deadline = System.currentTimeMillis() + 3000;
                    while (System.currentTimeMillis() < deadline) {
                        if (!QuavitorVpnService.isRunning) {
                            Log.i("VpnPlugin", "Tunnel confirmed stopped");
                            invoke.resolve();
                            return;
                        }
                        Thread.sleep(200L);
                    }
                    Log.w("VpnPlugin", "Tunnel stop timeout, resolving anyway");
                    invoke.resolve();
                    return;
                }
                default: {
                    try {
                        // Allows the start up to 5000 ms, about 25 polls. isRunning is checked
                        // before the error so that a tunnel that came up wins over a stale error.
                        long deadline = System.currentTimeMillis() + 5000;
                        while (System.currentTimeMillis() < deadline) {
                            if (QuavitorVpnService.isRunning) {
                                Log.i("VpnPlugin", "Tunnel confirmed running");
                                invoke.resolve();
                                return;
                            }
                            String startupError = QuavitorVpnService.startupError;
                            // A startupError only ends the wait once no start, connect or
                            // reconnect phase is still under way, so an error left by an attempt
                            // that is still retrying does not reject early.
                            if (startupError != null && !QuavitorVpnService.isStarting && !QuavitorVpnService.isConnecting && !QuavitorVpnService.isReconnecting) {
                                Log.e("VpnPlugin", "Tunnel startup failed: " + startupError);
                                invoke.reject(startupError);
                                return;
                            }
                            Thread.sleep(200L);
                        }
                        // When the time runs out while a phase is still under way, the call
                        // resolves and the service is left to finish. A reject only happens when
                        // nothing is still in progress.
                        if (QuavitorVpnService.isStarting || QuavitorVpnService.isConnecting || QuavitorVpnService.isReconnecting) {
                            Log.i("VpnPlugin", "Tunnel still coming up after 5000ms — leaving it to the service");
                            invoke.resolve();
                        } else {
                            Log.e("VpnPlugin", "Tunnel failed to start within 5000ms");
                            String error = QuavitorVpnService.startupError;
                            // When no error was recorded, a fixed timeout message is used so that
                            // reject always gets a non-null text.
                            if (error == null) {
                                error = "Не удалось подключиться (таймаут)";
                            }
                            invoke.reject(error);
                        }
                        return;
                    } finally {
                        // Because this is a finally block, the flag is cleared on resolve, on
                        // reject, and when sleep is interrupted.
                        VpnPlugin.Companion.setStarting(false);
                    }
                }
            }
        } catch (Throwable th) {
            // An InterruptedException from sleep goes out through here unchanged, after the
            // finally has run, and the invoke is then left unanswered.
            throw sneakyThrow(th);
        }
    }

    // rethrows the original throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
