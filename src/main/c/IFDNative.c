/*
 * libIFDNative: the JNI bridge of IFDCardTerminalNative to a PC/SC IFD
 * handler library (the ifdhandler.h API). nativeInit loads a handler and
 * returns its index in a table; the other natives call that handler, with
 * Lun = reader << 16 | slot, one call at a time.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <jni.h>
#include <ifdhandler.h>
#include <debuglog.h>

#define MAX_HANDLERS 16
#define MAX_ATR_SIZE 33

typedef struct {
    RESPONSECODE (*createChannelByName)(DWORD, LPSTR);
    RESPONSECODE (*closeChannel)(DWORD);
    RESPONSECODE (*getCapabilities)(DWORD, DWORD, PDWORD, PUCHAR);
    RESPONSECODE (*powerICC)(DWORD, DWORD, PUCHAR, PDWORD);
    RESPONSECODE (*transmitToICC)(DWORD, SCARD_IO_HEADER, PUCHAR, DWORD, PUCHAR, PDWORD,
                                  PSCARD_IO_HEADER);
    RESPONSECODE (*iccPresence)(DWORD);
    DWORD protocol;             /* T=0 or T=1, from the last ATR */
    pthread_mutex_t lock;       /* one call at a time, as pcscd makes them */
} Handler;

static Handler handlers[MAX_HANDLERS];
static int handlerCount = 0;

/* An IFD handler logs through its host's log_msg, as pcscd provides it. */
void log_msg(const int priority, const char *fmt, ...)
{
    va_list args;
    if (priority < PCSC_LOG_CRITICAL)
        return;
    va_start(args, fmt);
    vfprintf(stderr, fmt, args);
    va_end(args);
    fputc('\n', stderr);
}

static DWORD lun(jint reader, jint slot)
{
    return ((DWORD) reader << 16) | (DWORD) slot;
}

static Handler *handler(jint lib)
{
    return (lib >= 0 && lib < handlerCount) ? &handlers[lib] : NULL;
}

/* Calls the handler h holding its lock; rv gets the result. */
#define LOCKED(h, call) \
    (pthread_mutex_lock(&(h)->lock), rv = (call), pthread_mutex_unlock(&(h)->lock), rv)

/* T0's high bit announces TD1 after TA1..TC1; its low nibble is the protocol. Else T=0. */
static DWORD atrProtocol(const UCHAR *atr, DWORD length)
{
    DWORD td1 = 2;
    int bit;

    if (length < 2 || !(atr[1] & 0x80))
        return 0;
    for (bit = 0x10; bit <= 0x40; bit <<= 1)
        if (atr[1] & bit)
            td1++;
    return td1 < length ? (atr[td1] & 0x0F) : 0;
}

static jbyteArray toBytes(JNIEnv *env, const UCHAR *data, DWORD length)
{
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    if (array != NULL)
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

JNIEXPORT jint JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeInit(
    JNIEnv *env, jobject self, jstring libName)
{
    Dl_info info;
    const char *name;
    void *lib;
    Handler *h;

    if (handlerCount == MAX_HANDLERS)
        return -1;
    /* Loaded by the JVM with local symbols: make log_msg visible to the handler. */
    if (dladdr((void *) log_msg, &info) && info.dli_fname != NULL)
        dlopen(info.dli_fname, RTLD_NOW | RTLD_GLOBAL | RTLD_NOLOAD);
    name = (*env)->GetStringUTFChars(env, libName, NULL);
    if (name == NULL)
        return -1;
    lib = dlopen(name, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, libName, name);
    if (lib == NULL) {
        fprintf(stderr, "IFDNative: %s\n", dlerror());
        return -1;
    }
    h = &handlers[handlerCount];
    h->createChannelByName = dlsym(lib, "IFDHCreateChannelByName");
    h->closeChannel = dlsym(lib, "IFDHCloseChannel");
    h->getCapabilities = dlsym(lib, "IFDHGetCapabilities");
    h->powerICC = dlsym(lib, "IFDHPowerICC");
    h->transmitToICC = dlsym(lib, "IFDHTransmitToICC");
    h->iccPresence = dlsym(lib, "IFDHICCPresence");
    h->protocol = 0;
    pthread_mutex_init(&h->lock, NULL);
    if (!h->createChannelByName || !h->closeChannel || !h->getCapabilities ||
        !h->powerICC || !h->transmitToICC || !h->iccPresence)
        return -1;
    return handlerCount++;
}

JNIEXPORT jint JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_getNumSupportedReaders(
    JNIEnv *env, jobject self, jint lib)
{
    Handler *h = handler(lib);
    UCHAR value[4] = { 0 };
    DWORD length = sizeof(value);
    RESPONSECODE rv;

    if (h == NULL ||
        LOCKED(h, h->getCapabilities(0, TAG_IFD_SIMULTANEOUS_ACCESS, &length, value)) != IFD_SUCCESS)
        return -1;
    return value[0];
}

JNIEXPORT jboolean JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeIFDHCreateChannel(
    JNIEnv *env, jobject self, jint lib, jint reader, jstring address)
{
    Handler *h = handler(lib);
    const char *device;
    RESPONSECODE rv;

    if (h == NULL || address == NULL)
        return JNI_FALSE;
    device = (*env)->GetStringUTFChars(env, address, NULL);
    if (device == NULL)
        return JNI_FALSE;
    (void) LOCKED(h, h->createChannelByName(lun(reader, 0), (LPSTR) device));
    (*env)->ReleaseStringUTFChars(env, address, device);
    return rv == IFD_SUCCESS;
}

JNIEXPORT jboolean JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeIFDHCloseChannel(
    JNIEnv *env, jobject self, jint lib, jint reader)
{
    Handler *h = handler(lib);
    RESPONSECODE rv;

    return h != NULL && LOCKED(h, h->closeChannel(lun(reader, 0))) == IFD_SUCCESS;
}

/* The reader's capabilities; "slots" holds the decimal slot count. */
JNIEXPORT jobject JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeIFDHGetCapabilities(
    JNIEnv *env, jobject self, jint lib, jint reader)
{
    Handler *h = handler(lib);
    UCHAR value[4] = { 0 };
    DWORD length = sizeof(value);
    RESPONSECODE rv;
    char slots[12];
    jclass cls;
    jobject props;
    jmethodID set;

    if (h == NULL ||
        LOCKED(h, h->getCapabilities(lun(reader, 0), TAG_IFD_SLOTS_NUMBER, &length, value)) != IFD_SUCCESS)
        return NULL;
    cls = (*env)->FindClass(env, "java/util/Properties");
    if (cls == NULL)
        return NULL;
    props = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    set = (*env)->GetMethodID(env, cls, "setProperty",
                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
    if (props == NULL || set == NULL)
        return NULL;
    snprintf(slots, sizeof(slots), "%u", value[0]);
    (*env)->CallObjectMethod(env, props, set, (*env)->NewStringUTF(env, "slots"),
                             (*env)->NewStringUTF(env, slots));
    return props;
}

/* The ATR after power-up or reset, or null on failure. */
JNIEXPORT jbyteArray JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeIFDHPowerICC(
    JNIEnv *env, jobject self, jint lib, jint reader, jint slot, jint action)
{
    static const DWORD actions[] = { IFD_POWER_UP, IFD_POWER_DOWN, IFD_RESET };
    Handler *h = handler(lib);
    UCHAR atr[MAX_ATR_SIZE];
    DWORD length = sizeof(atr);
    RESPONSECODE rv;

    if (h == NULL || action < 0 || action > 2 ||
        LOCKED(h, h->powerICC(lun(reader, slot), actions[action], atr, &length)) != IFD_SUCCESS)
        return NULL;
    h->protocol = atrProtocol(atr, length);
    return toBytes(env, atr, length);
}

JNIEXPORT jboolean JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeIFDHICCPresence(
    JNIEnv *env, jobject self, jint lib, jint reader, jint slot)
{
    Handler *h = handler(lib);
    RESPONSECODE rv;

    return h != NULL && LOCKED(h, h->iccPresence(lun(reader, slot))) == IFD_ICC_PRESENT;
}

/* The card's answer, data then SW1 SW2, or null on failure. */
JNIEXPORT jbyteArray JNICALL
Java_com_sun_opencard_terminal_IFDCardTerminal_IFDCardTerminalNative_nativeIFDHTransmitICC(
    JNIEnv *env, jobject self, jint lib, jint reader, jint slot, jbyteArray cmd)
{
    Handler *h = handler(lib);
    SCARD_IO_HEADER send, recv;
    UCHAR rx[MAX_BUFFER_SIZE_EXTENDED];
    DWORD rxLength = sizeof(rx);
    jsize txLength;
    jbyte *tx;
    RESPONSECODE rv;

    if (h == NULL || cmd == NULL)
        return NULL;
    txLength = (*env)->GetArrayLength(env, cmd);
    tx = (*env)->GetByteArrayElements(env, cmd, NULL);
    if (tx == NULL)
        return NULL;
    send.Protocol = h->protocol;
    send.Length = sizeof(send);
    recv = send;
    (void) LOCKED(h, h->transmitToICC(lun(reader, slot), send, (PUCHAR) tx, (DWORD) txLength, rx,
                               &rxLength, &recv));
    (*env)->ReleaseByteArrayElements(env, cmd, tx, JNI_ABORT);
    return rv == IFD_SUCCESS ? toBytes(env, rx, rxLength) : NULL;
}
