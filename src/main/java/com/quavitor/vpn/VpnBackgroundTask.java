/*
 * Runs one of several background jobs, chosen by taskType, with primary and secondary holding that
 * job's inputs. The jobs are: feeding a process's output lines to the VPN service, a local SOCKS5
 * relay made of three cases, retrying the service's foreground start, and listing launchable apps
 * for the plugin. The relay cases chain together: case 3 accepts clients on the hop's server
 * socket and hands each one to the hop executor as a case 1 task. Case 1 does the SOCKS5
 * handshake, connects upstream, and submits a case 4 task for the download direction while it
 * copies the upload direction itself. Any exception that escapes a case is rethrown unchanged.
 */
package com.quavitor.vpn;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.io.TextStreamsKt;

public final class VpnBackgroundTask implements Runnable {
    /**
     * The two-argument constructors fix this at 4 or 2, and the three-argument constructor takes
     * it from the caller.
     */
    public final int taskType;
    /**
     * The types depend on taskType. For 1 they are a LocalHop and the client Socket, for 3 a
     * LocalHop and its ServerSocket, and for 4 the upstream Socket and the client's OutputStream.
     */
    public final Object primary;
    public final Object secondary;

    @Override
    public final void run() {
        try {
            switch (this.taskType) {
                case 0:
                    // reads the process output line by line
                    Process process = (Process) this.primary;
                    QuavitorVpnService quavitorVpnService = (QuavitorVpnService) this.secondary;

                    try {
                        // Reading blocks until the process output ends. Each UTF-8 line is passed
                        // to the service callback, and any read error just ends the loop.
                        TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")), 8192), new QuavitorVpnService$startXray$1$1(quavitorVpnService));
                    } catch (Throwable ignored) {
                    }
                    return;
                case 1:
                    // serves one SOCKS5 client connection through the hop
                    LocalHop localHop = (LocalHop) this.primary;
                    Socket socket = (Socket) this.secondary;
                    Socket upstream = null;

                    try {
                        // Turns off Nagle buffering, so the short handshake replies go out at
                        // once.
                        socket.setTcpNoDelay(true);
                        InputStream clientIn = socket.getInputStream();
                        OutputStream clientOut = socket.getOutputStream();
                        // 258 bytes is enough for a SOCKS5 greeting: version, method count and up
                        // to 255 method bytes.
                        byte[] greeting = new byte[258];
                        // Only the version byte is checked, and the listed methods are not read.
                        // The reply {5, 0} picks "no authentication".
                        if (clientIn.read(greeting) > 0 && (greeting[0] & 255) == 5) {
                            clientOut.write(new byte[]{5, 0});
                            clientOut.flush();
                            byte[] requestBytes = new byte[512];
                            int requestLen = clientIn.read(requestBytes);
                            if (requestLen > 0) {
                                // Only the bytes actually read are passed to the parser.
                                HopRequest request = Socks5.parseRequest(Arrays.copyOf(requestBytes, requestLen));
                                if (!(request instanceof HopRequest.Connect)) {
                                    // Any request that is not a Connect gets reply code 1 (general
                                    // failure) with an IPv4 zero address and port, and the
                                    // connection is then closed in finally.
                                    clientOut.write(new byte[]{5, 1, 0, 1, 0, 0, 0, 0, 0, 0});
                                    clientOut.flush();
                                } else {
                                    upstream = new Socket();
                                    // The callback gets the socket before connect, so whatever it
                                    // sets up applies to the upstream connection from its start.
                                    localHop.callbacks.protectSocket(upstream);
                                    upstream.setTcpNoDelay(true);
                                    // If the connect fails or takes longer than 8000 ms, the catch
                                    // logs it and both sockets are closed; the client never gets a
                                    // success reply.
                                    upstream.connect(new InetSocketAddress(((HopRequest.Connect) request).host, ((HopRequest.Connect) request).port), 8000);
                                    // 300000 ms is 5 minutes. A side that stays idle that long
                                    // makes its read throw, which ends that direction of the
                                    // relay.
                                    upstream.setSoTimeout(300000);
                                    socket.setSoTimeout(300000);
                                    // The success reply carries a zero IPv4 bound address and
                                    // port, and the client starts sending data only after it.
                                    clientOut.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                                    clientOut.flush();
                                    byte[] firstChunk = new byte[32768];
                                    // The first chunk is read on its own so it can be checked
                                    // before anything goes upstream.
                                    int firstChunkLen = clientIn.read(firstChunk);
                                    if (firstChunkLen > 0) {
                                        // the first chunk starts with a TLS handshake record
                                        if (firstChunkLen >= 3 && (firstChunk[0] & 255) == 22 && (firstChunk[1] & 255) == 3 && (firstChunk[2] & 255) <= 4) {
                                            LocalHop.sendFakeClientHello(upstream, firstChunkLen);
                                        }
                                        upstream.getOutputStream().write(firstChunk, 0, firstChunkLen);
                                        upstream.getOutputStream().flush();
                                        // The download direction runs on the executor as a case 4
                                        // task, while this thread carries client-to-upstream
                                        // traffic.
                                        Future<?> futureSubmit = localHop.executor.submit(new VpnBackgroundTask(localHop, upstream, clientOut));
                                        OutputStream upstreamOut = upstream.getOutputStream();
                                        byte[] upBuffer = new byte[32768];
                                        try {
                                            while (true) {
                                                int n = clientIn.read(upBuffer);
                                                // read returns -1 when the client closes its side,
                                                // which ends the upload loop.
                                                if (n <= 0) {
                                                    break;
                                                }
                                                upstreamOut.write(upBuffer, 0, n);
                                                upstreamOut.flush();
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                        // The interrupt does not stop a blocking socket read. The
                                        // download task actually ends when finally closes upstream
                                        // and its read throws.
                                        futureSubmit.cancel(true);
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        Log.w("LocalHop", "соединение через хоп оборвалось: " + th.getMessage());
                    } finally {
                        // upstream stays null when the request was not a Connect, or when the
                        // handshake failed before it was created.
                        if (upstream != null) {
                            try {
                                upstream.close();
                            } catch (Throwable ignored) {
                            }
                        }
                        try {
                            socket.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    return;
                case 2:
                    QuavitorVpnService service = (QuavitorVpnService) this.secondary;
                    Notification notification = (Notification) this.primary;
                    // Nothing is done if an earlier attempt already started the foreground. The
                    // attempt count is only used in the log text.
                    if (!service.foregroundStarted) {
                        QuavitorVpnService.log("", "Retrying startForeground (attempt " + service.foregroundAttempts + ")");
                        service.tryStartForeground(notification);
                    }
                    return;
                case 3:
                    // accepts client connections while the hop is running
                    LocalHop hop = (LocalHop) this.primary;
                    ServerSocket serverSocket = (ServerSocket) this.secondary;
                    AtomicBoolean atomicBoolean = hop.running;
                    // running is checked before each accept, so once the hop is stopped no new
                    // client is taken.
                    while (atomicBoolean.get()) {
                        Socket socketAccept;
                        try {
                            socketAccept = serverSocket.accept();
                        } catch (Throwable ignored) {
                            // If accept fails after the hop has stopped, for example because its
                            // server socket was closed, the loop ends. Otherwise the failure is
                            // skipped and accept is tried again.
                            if (!atomicBoolean.get()) {
                                return;
                            }
                            continue;
                        }
                        // Each client is handled on the executor, so the accept loop goes straight
                        // back to waiting.
                        hop.executor.execute(new VpnBackgroundTask(1, hop, socketAccept));
                    }
                    return;
                case 4:
                    // copies the upstream socket back to the client
                    Socket upstreamSocket = (Socket) this.primary;
                    OutputStream clientOutput = (OutputStream) this.secondary;
                    InputStream upstreamInput = upstreamSocket.getInputStream();
                    byte[] downBuffer = new byte[32768];
                    while (true) {
                        try {
                            int n = upstreamInput.read(downBuffer);
                            if (n <= 0) {
                                // When upstream ends, closing the client socket's output stream
                                // also closes that socket, which makes the case 1 read loop end.
                                clientOutput.close();
                                return;
                            }
                            clientOutput.write(downBuffer, 0, n);
                            clientOutput.flush();
                        } catch (Throwable ignored) {
                            return;
                        }
                    }
                default:
                    // lists launchable apps that hold the INTERNET permission
                    VpnPlugin vpnPlugin = (VpnPlugin) this.primary;
                    Invoke invoke = (Invoke) this.secondary;
                    // The plugin's activity is used as the Context for the package queries.
                    Context context = vpnPlugin.getActivity();

                    try {
                        PackageManager packageManager = context.getPackageManager();
                        // Only apps with a MAIN/LAUNCHER entry are found, so apps with no launcher
                        // icon are not listed.
                        Intent intentAddCategory = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                        List<ResolveInfo> listQueryIntentActivities = packageManager.queryIntentActivities(intentAddCategory, 0);
                        HashSet<String> hashSet = new HashSet<>();
                        ArrayList<Triple<String, String, String>> arrayList = new ArrayList<>();
                        for (ResolveInfo resolveInfo : listQueryIntentActivities) {
                            ActivityInfo activityInfo = resolveInfo.activityInfo;
                            String packageName = activityInfo != null ? activityInfo.packageName : null;
                            // The app itself is left out. hashSet.add returns false for a package
                            // seen before, so an app with several launcher activities is listed
                            // once, using its first activity's label and icon.
                            if (packageName == null || packageName.equals(context.getPackageName()) || !hashSet.add(packageName)) {
                                continue;
                            }
                            boolean hasInternet;
                            try {
                                // If the permission check throws, the app is kept rather than
                                // dropped.
                                hasInternet = packageManager.checkPermission("android.permission.INTERNET", packageName) == PackageManager.PERMISSION_GRANTED;
                            } catch (Throwable ignored) {
                                hasInternet = true;
                            }
                            if (!hasInternet) {
                                continue;
                            }
                            String label;
                            try {
                                label = resolveInfo.loadLabel(packageManager).toString();
                            } catch (Throwable ignored) {
                                // When loading the label fails, the package name is shown instead.
                                label = packageName;
                            }
                            String icon = null;
                            try {
                                // A failed icon leaves icon null, and then no "icon" key is
                                // written for that app.
                                icon = VpnPlugin.drawableToDataUrl(resolveInfo.loadIcon(packageManager));
                            } catch (Throwable ignored) {
                            }
                            arrayList.add(new Triple<>(packageName, label, icon));
                        }
                        // Lists of zero or one entry are not sorted. Otherwise the entries are
                        // ordered by LowerCaseLabelComparator before being turned into JSON.
                        if (arrayList.size() > 1) {
                            LowerCaseLabelComparator byLabel = new LowerCaseLabelComparator();
                            if (arrayList.size() > 1) {
                                Collections.sort(arrayList, byLabel);
                            }
                        }
                        JSONArray jSONArray = new JSONArray();
                        for (Triple<String, String, String> appEntry : arrayList) {
                            String packageName = appEntry.getFirst();
                            String label = appEntry.getSecond();
                            String icon = appEntry.getThird();
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put("packageName", packageName);
                            jSONObject.put("label", label);
                            if (icon != null) {
                                jSONObject.put("icon", icon);
                            }
                            jSONArray.put(jSONObject);
                        }
                        JSObject jSObject = new JSObject();
                        // The result has the form {"apps": [{"packageName", "label", "icon"?},
                        // ...]}.
                        jSObject.put("apps", jSONArray);
                        invoke.resolve(jSObject);
                        return;
                    } catch (Throwable th) {
                        // Any failure in the listing rejects the call with the exception message
                        // instead of returning a partial list.
                        Log.e("VpnPlugin", "listInstalledApps failed", th);
                        invoke.reject("Failed to list apps: " + th.getMessage());
                        return;
                    }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public VpnBackgroundTask(int taskType, Object primary, Object secondary) {
        this.taskType = taskType;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Builds the download-direction relay task (case 4) that case 1 submits, with the upstream
     * socket as primary and the client's output stream as secondary.
     */
    public VpnBackgroundTask(LocalHop localHop, Socket socket, OutputStream outputStream) {
        this.taskType = 4;
        this.primary = socket;
        this.secondary = outputStream;
    }

    /**
     * Builds the foreground-start retry task (case 2), with the notification as primary and the
     * service as secondary.
     */
    public VpnBackgroundTask(QuavitorVpnService quavitorVpnService, Notification notification) {
        this.taskType = 2;
        this.secondary = quavitorVpnService;
        this.primary = notification;
    }

    // rethrows the original throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
