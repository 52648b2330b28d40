package com.quavitor.vpn;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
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
    public final int taskType;
    public final Object primary;
    public final Object secondary;

    @Override
    public final void run() {
        try {
            int i10 = this.taskType;
            Object obj = this.primary;
            Object obj2 = this.secondary;
            switch (i10) {
                case 0:
                    // reads the process output line by line
                    Process process = (Process) obj;
                    QuavitorVpnService quavitorVpnService = (QuavitorVpnService) obj2;

                    try {
                        InputStream inputStream = process.getInputStream();
                        TextStreamsKt.forEachLine(new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")), 8192), new QuavitorVpnService$startXray$1$1(quavitorVpnService));
                    } catch (Throwable unused) {
                    }
                    return;
                case 1:
                    // serves one SOCKS5 client connection through the hop
                    LocalHop localHop = (LocalHop) obj;
                    Socket socket = (Socket) obj2;
                    Socket socket2 = null;

                    try {
                        socket.setTcpNoDelay(true);
                        InputStream inputStream2 = socket.getInputStream();
                        OutputStream outputStream = socket.getOutputStream();
                        byte[] bArr = new byte[258];
                        if (inputStream2.read(bArr) > 0 && (bArr[0] & 255) == 5) {
                            outputStream.write(new byte[]{5, 0});
                            outputStream.flush();
                            byte[] bArr2 = new byte[512];
                            int i13 = inputStream2.read(bArr2);
                            if (i13 > 0) {
                                byte[] copyOf = Arrays.copyOf(bArr2, i13);
                                HopRequest hopRequestParseRequest = Socks5.parseRequest(copyOf);
                                if (!(hopRequestParseRequest instanceof HopRequest.Connect)) {
                                    outputStream.write(new byte[]{5, 1, 0, 1, 0, 0, 0, 0, 0, 0});
                                    outputStream.flush();
                                } else {
                                    socket2 = new Socket();
                                    ((QuavitorVpnService$steerHop$engine$1) localHop.callbacks).protectSocket(socket2);
                                    socket2.setTcpNoDelay(true);
                                    socket2.connect(new InetSocketAddress(((HopRequest.Connect) hopRequestParseRequest).host, ((HopRequest.Connect) hopRequestParseRequest).port), 8000);
                                    socket2.setSoTimeout(300000);
                                    socket.setSoTimeout(300000);
                                    outputStream.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                                    outputStream.flush();
                                    byte[] bArr3 = new byte[32768];
                                    int i14 = inputStream2.read(bArr3);
                                    if (i14 > 0) {
                                        // the first chunk starts with a TLS handshake record
                                        if (i14 >= 3 && (bArr3[0] & 255) == 22 && (bArr3[1] & 255) == 3 && (bArr3[2] & 255) <= 4) {
                                            LocalHop.sendFakeClientHello(socket2, i14);
                                        }
                                        socket2.getOutputStream().write(bArr3, 0, i14);
                                        socket2.getOutputStream().flush();
                                        Future<?> futureSubmit = localHop.executor.submit((Runnable) new VpnBackgroundTask(localHop, socket2, outputStream));
                                        OutputStream outputStream2 = socket2.getOutputStream();
                                        byte[] bArr4 = new byte[32768];
                                        try {
                                            while (true) {
                                                int i15 = inputStream2.read(bArr4);
                                                if (i15 <= 0) {
                                                    break;
                                                }
                                                outputStream2.write(bArr4, 0, i15);
                                                outputStream2.flush();
                                            }
                                        } catch (Throwable unused2) {
                                        }
                                        futureSubmit.cancel(true);
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        Log.w("LocalHop", "соединение через хоп оборвалось: " + th.getMessage());
                    } finally {
                        if (socket2 != null) {
                            try {
                                socket2.close();
                            } catch (Throwable unused6) {
                            }
                        }
                        try {
                            socket.close();
                        } catch (Throwable unused7) {
                        }
                    }
                    return;
                case 2:
                    QuavitorVpnService quavitorVpnService2 = (QuavitorVpnService) obj2;
                    Notification notification = (Notification) obj;
                    if (!quavitorVpnService2.foregroundStarted) {
                        QuavitorVpnService.log("", "Retrying startForeground (attempt " + quavitorVpnService2.foregroundAttempts + ")");
                        quavitorVpnService2.tryStartForeground(notification);
                    }
                    return;
                case 3:
                    // accepts client connections while the hop is running
                    LocalHop localHop2 = (LocalHop) obj;
                    ServerSocket serverSocket = (ServerSocket) obj2;
                    AtomicBoolean atomicBoolean = localHop2.running;
                    while (atomicBoolean.get()) {
                        Socket socketAccept;
                        try {
                            socketAccept = serverSocket.accept();
                        } catch (Throwable unused9) {
                            if (!atomicBoolean.get()) {
                                return;
                            }
                            continue;
                        }
                        localHop2.executor.execute(new VpnBackgroundTask(1, localHop2, socketAccept));
                    }
                    return;
                case 4:
                    // copies the upstream socket back to the client
                    Socket socket3 = (Socket) obj;
                    OutputStream outputStream3 = (OutputStream) obj2;
                    InputStream inputStream3 = socket3.getInputStream();
                    byte[] bArr5 = new byte[32768];
                    while (true) {
                        try {
                            int i16 = inputStream3.read(bArr5);
                            if (i16 <= 0) {
                                outputStream3.close();
                                return;
                            }
                            outputStream3.write(bArr5, 0, i16);
                            outputStream3.flush();
                        } catch (Throwable unused10) {
                            return;
                        }
                    }
                default:
                    // lists launchable apps that hold the INTERNET permission
                    VpnPlugin vpnPlugin = (VpnPlugin) obj;
                    Invoke invoke = (Invoke) obj2;
                    Context context = vpnPlugin.getActivity();

                    try {
                        PackageManager packageManager = context.getPackageManager();
                        Intent intentAddCategory = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                        List<ResolveInfo> listQueryIntentActivities = packageManager.queryIntentActivities(intentAddCategory, 0);
                        HashSet<String> hashSet = new HashSet<>();
                        ArrayList<Triple<String, String, String>> arrayList = new ArrayList<>();
                        for (ResolveInfo resolveInfo : listQueryIntentActivities) {
                            ActivityInfo activityInfo = resolveInfo.activityInfo;
                            String str2 = activityInfo != null ? activityInfo.packageName : null;
                            if (str2 == null || str2.equals(context.getPackageName()) || !hashSet.add(str2)) {
                                continue;
                            }
                            boolean hasInternet;
                            try {
                                hasInternet = packageManager.checkPermission("android.permission.INTERNET", str2) == 0;
                            } catch (Throwable unused11) {
                                hasInternet = true;
                            }
                            if (!hasInternet) {
                                continue;
                            }
                            String string;
                            try {
                                string = resolveInfo.loadLabel(packageManager).toString();
                            } catch (Throwable unused12) {
                                string = str2;
                            }
                            String icon = null;
                            try {
                                Drawable drawableLoadIcon = resolveInfo.loadIcon(packageManager);
                                icon = VpnPlugin.drawableToDataUrl(drawableLoadIcon);
                            } catch (Throwable unused13) {
                            }
                            arrayList.add(new Triple<>(str2, string, icon));
                        }
                        if (arrayList.size() > 1) {
                            LowerCaseLabelComparator vpnPlugin$listInstalledApps$lambda$5$$inlined$sortBy$1 = new LowerCaseLabelComparator();
                            if (arrayList.size() > 1) {
                                Collections.sort(arrayList, vpnPlugin$listInstalledApps$lambda$5$$inlined$sortBy$1);
                            }
                        }
                        JSONArray jSONArray = new JSONArray();
                        for (Triple<String, String, String> appEntry : arrayList) {
                            String strD = appEntry.getFirst();
                            String strE = (String) appEntry.getSecond();
                            String strF = (String) appEntry.getThird();
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put("packageName", strD);
                            jSONObject.put("label", strE);
                            if (strF != null) {
                                jSONObject.put("icon", strF);
                            }
                            jSONArray.put(jSONObject);
                        }
                        JSObject jSObject = new JSObject();
                        jSObject.put("apps", jSONArray);
                        invoke.resolve(jSObject);
                        return;
                    } catch (Throwable th3) {
                        Log.e("VpnPlugin", "listInstalledApps failed", th3);
                        invoke.reject("Failed to list apps: " + th3.getMessage());
                        return;
                    }
            }
        } catch (Throwable th4) {
            throw sneakyThrow(th4);
        }
    }

    public VpnBackgroundTask(int i10, Object obj, Object obj2) {
        this.taskType = i10;
        this.primary = obj;
        this.secondary = obj2;
    }

    public VpnBackgroundTask(LocalHop localHop, Socket socket, OutputStream outputStream) {
        this.taskType = 4;
        this.primary = socket;
        this.secondary = outputStream;
    }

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
