/*
 * Stand-in for the game's native library cocos2dcpp (the C++ game on Cocos2d-x is not part of
 * this project). It implements the four native methods that the Java layer declares: message ids,
 * messages reaching the game (logged), the crash handler's directory (logged) and Ogg decoding
 * with libvorbisfile.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisfile.h>

#define LOG_TAG "cocos2dcpp"

static void logLine(JNIEnv *env, const char *text) {
    jclass logClass = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, LOG_TAG);
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, logClass, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, logClass);
}

/* Gives every non-final static int of com.ixmedex.Messages its own positive id. */
JNIEXPORT void JNICALL Java_com_ixmedex_NotificationCenter_initNative(JNIEnv *env, jclass caller) {
    jclass messages = (*env)->FindClass(env, "com/ixmedex/Messages");
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jobject intType = (*env)->GetStaticObjectField(env, integerClass,
            (*env)->GetStaticFieldID(env, integerClass, "TYPE", "Ljava/lang/Class;"));
    jmethodID getDeclaredFields = (*env)->GetMethodID(env, classClass, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
    jmethodID getModifiers = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
    jmethodID getType = (*env)->GetMethodID(env, fieldClass, "getType", "()Ljava/lang/Class;");
    jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, messages, getDeclaredFields);
    jsize count = (*env)->GetArrayLength(env, fields);
    jint nextId = 1;

    for (jsize i = 0; i < count; i++) {
        jobject field = (*env)->GetObjectArrayElement(env, fields, i);
        jint modifiers = (*env)->CallIntMethod(env, field, getModifiers);
        jobject type = (*env)->CallObjectMethod(env, field, getType);
        /* 0x8 is static, 0x10 is final. */
        if ((modifiers & 0x8) && !(modifiers & 0x10) && (*env)->IsSameObject(env, type, intType)) {
            (*env)->SetStaticIntField(env, messages, (*env)->FromReflectedField(env, field), nextId++);
        }
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, field);
    }
}

/* The game receiving a message: it is logged with its data. */
JNIEXPORT jint JNICALL Java_com_ixmedex_NotificationCenter_sendMessageNative(JNIEnv *env, jclass caller,
        jint msgId, jobject obj, jint target, jint sender) {
    char line[2048];
    jclass dataClass = (*env)->FindClass(env, "com/ixmedex/NativeMessageData");

    if (obj != NULL && (*env)->IsInstanceOf(env, obj, dataClass)) {
        jint eventId = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, dataClass, "eventId", "I"));
        jobject params = (*env)->GetObjectField(env, obj,
                (*env)->GetFieldID(env, dataClass, "params", "Ljava/util/HashMap;"));
        jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
        jstring text = (jstring) (*env)->CallObjectMethod(env, params,
                (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;"));
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(line, sizeof(line), "game received msgId=%d eventId=%d params=%s", msgId, eventId, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    } else {
        snprintf(line, sizeof(line), "game received msgId=%d", msgId);
    }
    logLine(env, line);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixmedex_MainApplication_setUpBreakpad(JNIEnv *env, jobject application, jstring path) {
    char line[1024];
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(line, sizeof(line), "breakpad minidump directory: %s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    logLine(env, line);
}

typedef struct {
    const unsigned char *data;
    size_t size;
    size_t position;
} MemoryFile;

static size_t memoryRead(void *ptr, size_t size, size_t count, void *source) {
    MemoryFile *file = (MemoryFile *) source;
    size_t wanted = size * count;
    size_t left = file->size - file->position;
    if (wanted > left) {
        wanted = left;
    }
    memcpy(ptr, file->data + file->position, wanted);
    file->position += wanted;
    return size == 0 ? 0 : wanted / size;
}

static int memorySeek(void *source, ogg_int64_t offset, int whence) {
    MemoryFile *file = (MemoryFile *) source;
    ogg_int64_t base = whence == SEEK_SET ? 0 : whence == SEEK_CUR ? (ogg_int64_t) file->position : (ogg_int64_t) file->size;
    if (base + offset < 0 || base + offset > (ogg_int64_t) file->size) {
        return -1;
    }
    file->position = (size_t) (base + offset);
    return 0;
}

static long memoryTell(void *source) {
    return (long) ((MemoryFile *) source)->position;
}

/* Opens the asset through the AssetManager and decodes it to 16-bit little-endian PCM. */
JNIEXPORT jbyteArray JNICALL Java_com_ixmedex_AudioTrack_readAndDecodeOgg(JNIEnv *env, jclass caller,
        jobject assetManager, jstring filename) {
    jclass managerClass = (*env)->GetObjectClass(env, assetManager);
    jobject stream = (*env)->CallObjectMethod(env, assetManager,
            (*env)->GetMethodID(env, managerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), filename);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jclass streamClass = (*env)->FindClass(env, "java/io/InputStream");
    jbyteArray encoded = (jbyteArray) (*env)->CallObjectMethod(env, stream,
            (*env)->GetMethodID(env, streamClass, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, streamClass, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    MemoryFile file;
    file.size = (size_t) (*env)->GetArrayLength(env, encoded);
    file.position = 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, encoded, NULL);
    file.data = (const unsigned char *) bytes;

    ov_callbacks callbacks = { memoryRead, memorySeek, NULL, memoryTell };
    OggVorbis_File vorbisFile;
    if (ov_open_callbacks(&file, &vorbisFile, NULL, 0, callbacks) != 0) {
        (*env)->ReleaseByteArrayElements(env, encoded, bytes, JNI_ABORT);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Not an Ogg Vorbis stream");
        return NULL;
    }

    size_t capacity = 65536, length = 0;
    char *pcm = malloc(capacity);
    int bitstream = 0;
    long bytesRead;
    do {
        if (capacity - length < 4096) {
            capacity *= 2;
            pcm = realloc(pcm, capacity);
        }
        bytesRead = ov_read(&vorbisFile, pcm + length, 4096, 0, 2, 1, &bitstream);
        if (bytesRead > 0) {
            length += (size_t) bytesRead;
        }
    } while (bytesRead > 0);
    ov_clear(&vorbisFile);
    (*env)->ReleaseByteArrayElements(env, encoded, bytes, JNI_ABORT);

    jbyteArray result = NULL;
    if (bytesRead < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Corrupt Ogg Vorbis stream");
    } else {
        result = (*env)->NewByteArray(env, (jsize) length);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) pcm);
    }
    free(pcm);
    return result;
}
