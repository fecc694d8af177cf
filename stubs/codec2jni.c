/*
 * Stand-in for the codec2jni library behind com.solravio.Codec2: the six static natives handed on
 * to Debian's libcodec2 (package libcodec2-dev), whose mode numbers match Codec2.MODE_3200 = 0.
 * A handle is the codec2 state pointer. Built by the pom with the machine's gcc into
 * target/natives/libcodec2jni.so.
 */
#include <jni.h>
#include <stdint.h>
#include <codec2/codec2.h>

#define STATE(h) ((struct CODEC2 *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_solravio_Codec2_create(JNIEnv *env, jclass c, jint mode)
{
    return (jlong) (intptr_t) codec2_create(mode);
}

JNIEXPORT void JNICALL Java_com_solravio_Codec2_destroy(JNIEnv *env, jclass c, jlong h)
{
    codec2_destroy(STATE(h));
}

JNIEXPORT jint JNICALL Java_com_solravio_Codec2_samplesPerFrame(JNIEnv *env, jclass c, jlong h)
{
    return codec2_samples_per_frame(STATE(h));
}

JNIEXPORT jint JNICALL Java_com_solravio_Codec2_bytesPerFrame(JNIEnv *env, jclass c, jlong h)
{
    return codec2_bytes_per_frame(STATE(h));
}

static int fits(JNIEnv *env, jlong h, jbyteArray bits, jshortArray pcm)
{
    if ((*env)->GetArrayLength(env, bits) >= codec2_bytes_per_frame(STATE(h))
            && (*env)->GetArrayLength(env, pcm) >= codec2_samples_per_frame(STATE(h)))
        return 1;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                     "arrays shorter than one codec2 frame");
    return 0;
}

JNIEXPORT void JNICALL Java_com_solravio_Codec2_decode(JNIEnv *env, jclass c, jlong h, jbyteArray bits,
                                                       jshortArray pcm)
{
    if (!fits(env, h, bits, pcm))
        return;
    jbyte *b = (*env)->GetByteArrayElements(env, bits, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    codec2_decode(STATE(h), s, (unsigned char *) b);
    (*env)->ReleaseShortArrayElements(env, pcm, s, 0);
    (*env)->ReleaseByteArrayElements(env, bits, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_solravio_Codec2_encode(JNIEnv *env, jclass c, jlong h, jshortArray pcm,
                                                       jbyteArray bits)
{
    if (!fits(env, h, bits, pcm))
        return;
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, bits, NULL);
    codec2_encode(STATE(h), (unsigned char *) b, s);
    (*env)->ReleaseByteArrayElements(env, bits, b, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
}
