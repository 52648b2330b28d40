/*
 * Stand-in for libhev-socks5-tunnel.so (tun2socks), built with gcc by pom.xml.
 * Same JNI surface as the real library for com.quavitor.vpn.Tun2Socks: TProxyStartService(configPath,
 * fd) starts a thread that reads packets from the TUN descriptor and counts them (nothing is
 * forwarded), TProxyStopService() stops it, TProxyGetStats() returns
 * {tx_packets, tx_bytes, rx_packets, rx_bytes}.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static volatile int running;
static int tun_fd = -1;
static jlong stats[4];

static void *read_tun(void *arg)
{
    char buf[65536];
    (void) arg;
    while (running) {
        struct pollfd p = { tun_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) <= 0)
            continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0)
            break;
        pthread_mutex_lock(&lock);
        stats[0]++;
        stats[1] += n;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_quavitor_vpn_Tun2Socks_TProxyStartService(JNIEnv *env, jclass cls, jstring config, jint fd)
{
    (void) env; (void) cls; (void) config;
    if (running)
        return;
    tun_fd = fd;
    running = 1;
    pthread_create(&worker, NULL, read_tun, NULL);
}

JNIEXPORT void JNICALL
Java_com_quavitor_vpn_Tun2Socks_TProxyStopService(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    if (!running)
        return;
    running = 0;
    pthread_join(worker, NULL);
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL
Java_com_quavitor_vpn_Tun2Socks_TProxyGetStats(JNIEnv *env, jclass cls)
{
    (void) cls;
    jlongArray out = (*env)->NewLongArray(env, 4);
    pthread_mutex_lock(&lock);
    (*env)->SetLongArrayRegion(env, out, 0, 4, stats);
    pthread_mutex_unlock(&lock);
    return out;
}
