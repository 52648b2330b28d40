/*
 * Holds one decision as twelve final fields, built from a JSON object by Companion.parse. Parse
 * fills defaults for every missing key, so its results never have null lists, maps or state
 * strings. It sets at most one reason field, the one matching the strategy variant. getVerdict
 * collapses the decision to a three-way verdict, and equals and hashCode cover all twelve fields.
 */
package com.quavitor.vpn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** One decision from the core. */
public final class CoreDecision {
    /**
     * Diagnosis strings in JSON array order; an empty list when built by parse with no "diagnoses"
     * array.
     */
    public final ArrayList<String> diagnoses;
    /** Public connection state, e.g. "Clean" or "Dead". */
    public final String publicState;
    /** Strategy name, e.g. "Hold", "SwitchTo", "Rebuild", "Wait" or "GiveUp". */
    public final String strategy;
    /** Rung to switch to (strategy == SwitchTo). */
    public final Integer switchTo;
    /** Switch reason (SwitchTo only). */
    public final String switchReason;
    /** Rebuild reason (Rebuild only). */
    public final String rebuildReason;
    /** Give-up reason (GiveUp only). */
    public final String giveUpReason;
    /** Wait reason (Wait only). */
    public final String waitReason;
    /** Explanation code, or null when absent. */
    public final String explanationCode;
    /** Explanation facts by name. */
    public final LinkedHashMap<String, Long> facts;
    /** Rung the explanation is about. */
    public final Integer explanationRung;
    /** Whether the core reports traffic as alive. */
    public final boolean trafficAlive;

    /**
     * Stores the given list and map as they are, with no copy, so a caller who changes them
     * afterwards also changes this decision.
     */
    public CoreDecision(ArrayList<String> diagnoses, String publicState, String strategy, Integer switchTo,
            String switchReason, String rebuildReason, String giveUpReason, String waitReason,
            String explanationCode, LinkedHashMap<String, Long> facts, Integer explanationRung, boolean trafficAlive) {
        this.diagnoses = diagnoses;
        this.publicState = publicState;
        this.strategy = strategy;
        this.switchTo = switchTo;
        this.switchReason = switchReason;
        this.rebuildReason = rebuildReason;
        this.giveUpReason = giveUpReason;
        this.waitReason = waitReason;
        this.explanationCode = explanationCode;
        this.facts = facts;
        this.explanationRung = explanationRung;
        this.trafficAlive = trafficAlive;
    }

    /** Maps the decision to "ok", "blocked" or "unstable". */
    public final String getVerdict() {
        // publicState is checked before strategy, so "Clean" gives "ok" even when strategy is
        // "GiveUp". With any other state, "GiveUp" gives "blocked" and "Hold" gives "unstable".
        if (Objects.equals(publicState, "Clean")) {
            return "ok";
        }
        if (Objects.equals(publicState, "Dead")) {
            return "blocked";
        }
        if (Objects.equals(strategy, "GiveUp")) {
            return "blocked";
        }
        return "unstable";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CoreDecision)) {
            return false;
        }
        CoreDecision other = (CoreDecision) o;
        // diagnoses, publicState and facts are compared by calling equals on them directly, so
        // they must be non-null; parse always supplies non-null values.
        return diagnoses.equals(other.diagnoses) && publicState.equals(other.publicState)
                && Objects.equals(strategy, other.strategy) && Objects.equals(switchTo, other.switchTo)
                && Objects.equals(switchReason, other.switchReason) && Objects.equals(rebuildReason, other.rebuildReason)
                && Objects.equals(giveUpReason, other.giveUpReason) && Objects.equals(waitReason, other.waitReason)
                && Objects.equals(explanationCode, other.explanationCode) && facts.equals(other.facts)
                && Objects.equals(explanationRung, other.explanationRung) && trafficAlive == other.trafficAlive;
    }

    @Override
    public final int hashCode() {
        // Combines fields with the usual multiply-by-31 step; null fields add 0, matching
        // Objects.equals in equals.
        int result = diagnoses.hashCode();
        result = result * 31 + publicState.hashCode();
        result = result * 31 + strategy.hashCode();
        result = result * 31 + (switchTo == null ? 0 : switchTo.hashCode());
        result = result * 31 + (switchReason == null ? 0 : switchReason.hashCode());
        result = result * 31 + (rebuildReason == null ? 0 : rebuildReason.hashCode());
        result = result * 31 + (giveUpReason == null ? 0 : giveUpReason.hashCode());
        result = result * 31 + (waitReason == null ? 0 : waitReason.hashCode());
        result = result * 31 + (explanationCode == null ? 0 : explanationCode.hashCode());
        result = result * 31 + facts.hashCode();
        result = result * 31 + (explanationRung == null ? 0 : explanationRung.hashCode());
        return result * 31 + Boolean.hashCode(trafficAlive);
    }

    @Override
    public final String toString() {
        return "CoreDecision(diagnoses=" + diagnoses + ", public=" + publicState + ", strategy=" + strategy
                + ", switchTo=" + switchTo + ", switchReason=" + switchReason + ", rebuildReason=" + rebuildReason
                + ", giveUpReason=" + giveUpReason + ", waitReason=" + waitReason + ", explanationCode="
                + explanationCode + ", facts=" + facts + ", explanationRung=" + explanationRung + ", trafficAlive="
                + trafficAlive + ")";
    }

    /**
     * Holds the static parser; it keeps no state between calls.
     */
    public static final class Companion {
        /** Parses a decision JSON object. */
        public static CoreDecision parse(JSONObject json) {
            // Each element is read with optString and kept as a string, empty entries included; a
            // missing array leaves the list empty.
            ArrayList<String> diags = new ArrayList<>();
            JSONArray diagArray = json.optJSONArray("diagnoses");
            if (diagArray != null) {
                int length = diagArray.length();
                for (int i = 0; i < length; i++) {
                    diags.add(diagArray.optString(i));
                }
            }
            // When "strategy" is absent or is neither a string nor an object, the decision is
            // "Hold" with every rung and reason null.
            String strategy = "Hold";
            Integer switchTo = null;
            String switchReason = null;
            String rebuildReason = null;
            String waitReason = null;
            String giveUpReason = null;
            // Strategy is either a plain name or an object keyed by the variant name.
            Object rawStrategy = json.opt("strategy");
            // A plain string such as "Wait" sets only the name; the matching reason stays null
            // because there is no inner object to read it from.
            if (rawStrategy instanceof String) {
                strategy = (String) rawStrategy;
            } else if (rawStrategy instanceof JSONObject) {
                JSONObject tagged = (JSONObject) rawStrategy;
                Iterator<String> keys = tagged.keys();
                // Only the first key the iterator yields is used as the variant name; an empty
                // object falls back to "Hold".
                String name = keys.hasNext() ? keys.next() : null;
                if (name == null) {
                    name = "Hold";
                }
                strategy = name;
                // A missing or non-object inner value gives an empty reason, which the checks
                // below treat as no reason.
                JSONObject inner = tagged.optJSONObject(name);
                String reason = inner != null ? inner.optString("reason") : "";
                // Example: {"SwitchTo":{"rung":2,"reason":"x"}} gives strategy "SwitchTo",
                // switchTo 2 and switchReason "x". Unknown names are kept as the strategy, with no
                // reason set.
                switch (name) {
                    case "SwitchTo":
                        if (inner != null) {
                            // A missing rung reads as -1, and negative rungs leave switchTo null;
                            // 0 is kept.
                            int rung = inner.optInt("rung", -1);
                            if (rung >= 0) {
                                switchTo = rung;
                            }
                        }
                        if (reason.length() > 0) {
                            switchReason = reason;
                        }
                        break;
                    case "Rebuild":
                        if (reason.length() > 0) {
                            rebuildReason = reason;
                        }
                        break;
                    case "Wait":
                        if (reason.length() > 0) {
                            waitReason = reason;
                        }
                        break;
                    case "GiveUp":
                        if (reason.length() > 0) {
                            giveUpReason = reason;
                        }
                        break;
                    default:
                        break;
                }
            }
            JSONObject explanation = json.optJSONObject("explanation");
            LinkedHashMap<String, Long> facts = new LinkedHashMap<>();
            if (explanation != null) {
                JSONArray factArray = explanation.optJSONArray("facts");
                if (factArray != null) {
                    int length = factArray.length();
                    for (int i = 0; i < length; i++) {
                        // Each fact is a [name, value] array. Non-array entries and empty names
                        // are skipped, and optLong gives 0 for a missing or non-numeric value.
                        // Example: [["a",120],["",5],"b"] gives {a=120}. A repeated name
                        // overwrites the value but keeps its first position.
                        JSONArray pair = factArray.optJSONArray(i);
                        if (pair == null) {
                            continue;
                        }
                        String key = pair.optString(0);
                        if (key.length() > 0) {
                            facts.put(key, pair.optLong(1));
                        }
                    }
                }
            }
            // A missing "public" key defaults to "Clean", which getVerdict maps to "ok".
            String publicState = json.optString("public", "Clean");
            String explanationCode = null;
            if (explanation != null) {
                // An empty or missing code becomes null, not an empty string.
                String code = explanation.optString("code");
                if (code.length() > 0) {
                    explanationCode = code;
                }
            }
            Integer explanationRung = null;
            if (explanation != null) {
                // -1 is the missing marker, so any negative rung becomes null while 0 is kept.
                int rung = explanation.optInt("rung", -1);
                if (rung >= 0) {
                    explanationRung = rung;
                }
            }
            // A missing flag reads as traffic not alive.
            boolean trafficAlive = json.optBoolean("traffic_alive", false);
            return new CoreDecision(diags, publicState, strategy, switchTo, switchReason, rebuildReason,
                    giveUpReason, waitReason, explanationCode, facts, explanationRung, trafficAlive);
        }
    }
}
