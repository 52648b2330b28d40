/*
 * Keeps the LAN sharing settings in the quavitor_vpn_prefs SharedPreferences file and finds which
 * local IPv4 subnets look like the phone's hotspot. detectPrefixes first asks readUpstreamLinks
 * for the interfaces and addresses the phone itself uses to reach the network. It then walks every
 * network interface, filters and scores each private IPv4 address, sorts the Candidates through
 * the chained comparators and returns their Prefixes best first. Prefix values also feed
 * formatPrefixes and findFreeSubnets; the latter turns them into the IPv4 blocks none of them
 * cover, using ipToLong, longToIp and the recursive addFreeBlocks. The shared SecureRandom builds
 * generated credentials, and lastReport holds the last detection report so an unchanged one is not
 * logged again.
 */
package com.quavitor.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Раздача по локальной сети: настройки, логин/пароль и поиск подсетей точки доступа. */
public final class LanShare {
    // --- Настройки ---

    public static final LanShare INSTANCE = new LanShare();

    /**
     * Off unless lan_share_enabled was stored as true; every reader here goes through the
     * application context, so any Context works.
     */
    public static boolean isLanShareEnabled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("quavitor_vpn_prefs", 0)
                .getBoolean("lan_share_enabled", false);
    }

    public static int getPort(Context context) {
        int saved = context.getApplicationContext()
                .getSharedPreferences("quavitor_vpn_prefs", 0)
                .getInt("lan_share_port", 1080);
        // A missing value, or a stored port below 1024, above 65535 or equal to 10808, falls back
        // to 1080; e.g. a saved 80 returns 1080 and a saved 8080 is returned as is.
        return (saved < 1024 || saved > 65535 || saved == 10808) ? 1080 : saved;
    }

    /**
     * Off unless lan_share_auth was stored as true.
     */
    public static boolean isAuthRequired(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("quavitor_vpn_prefs", 0)
                .getBoolean("lan_share_auth", false);
    }

    /** Сохранённые логин/пароль; если какого-то из них нет, создаются новые. */
    public static synchronized Pair<String, String> getCredentials(Context context) {
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences("quavitor_vpn_prefs", 0);
        String user = prefs.getString("lan_share_user", "");
        // A null from getString is handled the same as an empty value.
        if (user == null) user = "";
        String pass = prefs.getString("lan_share_pass", "");
        if (pass == null) pass = "";
        // Both values must be non-empty; if only one is stored, generateCredentials overwrites
        // both, so a lone user name is not kept.
        return (user.length() > 0 && pass.length() > 0) ? new Pair<>(user, pass) : generateCredentials(context);
    }

    /**
     * Draws a 6-character user name from a 32-symbol lowercase and digit alphabet and a
     * 16-character password from a 53-symbol alphabet, neither containing l, o, 0 or 1, then saves
     * both with apply(), which updates the in-memory preferences at once. Being static
     * synchronized, it shares the class lock with getCredentials, so a check and a regeneration
     * cannot interleave.
     */
    public static synchronized Pair<String, String> generateCredentials(Context context) {
        String user = randomString(6, "abcdefghijkmnpqrstuvwxyz23456789");
        String pass = randomString(16, "abcdefghijkmnpqrstuvwxyzACDEFGHJKLMNPQRTUVWXY23456789");
        context.getApplicationContext()
                .getSharedPreferences("quavitor_vpn_prefs", 0)
                .edit()
                .putString("lan_share_user", user)
                .putString("lan_share_pass", pass)
                .apply();
        return new Pair<>(user, pass);
    }

    public static String formatPrefixes(List<Prefix> prefixes) {
        ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(prefixes, 10));
        for (Prefix prefix : prefixes) {
            arrayList.add(prefix.host + "/" + prefix.prefixLength);
        }
        List sortedList;
        if (arrayList.size() <= 1) {
            sortedList = CollectionsKt.toList(arrayList);
        } else {
            Comparable[] sorted = (Comparable[]) arrayList.toArray(new Comparable[0]);
            Arrays.sort(sorted);
            sortedList = ArraysKt.asList(sorted);
        }
        return CollectionsKt.joinToString(sortedList, ",", "", "", -1, "...", null);
    }

    /**
     * One shared generator for every character randomString picks.
     */
    public static final SecureRandom random = new SecureRandom();
    /**
     * Full text of the last detection report, summary included; detectPrefixes logs only when a
     * new report differs from it. Volatile, so a write from one thread is seen by a later call on
     * another.
     */
    public static volatile String lastReport = "";

    /** Префиксы имён служебных и сотовых интерфейсов, которые пропускаются. */
    public static final List<String> virtualPrefixes = Arrays.asList(
            "tun", "tap", "ppp", "dummy", "sit", "ip6tnl", "ifb", "v4-",
            "rmnet", "ccmni", "cc2mni", "wwan", "pdp",
            "seth", "clat", "epdg", "ims", "lte", "uwbr");
    /** Префиксы имён интерфейсов, похожих на раздачу. */
    public static final List<String> hotspotPrefixes = Arrays.asList(
            "ap", "softap", "swlan", "wlan1", "wlan2", "rndis", "usb", "ncm", "bt-pan");

    /**
     * Returns the subnets that look like the phone's own hotspot, best first, or an empty list.
     * Each skip or accept decision is added to lines as it happens, so the whole reasoning can be
     * logged at the end. A failure on one interface only drops that interface; a failure while
     * enumerating ends the walk with the candidates found so far.
     */
    public static ArrayList<Prefix> detectPrefixes(Context ctx) {
        ArrayList<String> lines = new ArrayList<>();
        // Upstream interfaces and addresses are gathered before the walk so that the phone's own
        // way out, including a VPN, is skipped below.
        UpstreamLinks up = readUpstreamLinks(ctx, lines);
        ArrayList candidates = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is reported as an empty interface list rather than as an error.
            if (nifs == null) {
                lines.add("список интерфейсов пуст");
            } else {
                while (nifs.hasMoreElements()) {
                    NetworkInterface nif = nifs.nextElement();
                    String name = nif.getName();
                    if (name == null) continue;
                    try {
                        boolean loopback = false;
                        boolean isUp = true;
                        boolean pointToPoint = false;
                        // If the loopback flag cannot be read, the interface is treated as not
                        // loopback and goes on through the filters.
                        try { loopback = nif.isLoopback(); } catch (Throwable th) {
                            Log.w("QuavitorLanShare", "Флаги " + nif.getName() + " недоступны", th);
                        }
                        if (loopback) { lines.add(name + ": пропуск, loopback"); continue; }
                        boolean virtual = false;
                        // Matching is a case-sensitive name prefix test, so names such as
                        // rmnet_data0 or tun0 are dropped here.
                        for (String p : virtualPrefixes) if (StringsKt.startsWith(name, p, false)) virtual = true;
                        if (virtual) {
                            lines.add(name + ": пропуск, служебный или сотовый интерфейс");
                            continue;
                        }
                        // Interfaces from readUpstreamLinks are excluded as a whole, before the up
                        // and point-to-point flags are read.
                        if (up.ifaces.contains(name)) {
                            lines.add(name + ": пропуск, через него телефон сам ходит в сеть");
                            continue;
                        }
                        // A failed read leaves isUp true, so the interface stays in.
                        try { isUp = nif.isUp(); } catch (Throwable th) {
                            Log.w("QuavitorLanShare", "Флаг up у " + nif.getName() + " недоступен", th);
                        }
                        if (!isUp) { lines.add(name + ": пропуск, интерфейс выключен"); continue; }
                        // As with loopback, a failed read leaves pointToPoint false and the
                        // interface continues.
                        try { pointToPoint = nif.isPointToPoint(); } catch (Throwable th) {
                            Log.w("QuavitorLanShare", "Флаг точка-точка у " + nif.getName() + " недоступен", th);
                        }
                        if (pointToPoint) {
                            lines.add(name + ": пропуск, канал точка-точка (так выглядит модем оператора, а не точка доступа)");
                            continue;
                        }
                        boolean hotspotName = false;
                        // A hotspot-like name only adds weight and lets through an address that is
                        // not x.x.x.1; it is a prefix test too, so wlan1 also matches wlan10.
                        for (String p : hotspotPrefixes) {
                            if (StringsKt.startsWith(name, p, false)) hotspotName = true;
                        }
                        // Set by any IPv4 address with a text form, even one later skipped, so the
                        // no-IPv4 line appears only for interfaces carrying none.
                        boolean sawIpv4 = false;
                        for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                            InetAddress raw = ia.getAddress();
                            Inet4Address v4 = raw instanceof Inet4Address ? (Inet4Address) raw : null;
                            // IPv6 addresses are ignored entirely.
                            if (v4 == null) continue;
                            String host = v4.getHostAddress();
                            if (host == null) continue;
                            sawIpv4 = true;
                            int len = ia.getNetworkPrefixLength();
                            if (v4.isLoopbackAddress()) {
                                lines.add(name + " " + host + "/" + len + ": пропуск, loopback-адрес"); continue;
                            }
                            List<String> parts = StringsKt.split(host, new String[]{"."}, false, 0);
                            // Anything not split into four dotted parts is logged with the same
                            // private-range reason.
                            if (parts.size() != 4) {
                                lines.add(name + " " + host + "/" + len + ": пропуск, адрес не из приватных диапазонов"); continue;
                            }
                            Integer p0 = StringsKt.toIntOrNull(parts.get(0));
                            Integer p1 = StringsKt.toIntOrNull(parts.get(1));
                            boolean isPrivate = p0 != null && p1 != null
                                    && (p0 == 10 || (p0 == 172 && 16 <= p1 && p1 < 32) || (p0 == 192 && p1 == 168));
                            if (!isPrivate) {
                                lines.add(name + " " + host + "/" + len + ": пропуск, адрес не из приватных диапазонов");
                                continue;
                            }
                            // Masks wider than /16 or narrower than /30 are rejected, so a /31 or
                            // /32 address never becomes a candidate.
                            if (len < 16 || len > 30) {
                                lines.add(name + " " + host + "/" + len + ": пропуск, маска вне 16..30");
                                continue;
                            }
                            // Addresses the phone itself uses upstream are skipped even on an
                            // interface that passed the name checks.
                            if (up.hosts.contains(host)) {
                                lines.add(name + " " + host + "/" + len + ": пропуск, это адрес, по которому телефон сам выходит в сеть");
                                continue;
                            }
                            Integer last = StringsKt.toIntOrNull(StringsKt.substringAfterLast(host, '.', host));
                            boolean looksLikeGateway = last != null && last == 1 && len >= 24;
                            if (!(looksLikeGateway || hotspotName)) {
                                lines.add(name + " " + host + "/" + len + ": пропуск, телефон тут не шлюз (у точки доступа адрес вида 192.168.x.1) и имя интерфейса не похоже на раздачу");
                                continue;
                            }
                            boolean broadcast = false;
                            // A missing or unreadable broadcast address only costs weight and
                            // never rejects the address.
                            try { broadcast = ia.getBroadcast() != null; } catch (Throwable th) { /* не критично */ }
                            int rank = (looksLikeGateway ? 8 : 0) + (hotspotName ? 4 : 0) + (broadcast ? 2 : 0)
                                    + (StringsKt.startsWith(host, "192.168.", false) ? 2 : 0) + (len == 24 ? 1 : 0)
                                    + (StringsKt.startsWith(name, "wlan", false)
                                            || StringsKt.startsWith(name, "ap", false)
                                            || StringsKt.startsWith(name, "softap", false) ? 1 : 0);
                            String why = "шлюз=" + looksLikeGateway + " имя-раздачи=" + hotspotName
                                    + " broadcast=" + broadcast + " вес=" + rank;
                            lines.add(name + " " + host + "/" + len + ": подходит, " + why);
                            candidates.add(new Candidate(new Prefix(len, host, name), rank, why));
                        }
                        if (!sawIpv4) lines.add(name + ": нет IPv4-адресов");
                    } catch (Throwable th) {
                        Log.w("QuavitorLanShare", "Интерфейс " + name + " прочитать не вышло", th);
                        lines.add(name + ": ошибка чтения " + th.getMessage());
                    }
                }
            }
        } catch (Throwable th) {
            Log.w("QuavitorLanShare", "Не вышло перечислить интерфейсы", th);
            lines.add("ошибка перечисления " + th.getMessage());
        }
        // по весу по убыванию, затем по имени интерфейса и адресу
        LanShare$detectPrefixes$$inlined$compareByDescending$1 byRank =
                new LanShare$detectPrefixes$$inlined$compareByDescending$1();
        LanShare$detectPrefixes$$inlined$thenBy$1 byIface = new LanShare$detectPrefixes$$inlined$thenBy$1(byRank);
        LanShare$detectPrefixes$$inlined$thenBy$2 byHost = new LanShare$detectPrefixes$$inlined$thenBy$2(byIface);
        List ranked;
        // Zero or one candidate is copied without sorting; longer lists are sorted as an array
        // with the chained comparator, and ties left after all three keys keep their enumeration
        // order because object-array sorting is stable.
        if (candidates.size() <= 1) {
            ranked = CollectionsKt.toList(candidates);
        } else {
            Object[] sorted = candidates.toArray(new Object[0]);
            Arrays.sort(sorted, byHost);
            ranked = ArraysKt.asList(sorted);
        }
        // The top candidate is reported as the chosen sharing address; an empty list yields the
        // not-found summary.
        Candidate first = (Candidate) CollectionsKt.firstOrNull(ranked);
        String summary = first == null
                ? "подсетей точки доступа не найдено"
                : "выбран адрес раздачи " + first.prefix.host + " на " + first.prefix.ifaceName
                        + " (" + first.why + "); все подсети: "
                        + CollectionsKt.joinToString(ranked, ", ", "", "", -1, "...", LanShare$report$summary$1.INSTANCE);
        ArrayList<String> withSummary = new ArrayList<>(lines.size() + 1);
        withSummary.addAll(lines);
        withSummary.add(summary);
        String all = CollectionsKt.joinToString(withSummary, "\n", "", "", -1, "...", null);
        // The comparison covers the summary too, so a change in ranking alone causes a new log,
        // while an identical report on a later call logs nothing.
        if (!all.equals(lastReport)) {
            lastReport = all;
            for (String line : lines) Log.i("QuavitorLanShare", line);
            Log.i("QuavitorLanShare", summary);
        }
        // Only each Candidate's Prefix is returned, in ranked order; the weight and reason stay in
        // the log.
        ArrayList<Prefix> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ranked, 10));
        for (Object candidate : ranked) {
            result.add(((Candidate) candidate).prefix);
        }
        return result;
    }

    /**
     * Collects interface names and IPv4 addresses of each network that is the active one, a VPN
     * (transport 4), cellular (transport 0) or has the internet capability (12); detectPrefixes
     * then skips them. On an exception the sets gathered so far are still returned, and without a
     * ConnectivityManager both sets are empty, so nothing is excluded.
     */
    private static UpstreamLinks readUpstreamLinks(Context ctx, ArrayList lines) {
        HashSet hosts = new HashSet();
        HashSet ifaces = new HashSet();
        try {
            Object sys = ctx.getSystemService("connectivity");
            ConnectivityManager cm = sys instanceof ConnectivityManager ? (ConnectivityManager) sys : null;
            if (cm == null) return new UpstreamLinks(hosts, ifaces);
            Network activeNet = cm.getActiveNetwork();
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                boolean vpn = caps != null && caps.hasTransport(4);
                boolean cellular = caps != null && caps.hasTransport(0);
                boolean internet = caps != null && caps.hasCapability(12);
                if (!(Intrinsics.areEqual(net, activeNet) || vpn || internet || cellular)) continue;
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp == null) continue;
                String ifaceName = lp.getInterfaceName();
                // A name is logged only the first time the set accepts it; null or empty names are
                // not recorded, but their addresses still are.
                if (ifaceName != null && ifaceName.length() != 0
                        && ifaces.add(ifaceName)) {
                    lines.add("свой выход в сеть: интерфейс " + ifaceName
                            + " (сотовый=" + cellular + " vpn=" + vpn + ")");
                }
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress raw = la.getAddress();
                    Inet4Address v4 = raw instanceof Inet4Address ? (Inet4Address) raw : null;
                    if (v4 == null) continue;
                    String host = v4.getHostAddress();
                    // Set deduplication means an address shared by several networks is logged
                    // once.
                    if (host == null || !hosts.add(host)) continue;
                    lines.add("свой выход в сеть: адрес " + host + " на " + ifaceName);
                }
            }
        } catch (Throwable th) {
            Log.w("QuavitorLanShare", "Не вышло прочитать адреса своего выхода в сеть", th);
            lines.add("ошибка чтения своего выхода в сеть " + th.getMessage());
        }
        return new UpstreamLinks(hosts, ifaces);
    }

    public static long ipToLong(String ip) {
        List parts = StringsKt.split(ip, new String[]{"."}, false, 0);
        if (parts.size() != 4) return 0L;
        long longVal = 0L;
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Long octet = StringsKt.toLongOrNull((String) it.next());
            longVal = (longVal << 8) | (octet != null ? octet.longValue() & 255 : 0);
        }
        return longVal;
    }

    public static String longToIp(long v) {
        return ((v >> 24) & 255) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
    }

    /**
     * Appends to out the largest aligned blocks inside base/len that no used block touches. A
     * block fully inside one used block adds nothing, one touching no used block is added whole,
     * and otherwise each half at length len + 1 is checked the same way, lower half first, so
     * results come out in ascending address order. used holds (network address as long, prefix
     * length) pairs that need to be aligned for the containment test to be exact.
     */
    public static void addFreeBlocks(long base, int len, ArrayList used, ArrayList out) {
        // Block size in addresses: length 24 gives 256, and length 0 gives 2^32, which fits
        // because the arithmetic is in long.
        long size = 1L << (32 - len);
        long end = base + size;
        boolean overlaps = false;
        Iterator it = used.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            long u = ((Number) pair.getFirst()).longValue();
            long uend = u + (1L << (32 - ((Number) pair.getSecond()).intValue()));
            if (u <= base && end <= uend) return; // полностью занят
            // The half-open ranges [base, end) and [u, uend) overlap when each starts before the
            // other ends.
            if (u < end && base < uend) overlaps = true;
        }
        if (!overlaps) {
            out.add(new Pair(longToIp(base), len));
            return;
        }
        // The len < 32 guard stops the recursion at single addresses.
        if (len < 32) { // пересекается - делим пополам
            int childLen = len + 1;
            addFreeBlocks(base, childLen, used, out);
            addFreeBlocks(base + (size >> 1), childLen, used, out);
        }
    }

    public static ArrayList findFreeSubnets(List<Prefix> prefixes) {
        ArrayList used = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(prefixes, 10));
        for (Prefix p : prefixes) {
            used.add(new Pair(ipToLong(p.networkAddress()), p.prefixLength));
        }
        ArrayList out = new ArrayList<>();
        addFreeBlocks(0L, 0, used, out);
        return out;
    }

    /**
     * Picks each character uniformly from alphabet with the shared SecureRandom; length 0 gives an
     * empty string, and an empty alphabet makes nextInt throw IllegalArgumentException.
     */
    public static String randomString(int length, String alphabet) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** Подсеть: адрес, длина маски и имя интерфейса. */
    public static final class Prefix {
        /**
         * The interface's own address, not the network address, which networkAddress derives.
         */
        public final String host;
        public final int prefixLength;
        public final String ifaceName;

        public Prefix(int prefixLength, String host, String ifaceName) {
            this.host = host;
            this.prefixLength = prefixLength;
            this.ifaceName = ifaceName;
        }

        public final String networkAddress() {
            int n = this.prefixLength;
            if (n <= 0) return "0.0.0.0";
            long mask = (0xFFFFFFFFL << (32 - n)) & 0xFFFFFFFFL;
            return LanShare.longToIp(LanShare.ipToLong(this.host) & mask);
        }

        @Override
        public final String toString() {
            // Shows the network address first, then the interface and host it came from.
            return networkAddress() + "/" + this.prefixLength + " (" + this.ifaceName + " " + this.host + ")";
        }

        /**
         * Equality and hash use all three fields, so two hosts on one subnet, or one host on two
         * interfaces, are different Prefixes.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Prefix)) return false;
            Prefix that = (Prefix) other;
            if (!Intrinsics.areEqual(this.host, that.host)) return false;
            if (this.prefixLength != that.prefixLength) return false;
            if (!Intrinsics.areEqual(this.ifaceName, that.ifaceName)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            return this.ifaceName.hashCode() + ((Integer.hashCode(this.prefixLength) + this.host.hashCode() * 31) * 31);
        }
    }

    // --- Подсети для раздачи ---

    /** Адреса и интерфейсы, через которые телефон сам выходит в сеть. */
    public static final class UpstreamLinks {
        /**
         * Dotted-quad IPv4 strings, matched against InterfaceAddress host strings in
         * detectPrefixes.
         */
        public final HashSet hosts;
        /**
         * Interface names from LinkProperties, matched against NetworkInterface names.
         */
        public final HashSet ifaces;

        public UpstreamLinks(HashSet hosts, HashSet ifaces) {
            this.hosts = hosts;
            this.ifaces = ifaces;
        }

        /**
         * Value equality over both sets.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof UpstreamLinks)) return false;
            UpstreamLinks that = (UpstreamLinks) other;
            return this.hosts.equals(that.hosts) && this.ifaces.equals(that.ifaces);
        }

        @Override
        public final int hashCode() {
            return this.ifaces.hashCode() + this.hosts.hashCode() * 31;
        }

        @Override
        public final String toString() {
            return "UpstreamLinks(hosts=" + this.hosts + ", ifaces=" + this.ifaces + ")";
        }
    }

    /** Кандидат: всё, что кажется подсетью точки доступа, с весом "насколько похоже на раздачу". */
    public static final class Candidate {
        public final Prefix prefix;
        /**
         * Weight from detectPrefixes, 0 to 18 by its scoring; higher sorts first.
         */
        public final int rank;
        /**
         * Reason text that goes into the log and into the summary for the chosen address.
         */
        public final String why;

        public Candidate(Prefix prefix, int rank, String why) {
            this.prefix = prefix;
            this.rank = rank;
            this.why = why;
        }

        /**
         * Equality covers prefix, weight and reason, so one Prefix scored with two different
         * weights gives unequal Candidates.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Candidate)) return false;
            Candidate that = (Candidate) other;
            if (!Intrinsics.areEqual(this.prefix, that.prefix)) return false;
            if (this.rank != that.rank) return false;
            if (!Intrinsics.areEqual(this.why, that.why)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            return this.why.hashCode() + ((Integer.hashCode(this.rank) + this.prefix.hashCode() * 31) * 31);
        }

        @Override
        public final String toString() {
            return "Candidate(prefix=" + this.prefix + ", rank=" + this.rank + ", why=" + this.why + ")";
        }
    }
}
