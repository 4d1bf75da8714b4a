/*
 * Stand-in for the IBM CCA device behind Encryptor.encrypt (JNI, built as
 * target/libcca.so). No device here: the 16-byte key it returns is computed
 * from the key label and the message, two FNV-1a 64-bit hashes with other seeds.
 */
#include <jni.h>
#include <stdint.h>

static uint64_t fnv(uint64_t h, const unsigned char *data, jsize length)
{
    for (jsize i = 0; i < length; i++) {
        h = (h ^ data[i]) * 0x100000001b3ULL;
    }
    return h;
}

JNIEXPORT jbyteArray JNICALL Java_co_ralravik_tok_encryptor_Encryptor_encrypt(
        JNIEnv *env, jobject self, jbyteArray message, jstring wrappedKey)
{
    const char *label = (*env)->GetStringUTFChars(env, wrappedKey, NULL);
    jsize labelLength = (*env)->GetStringUTFLength(env, wrappedKey);
    jsize messageLength = (*env)->GetArrayLength(env, message);
    jbyte *data = (*env)->GetByteArrayElements(env, message, NULL);
    uint64_t h[2] = { 0xcbf29ce484222325ULL, 0x84222325cbf29ce4ULL };
    unsigned char key[16];
    for (int k = 0; k < 2; k++) {
        h[k] = fnv(h[k], (const unsigned char *) label, labelLength);
        h[k] = fnv(h[k], (const unsigned char *) data, messageLength);
        for (int i = 0; i < 8; i++) {
            key[k * 8 + i] = (unsigned char) (h[k] >> (56 - 8 * i));
        }
    }
    (*env)->ReleaseByteArrayElements(env, message, data, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, wrappedKey, label);
    jbyteArray result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, (const jbyte *) key);
    return result;
}
