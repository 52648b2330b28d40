/*
 * Stand-in for libquavitor_core.so (the native decision core behind com.quavitor.vpn.QuavitorCore),
 * built with gcc by pom.xml. Same JNI surface: nativeNew, nativeFree, nativeStep, nativeSnapshot.
 * It decides in the plainest way from what it is fed, in the JSON that CoreDecision.Companion.parse
 * reads: it counts each rung's consecutive failed RungProbe verdicts (an Ok resets the count); when
 * the probed (current) rung reaches two, it answers SwitchTo the next rung without failures (of the
 * probe's rung_count, wrapping), public "Degraded", or GiveUp with public "Dead" when every rung has
 * failed; otherwise Hold with public "Clean". traffic_alive is whether the step had a UserTraffic
 * observation. The snapshot reports what the core was fed: the number of steps and the rung numbers
 * ("rung": N) seen in the observations with each one's failure count, e.g.
 * {"steps":3,"rungs":[{"rung":0,"failures":2},{"rung":1,"failures":0}]}.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RUNGS 64

struct core {
    long steps;
    unsigned char seen[MAX_RUNGS];
    int failures[MAX_RUNGS];
    int current;
    int rung_count;
};

static void note_rungs(struct core *c, const char *json)
{
    const char *p = json;
    while ((p = strstr(p, "\"rung\"")) != NULL) {
        p += 6;
        while (*p == ' ' || *p == ':')
            p++;
        if (*p >= '0' && *p <= '9') {
            long n = strtol(p, NULL, 10);
            if (n < MAX_RUNGS)
                c->seen[n] = 1;
        }
    }
}

/* The number after key (e.g. "\"rung\":") before end, or -1. */
static long number_before(const char *p, const char *end, const char *key)
{
    const char *k = strstr(p, key);
    return k != NULL && k < end ? strtol(k + strlen(key), NULL, 10) : -1;
}

/* Each {"RungProbe":{"rung":N,"rung_count":M,"verdict":"V",...}}: the rung probed is the current one. */
static void note_probes(struct core *c, const char *json)
{
    const char *p = json;
    const char *end;
    while ((p = strstr(p, "{\"RungProbe\":{")) != NULL && (end = strchr(p, '}')) != NULL) {
        const char *ok = strstr(p, "\"verdict\":\"Ok\"");
        long rung = number_before(p, end, "\"rung\":");
        long count = number_before(p, end, "\"rung_count\":");
        p = end;
        if (rung < 0 || rung >= MAX_RUNGS)
            continue;
        c->current = (int) rung;
        if (count > 0)
            c->rung_count = count < MAX_RUNGS ? (int) count : MAX_RUNGS;
        c->failures[rung] = ok != NULL && ok < end ? 0 : c->failures[rung] + 1;
    }
}

JNIEXPORT jlong JNICALL
Java_com_quavitor_vpn_QuavitorCore_nativeNew(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return (jlong) (intptr_t) calloc(1, sizeof(struct core));
}

JNIEXPORT void JNICALL
Java_com_quavitor_vpn_QuavitorCore_nativeFree(JNIEnv *env, jclass cls, jlong handle)
{
    (void) env; (void) cls;
    free((struct core *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL
Java_com_quavitor_vpn_QuavitorCore_nativeStep(JNIEnv *env, jclass cls, jlong handle, jstring input)
{
    struct core *c = (struct core *) (intptr_t) handle;
    char out[160];
    const char *alive;
    (void) cls;
    const char *json = (*env)->GetStringUTFChars(env, input, NULL);
    if (json == NULL)
        return NULL;
    c->steps++;
    note_rungs(c, json);
    note_probes(c, json);
    alive = strstr(json, "{\"UserTraffic\":") != NULL ? "true" : "false";
    (*env)->ReleaseStringUTFChars(env, input, json);
    snprintf(out, sizeof out, "{\"strategy\":\"Hold\",\"public\":\"Clean\",\"traffic_alive\":%s}", alive);
    if (c->failures[c->current] >= 2) {
        int n = c->rung_count > c->current ? c->rung_count : c->current + 1;
        int next = -1;
        for (int i = 1; i < n && next < 0; i++) {
            if (c->failures[(c->current + i) % n] == 0)
                next = (c->current + i) % n;
        }
        if (next >= 0)
            snprintf(out, sizeof out, "{\"strategy\":{\"SwitchTo\":{\"rung\":%d,\"reason\":\"ProbeFailed\"}},"
                    "\"public\":\"Degraded\",\"traffic_alive\":%s}", next, alive);
        else
            snprintf(out, sizeof out, "{\"strategy\":{\"GiveUp\":{\"reason\":\"AllRungsFailed\"}},"
                    "\"public\":\"Dead\",\"traffic_alive\":%s}", alive);
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_quavitor_vpn_QuavitorCore_nativeSnapshot(JNIEnv *env, jclass cls, jlong handle, jlong at_ms)
{
    struct core *c = (struct core *) (intptr_t) handle;
    char out[64 + MAX_RUNGS * 32];
    int len;
    int first = 1;
    (void) cls;
    len = snprintf(out, sizeof out, "{\"at_ms\":%lld,\"steps\":%ld,\"rungs\":[", (long long) at_ms, c->steps);
    for (int i = 0; i < MAX_RUNGS; i++) {
        if (!c->seen[i])
            continue;
        len += snprintf(out + len, sizeof out - len, "%s{\"rung\":%d,\"failures\":%d}", first ? "" : ",", i,
                c->failures[i]);
        first = 0;
    }
    snprintf(out + len, sizeof out - len, "]}");
    return (*env)->NewStringUTF(env, out);
}
