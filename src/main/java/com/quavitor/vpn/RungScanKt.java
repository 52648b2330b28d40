/*
 * Sorts the outcome of a connection probe into a ScanVerdict. certHostNames pulls DNS names from a
 * peer's leaf certificate as strings, which matches the certNames list that matchCertNames takes.
 * matchCertNames compares those names with the expected hosts and returns Ok with the elapsed
 * milliseconds, or Realcert. classifyError maps a thrown error to Reset or Timeout from its
 * message text and exception type. The methods share no state; realcertNames is a separate
 * process-wide map.
 */
package com.quavitor.vpn;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RungScanKt {
    /** Error message markers that classify a failure as Reset. */
    public static final List resetMarkers = kotlin.collections.CollectionsKt.listOf(new String[]{"econnreset", "connection reset", "reset by peer",
            "econnrefused", "refused", "closed by peer", "end of stream", "broken pipe", "epipe", "ehostunreach"});

    /** Error message markers that classify a failure as Timeout. */
    public static final List timeoutMarkers = kotlin.collections.CollectionsKt.listOf(new String[]{"etimedout", "timed out", "timeout",
            "unable to resolve"});

    /** Synchronized map bounded to 8 entries; the oldest inserted entry is evicted first. */
    public static final Map realcertNames = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(8, 0.75F, false) {
                // LinkedHashMap calls this after each insert, and access order is off, so putting
                // an existing key again keeps its slot; a ninth distinct key evicts the first one
                // inserted.
                @Override
                public final boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 8;
                }
            });

    /** DNS names (SAN entries, then the subject CN) of the leaf certificate; empty when there is none. */
    public static final List certHostNames(Certificate[] certificates) {
        Certificate leaf;
        // Only index 0 is inspected. A null or empty array and a non-X509 leaf both end in the
        // empty list.
        if (certificates != null && certificates.length != 0) {
            leaf = certificates[0];
        } else {
            leaf = null;
        }
        X509Certificate x509;
        if (leaf instanceof X509Certificate) {
            x509 = (X509Certificate) leaf;
        } else {
            x509 = null;
        }
        if (x509 == null) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        ArrayList names = new ArrayList<>();
        // A failure while reading SANs is swallowed, so names collected before it are kept and CN
        // extraction still runs.
        try {
            Collection<List<?>> altNames = x509.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> entry : altNames) {
                    if (entry.size() >= 2) {
                        Object type = entry.get(0);
                        // Type 2 is a dNSName entry.
                        if (!(type instanceof Integer) || ((Integer) type).intValue() != 2) {
                            continue;
                        }
                        Object value = entry.get(1);
                        if (value instanceof String) {
                            names.add((String) value);
                        }
                    }
                }
            }
        } catch (Throwable e) {}
        try {
            String commonName = null;
            String subject = x509.getSubjectDN().getName();
            // Takes the first CN at the start or after a comma, up to the next comma:
            // "CN=example.com, O=Org" yields "example.com". A blank value adds nothing, and a CN
            // equal to a SAN entry appears twice.
            kotlin.text.MatchResult match = new kotlin.text.Regex("(?:^|,)\\s*CN=([^,]+)").find(subject, 0);
            if (match != null) {
                String group = kotlin.collections.CollectionsKt.getOrNull(match.getGroupValues(), 1);
                if (group != null) {
                    String trimmed = kotlin.text.StringsKt.trim(group).toString();
                    if (trimmed.length() > 0) {
                        commonName = trimmed;
                    }
                }
            }
            if (commonName != null) {
                names.add(commonName);
            }
        } catch (Throwable e) {}
        return names;
    }

    /**
     * Ok([ms]) when an expected host matches a certificate name, exactly or by a
     * wildcard covering one leading label; otherwise Realcert.
     */
    public static final ScanVerdict matchCertNames(List certNames, List expectedHosts, long ms) {
        for (String expected : (List<String>) expectedHosts) {
            // Both sides are trimmed, stripped of trailing dots and lowercased, so "Example.COM."
            // matches "example.com"; blank entries are skipped.
            String host = kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.trim(expected).toString(), '.').toLowerCase(Locale.ROOT);
            if (host.length() == 0) {
                continue;
            }
            for (String certName : (List<String>) certNames) {
                String name = kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.trim(certName).toString(), '.').toLowerCase(Locale.ROOT);
                if (name.length() == 0) {
                    continue;
                }
                if (!name.equals(host)) {
                    if (!name.startsWith("*.")) {
                        continue;
                    }
                    // "*.example.com" matches "api.example.com", because the text after its first
                    // dot is "example.com". It does not match "a.b.example.com" or "example.com".
                    // A host starting with a dot has dot 0 and is skipped.
                    String suffix = name.substring(2);
                    int dot = host.indexOf('.');
                    if (suffix.length() <= 0 || dot <= 0) {
                        continue;
                    }
                    if (!host.substring(dot + 1).equals(suffix)) {
                        continue;
                    }
                }
                return new ScanVerdict.Ok(ms);
            }
        }
        // Also the result when either list is empty.
        return ScanVerdict.Realcert.INSTANCE;
    }

    /** Classifies an error by walking up to 8 levels of its cause chain; defaults to Timeout. */
    public static final ScanVerdict classifyError(Throwable error) {
        // Examines at most eight throwables, the error plus seven causes, which also ends a cyclic
        // cause chain.
        int depth = 0;
        causes:
        for (; error != null && depth < 8; error = error.getCause(), depth++) {
            String message = error.getMessage();
            if (message == null) {
                message = "";
            }
            String lower = message.toLowerCase(Locale.ROOT);
            // Reset markers are tested before timeout markers, so "connection reset, timed out"
            // gives Reset. Message text is tested before type, so an EOFException saying "timeout"
            // gives Timeout.
            for (Object marker : resetMarkers) {
                if (lower.contains((String) marker)) {
                    return ScanVerdict.Reset.INSTANCE;
                }
            }
            for (Object marker : timeoutMarkers) {
                if (lower.contains((String) marker)) {
                    break causes;
                }
            }
            if (error instanceof EOFException) {
                return ScanVerdict.Reset.INSTANCE;
            }
            // A timeout-type error ends the walk. Any other unmatched error moves to its cause,
            // and a null error or exhausted chain falls through to Timeout.
            if (error instanceof SocketTimeoutException || error instanceof UnknownHostException) {
                break;
            }
        }
        return ScanVerdict.Timeout.INSTANCE;
    }
}
