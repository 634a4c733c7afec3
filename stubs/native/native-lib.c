/*
 * Stand-in for native-lib, the native tunnel and packet forwarder of the VPN library. It keeps
 * the JNI surface that NewTrendVpnService and Util call, and forwards no packets: the tunnel's
 * file descriptor is only recorded between start and stop.
 */
#include <jni.h>

/* The MTU the tunnel is built with. */
#define TUNNEL_MTU 10000

static int running_tun = -1;

JNIEXPORT void JNICALL
Java_dns_hosts_localvpn_core_NewTrendVpnService_jni_1init(JNIEnv *env, jobject instance, jint sdk) {
    running_tun = -1;
}

JNIEXPORT void JNICALL
Java_dns_hosts_localvpn_core_NewTrendVpnService_jni_1start(JNIEnv *env, jobject instance, jint tun,
                                                          jboolean fwd53, jint rcode, jint loglevel) {
    running_tun = tun;
}

JNIEXPORT jint JNICALL
Java_dns_hosts_localvpn_core_NewTrendVpnService_jni_1get_1mtu(JNIEnv *env, jobject instance) {
    return TUNNEL_MTU;
}

JNIEXPORT void JNICALL
Java_dns_hosts_localvpn_core_NewTrendVpnService_jni_1stop(JNIEnv *env, jobject instance, jint tun,
                                                         jboolean clr) {
    if (running_tun == tun) {
        running_tun = -1;
    }
}

JNIEXPORT void JNICALL
Java_dns_hosts_localvpn_core_NewTrendVpnService_jni_1done(JNIEnv *env, jobject instance) {
    running_tun = -1;
}

/* A system property: this host has none, so every name is unset. */
JNIEXPORT jstring JNICALL
Java_dns_hosts_localvpn_util_Util_jni_1getprop(JNIEnv *env, jobject instance, jstring name) {
    return NULL;
}
