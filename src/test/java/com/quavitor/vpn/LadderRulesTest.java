/*
 * Checks the pure rules without Robolectric. RungMap turns per-key scan verdicts into one verdict
 * per rung and picks the first green rung that passes a filter. RungScanKt matches certificate
 * names against hosts and sorts errors into Reset or Timeout. CoreDecision.parse reads the
 * strategy and its fields from JSON.
 */
package com.quavitor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the ladder rests on: rung verdicts, certificate-name matching, error classes, core decisions. */
public class LadderRulesTest {
    /**
     * Each rung is a list of keys. The verdicts field is set directly, so no scan is run.
     */
    private static RungMap map(HashMap<String, ScanVerdict> verdicts, List<?>... rungs) {
        RungMap m = new RungMap(new ArrayList<>(Arrays.asList(rungs)));
        m.verdicts = verdicts;
        return m;
    }

    @Test
    public void aRungTakesItsWorstKeyAndTheSlowestOkTime() {
        HashMap<String, ScanVerdict> v = new HashMap<>();
        v.put("a", new ScanVerdict.Ok(120));
        v.put("b", new ScanVerdict.Ok(300));
        v.put("t", ScanVerdict.Timeout.INSTANCE);
        v.put("r", ScanVerdict.Reset.INSTANCE);
        v.put("c", ScanVerdict.Realcert.INSTANCE);
        // Rung 0: two Oks give Ok(300), the slower time. Rung 1: Realcert beats Ok. Rung 2: Reset
        // beats Timeout. Rung 3: a key with no verdict counts as Timeout. Rung 4: an empty rung is
        // Timeout. Index 9 is out of range and also gives Timeout. Only rung 1 is listed as
        // realcert.
        RungMap m = map(v, Arrays.asList("a", "b"), Arrays.asList("a", "c"), Arrays.asList("t", "r"),
                Arrays.asList("a", "missing"), Collections.emptyList());

        assertEquals(new ScanVerdict.Ok(300), m.verdictOf(0));
        assertSame(ScanVerdict.Realcert.INSTANCE, m.verdictOf(1));
        assertSame(ScanVerdict.Reset.INSTANCE, m.verdictOf(2));
        assertSame(ScanVerdict.Timeout.INSTANCE, m.verdictOf(3));
        assertSame(ScanVerdict.Timeout.INSTANCE, m.verdictOf(4));
        assertSame(ScanVerdict.Timeout.INSTANCE, m.verdictOf(9));
        assertEquals(Collections.singletonList(1), m.realcertIndexes());
    }

    @Test
    public void firstGreenSkipsRungsTheFilterRefuses() {
        HashMap<String, ScanVerdict> v = new HashMap<>();
        v.put("a", new ScanVerdict.Ok(1));
        // Rung 0's key x has no verdict, so the first green rung is 1, and a filter that refuses 1
        // moves the result to 2.
        RungMap m = map(v, Arrays.asList("x"), Arrays.asList("a"), Arrays.asList("a"));

        assertEquals(Integer.valueOf(1), m.firstGreen(new StartRungAcceptAll()));
        // firstGreen takes a Kotlin Function1, so the Java lambda is cast to one and returns a
        // Boolean.
        assertEquals(Integer.valueOf(2), m.firstGreen((kotlin.jvm.functions.Function1<Object, Object>) r -> (Integer) r != 1));
    }

    @Test
    public void certificateNamesMatchExactlyOrByAOneLabelWildcard() {
        // Hosts match regardless of case and of a trailing dot. The third argument is the time
        // carried into Ok.
        List<String> hosts = Arrays.asList("WWW.Example.com.", "example.org");
        assertEquals(new ScanVerdict.Ok(5), RungScanKt.matchCertNames(Arrays.asList("www.example.com"), hosts, 5));
        assertEquals(new ScanVerdict.Ok(5), RungScanKt.matchCertNames(Arrays.asList("*.example.com"), hosts, 5));
        assertSame(ScanVerdict.Realcert.INSTANCE, RungScanKt.matchCertNames(Arrays.asList("*.example.org"), hosts, 5));
        // A wildcard covers exactly one label, so *.example.com does not match a.b.example.com. An
        // empty name list never matches.
        assertSame(ScanVerdict.Realcert.INSTANCE,
                RungScanKt.matchCertNames(Arrays.asList("*.example.com"), Arrays.asList("a.b.example.com"), 5));
        assertSame(ScanVerdict.Realcert.INSTANCE, RungScanKt.matchCertNames(Collections.emptyList(), hosts, 5));
    }

    @Test
    public void errorsAreResetOrTimeoutByMessageThenType() {
        // Text containing "reset by peer" gives Reset even though it also says "timed out". An
        // EOFException cause counts only when the outer message names nothing. A "timeout" message
        // wins over an EOF cause. Unknown hosts and null fall to Timeout.
        assertSame(ScanVerdict.Reset.INSTANCE, RungScanKt.classifyError(new ConnectException("Connection refused")));
        assertSame(ScanVerdict.Reset.INSTANCE,
                RungScanKt.classifyError(new RuntimeException("wrapped", new EOFException())));
        assertSame(ScanVerdict.Reset.INSTANCE, RungScanKt.classifyError(new Exception("timed out after reset by peer")));
        assertSame(ScanVerdict.Timeout.INSTANCE, RungScanKt.classifyError(new SocketTimeoutException("Read timed out")));
        assertSame(ScanVerdict.Timeout.INSTANCE,
                RungScanKt.classifyError(new Exception("timeout", new EOFException("end of stream"))));
        assertSame(ScanVerdict.Timeout.INSTANCE, RungScanKt.classifyError(new UnknownHostException()));
        assertSame(ScanVerdict.Timeout.INSTANCE, RungScanKt.classifyError(null));
    }

    @Test
    public void aDecisionIsParsedFromAPlainOrTaggedStrategy() throws Exception {
        // A tagged strategy is an object whose single key names it. With no "public" field,
        // publicState is Clean, and an explanation rung of -1 becomes null.
        CoreDecision back = CoreDecision.Companion.parse(new JSONObject("{\"strategy\":{\"SwitchTo\":"
                + "{\"rung\":2,\"reason\":\"PlannedReturn\"}},\"traffic_alive\":true,\"explanation\":{\"rung\":-1}}"));
        assertEquals("SwitchTo", back.strategy);
        assertEquals(Integer.valueOf(2), back.switchTo);
        assertEquals("PlannedReturn", back.switchReason);
        assertEquals("Clean", back.publicState);
        assertNull(back.explanationRung);
        assertEquals("ok", back.getVerdict());

        // Rung -1 gives switchTo null, and a missing reason gives null; Degraded maps to the
        // verdict "unstable".
        CoreDecision away = CoreDecision.Companion.parse(new JSONObject("{\"strategy\":{\"SwitchTo\":{\"rung\":-1}},\"public\":\"Degraded\"}"));
        assertNull(away.switchTo);
        assertNull(away.switchReason);
        assertEquals("unstable", away.getVerdict());

        // A plain string names the strategy. With GiveUp and Lossy the verdict is "blocked", and
        // an empty strategy object parses as Hold.
        assertEquals("blocked", CoreDecision.Companion.parse(new JSONObject("{\"strategy\":\"GiveUp\",\"public\":\"Lossy\"}")).getVerdict());
        assertEquals("Hold", CoreDecision.Companion.parse(new JSONObject("{\"strategy\":{}}")).strategy);
    }
}
