/* Stand-in for the native "pin" library of PINManager: turns the receiver's IPv4 address and command port into a PIN and back. */
/*
 * The address is packed as WifiInfo.getIpAddress() packs it (first octet in the low byte).
 * Decimal PIN: 10 digits of (octet3 << 24 | octet4 << 16 | port); the first two octets are
 *   taken from the reader's own address (the sender is on the same /16 network).
 * Hex PIN: 10 upper-case hex digits of (octet2 << 32 | octet3 << 24 | octet4 << 16 | port); only
 *   the first octet comes from the reader's address.
 * parsePIN / parseHexPIN(pin, localIp) return {"ip": packed address, "port": port}, or null for a
 * code that is not one of these.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define PIN_LENGTH 10

static uint64_t pin_value(uint32_t ip, int octets, uint32_t port) {
    uint64_t value = 0;
    int i;
    for (i = 4 - octets; i < 4; i++) {
        value = (value << 8) | ((ip >> (8 * i)) & 0xff);
    }
    return (value << 16) | (port & 0xffff);
}

static jstring make_pin(JNIEnv *env, jint ip, jint port, int octets, const char *format) {
    char pin[32];
    snprintf(pin, sizeof(pin), format, (unsigned long long) pin_value((uint32_t) ip, octets, (uint32_t) port));
    return (*env)->NewStringUTF(env, pin);
}

static void put(JNIEnv *env, jobject map, jmethodID put_method, const char *key, uint32_t number) {
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jobject boxed = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), (jint) number);
    jstring name = (*env)->NewStringUTF(env, key);
    (*env)->CallObjectMethod(env, map, put_method, name, boxed);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, boxed);
    (*env)->DeleteLocalRef(env, integer);
}

static jobject read_pin(JNIEnv *env, jstring pin, jint local_ip, int octets, int base) {
    if (pin == NULL) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, pin, NULL);
    uint64_t value = 0;
    int ok = strlen(text) == PIN_LENGTH;
    const char *p;
    for (p = text; ok && *p; p++) {
        int digit = -1;
        if (*p >= '0' && *p <= '9') {
            digit = *p - '0';
        } else if (base == 16 && *p >= 'A' && *p <= 'F') {
            digit = *p - 'A' + 10;
        } else if (base == 16 && *p >= 'a' && *p <= 'f') {
            digit = *p - 'a' + 10;
        }
        ok = digit >= 0;
        value = value * base + (uint64_t) digit;
    }
    (*env)->ReleaseStringUTFChars(env, pin, text);
    if (!ok || (value >> (16 + 8 * octets)) != 0) {
        return NULL;
    }
    uint32_t ip = (uint32_t) local_ip;
    int i;
    for (i = 3; i >= 4 - octets; i--) {
        ip = (ip & ~(0xffu << (8 * i))) | ((uint32_t) ((value >> (16 + 8 * (3 - i))) & 0xff) << (8 * i));
    }
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    jmethodID put_method = (*env)->GetMethodID(env, map_class, "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    put(env, map, put_method, "ip", ip);
    put(env, map, put_method, "port", (uint32_t) (value & 0xffff));
    return map;
}

JNIEXPORT jstring JNICALL
Java_com_renvivex_pinlib_PINManager_generatePIN(JNIEnv *env, jclass clazz, jint ip, jint port) {
    (void) clazz;
    return make_pin(env, ip, port, 2, "%010llu");
}

JNIEXPORT jstring JNICALL
Java_com_renvivex_pinlib_PINManager_generateHexPIN(JNIEnv *env, jclass clazz, jint ip, jint port) {
    (void) clazz;
    return make_pin(env, ip, port, 3, "%010llX");
}

JNIEXPORT jobject JNICALL
Java_com_renvivex_pinlib_PINManager_parsePIN(JNIEnv *env, jclass clazz, jstring pin, jint local_ip) {
    (void) clazz;
    return read_pin(env, pin, local_ip, 2, 10);
}

JNIEXPORT jobject JNICALL
Java_com_renvivex_pinlib_PINManager_parseHexPIN(JNIEnv *env, jclass clazz, jstring pin, jint local_ip) {
    (void) clazz;
    return read_pin(env, pin, local_ip, 3, 16);
}
