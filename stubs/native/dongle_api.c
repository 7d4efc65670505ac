/* Stand-in for libdongle_api.so, the USB screen-share dongle's host library: a dongle is "plugged" by creating a folder under the dongle dir. */
/*
 * The dongle dir is the Java system property "dongle.dir", else the environment variable DONGLE_DIR,
 * else /tmp/dongle_api. Each folder in it is one plugged dongle; its path is the device path the app
 * sees. A file "error" in the folder ("<code> <info>") makes the dongle report that error instead of
 * being prepared. The dongle's own files live under <folder>/files/<remote path>, its LED status in
 * <folder>/led and its read-write state in <folder>/mode.
 *
 * A firmware update runs the script "<folder>/update" of the assets: lines "send <asset> <remote path>"
 * copy an asset file onto the dongle; empty lines and lines starting with '#' are skipped.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_DONGLES 16
#define POLL_US 100000
/* time a plugged dongle takes to connect before it is prepared (or reports its error) */
#define CONNECT_US 500000

enum { ENTER_RW_MODE_ERROR, EXIT_RW_MODE_ERROR, UPDATE_FOLDER_NOT_FOUND, UPDATE_SCRIPT_NOT_FOUND,
       READ_UPDATE_SCRIPT_FAIL, EXEC_CMD_FAILED, SEND_FILE_FAILED, UNZIP_PACKAGE_FAILED };

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t g_thread;
static int g_running;
static jobject g_manager;
static jmethodID g_inserted, g_prepared, g_removed, g_error;
static char g_dir[1024];
static char g_known[MAX_DONGLES][1024];
static int g_known_count;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void read_dongle_dir(JNIEnv *env) {
    const char *dir = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "dongle.dir"));
    if (value != NULL) {
        dir = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(g_dir, sizeof g_dir, "%s", dir);
        (*env)->ReleaseStringUTFChars(env, value, dir);
        return;
    }
    dir = getenv("DONGLE_DIR");
    snprintf(g_dir, sizeof g_dir, "%s", dir != NULL ? dir : "/tmp/dongle_api");
}

static int known_index(const char *dev) {
    for (int i = 0; i < g_known_count; i++) {
        if (strcmp(g_known[i], dev) == 0) return i;
    }
    return -1;
}

static void notify(JNIEnv *env, jmethodID method, const char *dev) {
    jstring path = (*env)->NewStringUTF(env, dev);
    (*env)->CallVoidMethod(env, g_manager, method, path);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, path);
}

static void plugged(JNIEnv *env, const char *dev) {
    char path[1100];
    notify(env, g_inserted, dev);
    usleep(CONNECT_US);
    snprintf(path, sizeof path, "%s/error", dev);
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        notify(env, g_prepared, dev);
        return;
    }
    int code = 0;
    char info[256] = "";
    if (fscanf(f, "%d %255[^\n]", &code, info) < 1) code = 2;
    fclose(f);
    jstring jdev = (*env)->NewStringUTF(env, dev);
    jstring jinfo = (*env)->NewStringUTF(env, info);
    (*env)->CallVoidMethod(env, g_manager, g_error, jdev, code, jinfo);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, jdev);
    (*env)->DeleteLocalRef(env, jinfo);
}

/* One pass over the dongle dir: new folders are plugged, vanished ones removed. */
static void scan(JNIEnv *env) {
    char present[MAX_DONGLES][1024];
    int count = 0;
    DIR *d = opendir(g_dir);
    if (d != NULL) {
        struct dirent *e;
        while ((e = readdir(d)) != NULL && count < MAX_DONGLES) {
            struct stat st;
            if (e->d_name[0] == '.') continue;
            snprintf(present[count], sizeof present[count], "%s/%s", g_dir, e->d_name);
            if (stat(present[count], &st) == 0 && S_ISDIR(st.st_mode)) count++;
        }
        closedir(d);
    }
    for (int i = 0; i < g_known_count; i++) {
        int found = 0;
        for (int j = 0; j < count; j++) found |= strcmp(g_known[i], present[j]) == 0;
        if (!found) {
            char dev[1024];
            strcpy(dev, g_known[i]);
            memmove(g_known[i], g_known[i + 1], sizeof g_known[0] * (g_known_count - i - 1));
            g_known_count--;
            i--;
            notify(env, g_removed, dev);
        }
    }
    for (int j = 0; j < count; j++) {
        if (known_index(present[j]) < 0 && g_known_count < MAX_DONGLES) {
            strcpy(g_known[g_known_count++], present[j]);
            plugged(env, present[j]);
        }
    }
}

static void *watch(void *arg) {
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&g_lock);
        int running = g_running;
        pthread_mutex_unlock(&g_lock);
        if (!running) break;
        scan(env);
        usleep(POLL_US);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_renvivex_dongle_api_jni_DongleManager_startManage(JNIEnv *env, jobject self, jobject manager) {
    pthread_mutex_lock(&g_lock);
    if (g_running) {
        pthread_mutex_unlock(&g_lock);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, manager);
    g_manager = (*env)->NewGlobalRef(env, manager);
    g_inserted = (*env)->GetMethodID(env, cls, "notifyDongleInserted", "(Ljava/lang/String;)V");
    g_prepared = (*env)->GetMethodID(env, cls, "notifyDonglePrepared", "(Ljava/lang/String;)V");
    g_removed = (*env)->GetMethodID(env, cls, "notifyDongleRemoved", "(Ljava/lang/String;)V");
    g_error = (*env)->GetMethodID(env, cls, "notifyDongleErrorOccurred", "(Ljava/lang/String;ILjava/lang/String;)V");
    read_dongle_dir(env);
    g_known_count = 0;
    g_running = 1;
    pthread_create(&g_thread, NULL, watch, NULL);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_renvivex_dongle_api_jni_DongleManager_stopManage(JNIEnv *env, jobject self, jobject manager) {
    pthread_mutex_lock(&g_lock);
    if (!g_running) {
        pthread_mutex_unlock(&g_lock);
        return;
    }
    g_running = 0;
    pthread_t thread = g_thread;
    pthread_mutex_unlock(&g_lock);
    if (!pthread_equal(thread, pthread_self())) pthread_join(thread, NULL);
    else pthread_detach(thread);
    (*env)->DeleteGlobalRef(env, g_manager);
    g_manager = NULL;
}

/* <dev>/files/<remote> into out; the remote path is absolute ("/etc/BuildInfo"). */
static void device_path(JNIEnv *env, jstring dev, jstring remote, char *out, size_t size) {
    const char *d = (*env)->GetStringUTFChars(env, dev, NULL);
    const char *r = (*env)->GetStringUTFChars(env, remote, NULL);
    snprintf(out, size, "%s/files%s%s", d, r[0] == '/' ? "" : "/", r);
    (*env)->ReleaseStringUTFChars(env, dev, d);
    (*env)->ReleaseStringUTFChars(env, remote, r);
}

static int make_parents(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        int rc = mkdir(path, 0755);
        *p = '/';
        if (rc != 0 && errno != EEXIST) return -1;
    }
    return 0;
}

static int write_bytes(char *path, const void *data, size_t len) {
    if (make_parents(path) != 0) return -1;
    FILE *f = fopen(path, "wb");
    if (f == NULL) return -1;
    size_t n = fwrite(data, 1, len, f);
    return fclose(f) == 0 && n == len ? 0 : -1;
}

static int write_device_text(JNIEnv *env, jstring dev, const char *name, const char *text) {
    char path[1100];
    const char *d = (*env)->GetStringUTFChars(env, dev, NULL);
    snprintf(path, sizeof path, "%s/%s", d, name);
    (*env)->ReleaseStringUTFChars(env, dev, d);
    return write_bytes(path, text, strlen(text));
}

/* A missing file reads as no bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_renvivex_dongle_api_jni_Dongle_readFile(JNIEnv *env, jobject self, jstring remote, jstring dev) {
    char path[1200];
    char *data = NULL;
    long len = 0;
    device_path(env, dev, remote, path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        fseek(f, 0, SEEK_END);
        len = ftell(f);
        fseek(f, 0, SEEK_SET);
        data = malloc(len > 0 ? len : 1);
        len = (long) fread(data, 1, len, f);
        fclose(f);
    }
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (len > 0) (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *) data);
    free(data);
    return result;
}

JNIEXPORT jint JNICALL Java_com_renvivex_dongle_api_jni_Dongle_writeFile(JNIEnv *env, jobject self, jstring remote, jstring content, jstring dev) {
    char path[1200];
    device_path(env, dev, remote, path, sizeof path);
    const char *text = (*env)->GetStringUTFChars(env, content, NULL);
    int rc = write_bytes(path, text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, content, text);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_renvivex_dongle_api_jni_Dongle_deleteFile(JNIEnv *env, jobject self, jstring remote, jstring dev) {
    char path[1200];
    device_path(env, dev, remote, path, sizeof path);
    return unlink(path) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_renvivex_dongle_api_jni_Dongle_setLedStatus(JNIEnv *env, jobject self, jint status, jstring dev) {
    char text[16];
    snprintf(text, sizeof text, "%d\n", status);
    return write_device_text(env, dev, "led", text);
}

/* Reads a whole asset through AssetManager.open; NULL when it cannot be opened. */
static char *read_asset(JNIEnv *env, jobject assets, const char *name, int *out_len) {
    jclass am = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject in = (*env)->CallObjectMethod(env, assets, open, jname);
    (*env)->DeleteLocalRef(env, jname);
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass is = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, is, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, is, "close", "()V");
    jbyteArray buf = (*env)->NewByteArray(env, 8192);
    char *data = malloc(1);
    int len = 0, n;
    while ((n = (*env)->CallIntMethod(env, in, read, buf)) > 0) {
        data = realloc(data, len + n + 1);
        (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) data + len);
        len += n;
    }
    int failed = (*env)->ExceptionCheck(env);
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    if (failed) {
        free(data);
        return NULL;
    }
    data[len] = 0;
    *out_len = len;
    return data;
}

static int asset_folder_exists(JNIEnv *env, jobject assets, const char *folder) {
    jclass am = (*env)->GetObjectClass(env, assets);
    jmethodID list = (*env)->GetMethodID(env, am, "list", "(Ljava/lang/String;)[Ljava/lang/String;");
    jstring jfolder = (*env)->NewStringUTF(env, folder);
    jobjectArray names = (jobjectArray) (*env)->CallObjectMethod(env, assets, list, jfolder);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return names != NULL && (*env)->GetArrayLength(env, names) > 0;
}

static void call_listener(JNIEnv *env, jobject listener, const char *name, const char *sig, int arg) {
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (sig[1] == ')') (*env)->CallVoidMethod(env, listener, m);
    else (*env)->CallVoidMethod(env, listener, m, arg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
}

static void progress(JNIEnv *env, jobject listener, int done, int total) {
    call_listener(env, listener, "OnProgressChanged", "(I)V", done * 100 / total);
}

static int fail(JNIEnv *env, jobject listener, int code) {
    call_listener(env, listener, "OnErrorOccurred", "(I)V", code);
    return code;
}

JNIEXPORT void JNICALL Java_com_renvivex_dongle_api_jni_Dongle_updateFirmware(JNIEnv *env, jobject self, jobject assets, jstring jfolder, jobject listener, jstring dev) {
    char script_name[1100], *line, *save = NULL;
    const char *folder = (*env)->GetStringUTFChars(env, jfolder, NULL);
    char folder_copy[1024];
    snprintf(folder_copy, sizeof folder_copy, "%s", folder);
    (*env)->ReleaseStringUTFChars(env, jfolder, folder);

    if (!asset_folder_exists(env, assets, folder_copy)) {
        fail(env, listener, UPDATE_FOLDER_NOT_FOUND);
        return;
    }
    int script_len = 0;
    snprintf(script_name, sizeof script_name, "%s/update", folder_copy);
    char *script = read_asset(env, assets, script_name, &script_len);
    if (script == NULL) {
        fail(env, listener, UPDATE_SCRIPT_NOT_FOUND);
        return;
    }
    /* steps: enter rw mode, each command, leave rw mode */
    int total = 2;
    for (int i = 0; i < script_len; i++) total += script[i] == '\n';
    if (script_len > 0 && script[script_len - 1] != '\n') total++;
    int done = 0;
    if (write_device_text(env, dev, "mode", "rw\n") != 0) {
        free(script);
        fail(env, listener, ENTER_RW_MODE_ERROR);
        return;
    }
    progress(env, listener, ++done, total);
    for (line = strtok_r(script, "\r\n", &save); line != NULL; line = strtok_r(NULL, "\r\n", &save)) {
        char cmd[32], src[512], dst[512];
        if (line[0] == '#' || line[strspn(line, " \t")] == 0) {
            progress(env, listener, ++done, total);
            continue;
        }
        if (sscanf(line, "%31s %511s %511s", cmd, src, dst) != 3 || strcmp(cmd, "send") != 0) {
            free(script);
            fail(env, listener, EXEC_CMD_FAILED);
            return;
        }
        char asset[1100], path[1200];
        int len = 0;
        snprintf(asset, sizeof asset, "%s/%s", folder_copy, src);
        char *data = read_asset(env, assets, asset, &len);
        jstring jdst = (*env)->NewStringUTF(env, dst);
        device_path(env, dev, jdst, path, sizeof path);
        (*env)->DeleteLocalRef(env, jdst);
        if (data == NULL || write_bytes(path, data, len) != 0) {
            free(data);
            free(script);
            fail(env, listener, SEND_FILE_FAILED);
            return;
        }
        free(data);
        progress(env, listener, ++done, total);
    }
    free(script);
    if (write_device_text(env, dev, "mode", "ro\n") != 0) {
        fail(env, listener, EXIT_RW_MODE_ERROR);
        return;
    }
    call_listener(env, listener, "OnProgressChanged", "(I)V", 100);
    call_listener(env, listener, "OnUpdateCompleted", "()V", 0);
}
