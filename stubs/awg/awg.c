/* Stand-in for the awg tunnel engine behind com.zalratec.meridian.Core (see README): keeps settings and counters, moves no packets. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_TUNNELS 64

struct tunnel {
    int used;
    int handle;
    int fd;
    char *settings;
    long long handshake;
    long long bumps;
};

static struct tunnel tunnels[MAX_TUNNELS];
static int next_handle = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Caller holds the lock. */
static struct tunnel *find(int handle) {
    if (handle < 0) return NULL;
    for (int i = 0; i < MAX_TUNNELS; i++)
        if (tunnels[i].used && tunnels[i].handle == handle) return &tunnels[i];
    return NULL;
}

/* A malloc'd copy of a Java string, or NULL. */
static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) return NULL;
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

JNIEXPORT jint JNICALL Java_com_zalratec_meridian_Core_turnOn(JNIEnv *env, jobject self, jstring settings, jint fd) {
    if (settings == NULL || fd < 0) return -1;
    char *text = copy_string(env, settings);
    if (text == NULL) return -2;
    if (text[0] == '\0') { free(text); return -1; }
    pthread_mutex_lock(&lock);
    struct tunnel *t = NULL;
    for (int i = 0; i < MAX_TUNNELS && t == NULL; i++)
        if (!tunnels[i].used) t = &tunnels[i];
    if (t == NULL) {
        pthread_mutex_unlock(&lock);
        free(text);
        return -3;
    }
    memset(t, 0, sizeof *t);
    t->used = 1;
    t->handle = next_handle++;
    t->fd = fd;
    t->settings = text;
    t->handshake = (long long) time(NULL);
    int handle = t->handle;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_zalratec_meridian_Core_turnOff(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t != NULL) {
        if (t->fd >= 0) close(t->fd);
        free(t->settings);
        memset(t, 0, sizeof *t);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zalratec_meridian_Core_socketV4(JNIEnv *env, jobject self, jint handle) {
    return -1; /* the stand-in opens no sockets of its own */
}

JNIEXPORT jint JNICALL Java_com_zalratec_meridian_Core_socketV6(JNIEnv *env, jobject self, jint handle) {
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_zalratec_meridian_Core_getConfig(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t == NULL) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    size_t len = strlen(t->settings);
    size_t size = len + 256;
    char *out = malloc(size);
    if (out == NULL) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    const char *sep = (len > 0 && t->settings[len - 1] != '\n') ? "\n" : "";
    snprintf(out, size, "%s%slast_handshake_time_sec=%lld\nbumps=%lld\n",
             t->settings, sep, t->handshake, t->bumps);
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_zalratec_meridian_Core_bump(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t != NULL) {
        t->bumps++;
        t->handshake = (long long) time(NULL);
    }
    pthread_mutex_unlock(&lock);
}
