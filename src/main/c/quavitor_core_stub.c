/*
 * Stand-in for libquavitor_core.so (the native decision core behind com.quavitor.vpn.QuavitorCore),
 * built with gcc by pom.xml. Same JNI surface: nativeNew, nativeFree, nativeStep, nativeSnapshot.
 * It decides nothing: every step is answered with a Hold decision in the JSON that
 * CoreDecision.Companion.parse reads, and the snapshot reports what the core was fed: the number
 * of steps and the rung numbers ("rung": N) seen in the observations, e.g.
 * {"steps":3,"rungs":[{"rung":0},{"rung":1}]}.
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
    (void) cls;
    const char *json = (*env)->GetStringUTFChars(env, input, NULL);
    if (json == NULL)
        return NULL;
    c->steps++;
    note_rungs(c, json);
    (*env)->ReleaseStringUTFChars(env, input, json);
    return (*env)->NewStringUTF(env, "{\"strategy\":\"Hold\",\"public\":\"Clean\"}");
}

JNIEXPORT jstring JNICALL
Java_com_quavitor_vpn_QuavitorCore_nativeSnapshot(JNIEnv *env, jclass cls, jlong handle, jlong at_ms)
{
    struct core *c = (struct core *) (intptr_t) handle;
    char out[64 + MAX_RUNGS * 16];
    int len;
    int first = 1;
    (void) cls;
    len = snprintf(out, sizeof out, "{\"at_ms\":%lld,\"steps\":%ld,\"rungs\":[", (long long) at_ms, c->steps);
    for (int i = 0; i < MAX_RUNGS; i++) {
        if (!c->seen[i])
            continue;
        len += snprintf(out + len, sizeof out - len, "%s{\"rung\":%d}", first ? "" : ",", i);
        first = 0;
    }
    snprintf(out + len, sizeof out - len, "]}");
    return (*env)->NewStringUTF(env, out);
}
