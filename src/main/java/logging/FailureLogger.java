package logging;

import com.quavitor.vpn.QuavitorVpnService;

/** Logs a failure to the service's event log: the prefix followed by the throwable's message. */
public final class FailureLogger {

    public static void log(Throwable t, StringBuilder prefix, String level) {
        prefix.append(t.getMessage());
        QuavitorVpnService.log(level, prefix.toString());
    }
}
