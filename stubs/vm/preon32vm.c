/*
 * VM stand-in: the natives of com.melrarex.vm.Time, com.melrarex.vm.VM and
 * com.melrarex.misc.CRC16 that the board's own Java VM implements, written here
 * through JNI so that the device library runs on a desktop JDK.
 * Load it with System.loadLibrary("preon32vm") (java.library.path = target/native)
 * before these classes are used.
 */
#include <jni.h>
#include <stdint.h>
#include <time.h>
#include <sys/time.h>

static int64_t time_offset_ms; /* setCurrentTimeMillis moves the wall clock */

static int64_t clock_ns(clockid_t id)
{
    struct timespec ts;
    clock_gettime(id, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static int64_t wall_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* ---- com.melrarex.vm.Time ---- */

JNIEXPORT jlong JNICALL Java_com_melrarex_vm_Time_currentTimeMillis(JNIEnv *env, jclass c)
{
    return wall_ms() + time_offset_ms;
}

JNIEXPORT void JNICALL Java_com_melrarex_vm_Time_setCurrentTimeMillis(JNIEnv *env, jclass c, jlong t)
{
    time_offset_ms = t - wall_ms();
}

JNIEXPORT jlong JNICALL Java_com_melrarex_vm_Time_millis(JNIEnv *env, jclass c)
{
    return clock_ns(CLOCK_MONOTONIC) / 1000000;
}

JNIEXPORT jlong JNICALL Java_com_melrarex_vm_Time_micros(JNIEnv *env, jclass c)
{
    return clock_ns(CLOCK_MONOTONIC) / 1000;
}

JNIEXPORT jlong JNICALL Java_com_melrarex_vm_Time_nanos(JNIEnv *env, jclass c)
{
    return clock_ns(CLOCK_MONOTONIC);
}

/* ---- com.melrarex.vm.VM ---- */

JNIEXPORT void JNICALL Java_com_melrarex_vm_VM_delayUs(JNIEnv *env, jclass c, jint us)
{
    int64_t end = clock_ns(CLOCK_MONOTONIC) + (int64_t) us * 1000;
    while (clock_ns(CLOCK_MONOTONIC) < end)
        ;
}

/* callers pass array, offset, length: true when the range lies within the array */
JNIEXPORT jboolean JNICALL Java_com_melrarex_vm_VM_checkArrayParams(JNIEnv *env, jclass c,
        jobject array, jint off, jint len)
{
    if (array == NULL || off < 0 || len < 0)
        return JNI_FALSE;
    return (jlong) off + len <= (*env)->GetArrayLength(env, (jarray) array) ? JNI_TRUE : JNI_FALSE;
}

static jobject new_array(JNIEnv *env, jobject type, jint size)
{
    jclass arrays = (*env)->FindClass(env, "java/lang/reflect/Array");
    jmethodID m = (*env)->GetStaticMethodID(env, arrays, "newInstance",
            "(Ljava/lang/Class;I)Ljava/lang/Object;");
    return (*env)->CallStaticObjectMethod(env, arrays, m, type, size);
}

JNIEXPORT jobject JNICALL Java_com_melrarex_vm_VM_newArray(JNIEnv *env, jclass c, jobject model, jint size)
{
    jclass cls = (*env)->GetObjectClass(env, model);
    jclass clsClass = (*env)->GetObjectClass(env, cls);
    jmethodID m = (*env)->GetMethodID(env, clsClass, "getComponentType", "()Ljava/lang/Class;");
    return new_array(env, (*env)->CallObjectMethod(env, cls, m), size);
}

JNIEXPORT jobject JNICALL Java_com_melrarex_vm_VM_newArrayOfType(JNIEnv *env, jclass c, jobject type, jint size)
{
    return new_array(env, type, size);
}

JNIEXPORT jint JNICALL Java_com_melrarex_vm_VM_arrayLength(JNIEnv *env, jclass c, jobject array)
{
    return (*env)->GetArrayLength(env, (jarray) array);
}

JNIEXPORT void JNICALL Java_com_melrarex_vm_VM_setThreadingFlag(JNIEnv *env, jclass c, jint flag, jboolean b)
{
    /* a desktop JVM has no threading flags to set */
}

/* time the process spent not running, in ms */
JNIEXPORT jlong JNICALL Java_com_melrarex_vm_VM_getIdleTime(JNIEnv *env, jclass c)
{
    static int64_t start;
    int64_t now = clock_ns(CLOCK_MONOTONIC);
    if (start == 0)
        start = now - clock_ns(CLOCK_PROCESS_CPUTIME_ID);
    return (now - start - clock_ns(CLOCK_PROCESS_CPUTIME_ID)) / 1000000;
}

/* ---- com.melrarex.misc.CRC16: callers pass the polynomial first, the initial value last ---- */

JNIEXPORT jint JNICALL Java_com_melrarex_misc_CRC16_compute(JNIEnv *env, jclass c,
        jint poly, jbyteArray data, jint off, jint len, jint init)
{
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    uint16_t crc = (uint16_t) init;
    for (jint i = 0; i < len; i++) {
        crc ^= (uint16_t) ((uint8_t) b[off + i] << 8);
        for (int k = 0; k < 8; k++)
            crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ poly) : (uint16_t) (crc << 1);
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return crc;
}

JNIEXPORT jint JNICALL Java_com_melrarex_misc_CRC16_computeReverse(JNIEnv *env, jclass c,
        jint poly, jbyteArray data, jint off, jint len, jint init)
{
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    uint16_t crc = (uint16_t) init;
    for (jint i = 0; i < len; i++) {
        crc ^= (uint8_t) b[off + i];
        for (int k = 0; k < 8; k++)
            crc = (crc & 1) ? (uint16_t) ((crc >> 1) ^ poly) : (uint16_t) (crc >> 1);
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return crc;
}
