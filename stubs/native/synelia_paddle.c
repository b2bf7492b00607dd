/*
 * Stand-in for the native OCR library synelia_paddle (a recognition engine with its models, which
 * can't be had here): it binds PaddleNative's native methods so the app's OCR path runs, keeps a
 * count of frames read per instance, and recognizes no text, so every frame reads as empty.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct { jlong frames; } Engine;

JNIEXPORT jlong JNICALL Java_ru_synelia_ocr_PaddleNative_create(JNIEnv *env, jobject self, jobject assets, jboolean adapted) {
    return (jlong) (intptr_t) calloc(1, sizeof(Engine));
}

JNIEXPORT jobjectArray JNICALL Java_ru_synelia_ocr_PaddleNative_read(JNIEnv *env, jobject self, jlong handle, jobject bitmap) {
    ((Engine *) (intptr_t) handle)->frames++;
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "ru/synelia/ocr/PaddleLine"), NULL);
}

JNIEXPORT jlongArray JNICALL Java_ru_synelia_ocr_PaddleNative_readStatistics(JNIEnv *env, jobject self, jlong handle) {
    jlongArray statistics = (*env)->NewLongArray(env, 1);
    (*env)->SetLongArrayRegion(env, statistics, 0, 1, &((Engine *) (intptr_t) handle)->frames);
    return statistics;
}

JNIEXPORT void JNICALL Java_ru_synelia_ocr_PaddleNative_destroy(JNIEnv *env, jobject self, jlong handle) {
    free((Engine *) (intptr_t) handle);
}
