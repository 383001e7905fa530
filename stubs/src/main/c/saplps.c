/*
 * Stand-in for the native library saplps (local protected storage) that
 * com.sap.security.nw.lps.LocalProtectedStorage loads; written from that class's calls.
 *
 * It protects with AES-256-GCM (OpenSSL libcrypto) under a key file of this machine:
 * $SAPLPS_KEYFILE, else $HOME/.saplps/saplps.key, created with 32 random bytes (mode 0600)
 * on first use. Only the software level LPS_PROTECTION_FALLBACK (0) is offered.
 *
 * sapJniLps(opcode, params) answers Object[] {Integer rc, String message, payload...}:
 *   VERSION      -> {0, "", Integer version}
 *   GET_INFO     -> {0, "", Integer level, String info}
 *   IS_FALLBACK  -> {0, "", "X" or ""}              params {int[] {level}}
 *   PROTECT      -> {0, "", Integer level, byte[]}  params {context, restriction|null, byte[] data}
 *   UN_PROTECT   -> {0, "", Integer level, byte[]}  params {context, byte[] protected}
 * A failure answers {Integer rc, String message} with the LPSException return codes.
 *
 * Protected form: "LPS1" | level(1) | context length(1) | context | restriction length(2, big
 * endian) | restriction | iv(12) | ciphertext | tag(16); everything before the iv is
 * authenticated with the data, so a changed context, restriction or byte is detected.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define OPCODE_VERSION     0x0001
#define OPCODE_GET_INFO    0x0002
#define OPCODE_IS_FALLBACK 0x0008
#define OPCODE_PROTECT     0x0010
#define OPCODE_UN_PROTECT  0x0020

#define LPS_VERSION 1
#define LPS_PROTECTION_FALLBACK 0

#define RC_OK              0
#define RC_INVALID_PARAM   1
#define RC_INVALID_DATA    3
#define RC_NO_MEMORY       4
#define RC_FILE_ERROR      5
#define RC_ENCRYPT_ERROR   6
#define RC_DECRYPT_ERROR   7
#define RC_WRONG_CHECKSUM  9
#define RC_WRONG_CONTEXT  10

#define KEY_LEN 32
#define IV_LEN 12
#define TAG_LEN 16
#define MAGIC "LPS1"

static char key_path[4096];

static const char *keyfile_path(void) {
    const char *p = getenv("SAPLPS_KEYFILE");
    if (p != NULL && *p != '\0') {
        snprintf(key_path, sizeof key_path, "%s", p);
    } else {
        const char *home = getenv("HOME");
        snprintf(key_path, sizeof key_path, "%s/.saplps/saplps.key", home != NULL ? home : ".");
    }
    return key_path;
}

/* Reads the machine key, creating the key file on first use. Returns an RC_* code. */
static int load_key(unsigned char key[KEY_LEN], const char **msg) {
    const char *path = keyfile_path();
    int fd = open(path, O_RDONLY);
    if (fd < 0 && errno == ENOENT) {
        char dir[4096];
        char *slash;
        snprintf(dir, sizeof dir, "%s", path);
        slash = strrchr(dir, '/');
        if (slash != NULL && slash != dir) {
            *slash = '\0';
            mkdir(dir, 0700);
        }
        fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0600);
        if (fd >= 0) {
            int ok = RAND_bytes(key, KEY_LEN) == 1 && write(fd, key, KEY_LEN) == KEY_LEN;
            close(fd);
            if (!ok) {
                unlink(path);
                *msg = "Cannot write the key file";
                return RC_FILE_ERROR;
            }
        }
        /* created here or by a concurrent caller: read it back */
        fd = open(path, O_RDONLY);
    }
    if (fd < 0) {
        *msg = "Cannot open the key file";
        return RC_FILE_ERROR;
    }
    if (read(fd, key, KEY_LEN) != KEY_LEN) {
        close(fd);
        *msg = "Key file is too short";
        return RC_FILE_ERROR;
    }
    close(fd);
    return RC_OK;
}

static jobject new_integer(JNIEnv *env, int value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, cls, valueOf, value);
}

static jobjectArray reply(JNIEnv *env, int rc, const char *msg, int payload) {
    jclass objCls = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray out = (*env)->NewObjectArray(env, 2 + payload, objCls, NULL);
    if (out == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, out, 0, new_integer(env, rc));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, msg));
    return out;
}

static jobjectArray fail(JNIEnv *env, int rc, const char *msg) {
    return reply(env, rc, msg, 0);
}

static jobjectArray bytes_reply(JNIEnv *env, int level, const unsigned char *data, int len) {
    jobjectArray out = reply(env, RC_OK, "", 2);
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (out == NULL || arr == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    (*env)->SetObjectArrayElement(env, out, 2, new_integer(env, level));
    (*env)->SetObjectArrayElement(env, out, 3, arr);
    return out;
}

/* AES-256-GCM; returns 1 on success (for decryption: tag verified). */
static int gcm(int encrypt, const unsigned char *key, const unsigned char *iv,
               const unsigned char *aad, int aadLen, const unsigned char *in, int inLen,
               unsigned char *out, unsigned char *tag) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, ok;
    if (ctx == NULL) return 0;
    ok = EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL, encrypt) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
        && EVP_CipherInit_ex(ctx, NULL, NULL, key, iv, encrypt) == 1
        && EVP_CipherUpdate(ctx, NULL, &len, aad, aadLen) == 1
        && (inLen == 0 || EVP_CipherUpdate(ctx, out, &len, in, inLen) == 1);
    if (ok && !encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) == 1;
    if (ok) ok = EVP_CipherFinal_ex(ctx, out + (inLen == 0 ? 0 : len), &len) == 1;
    if (ok && encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

static jobjectArray protect(JNIEnv *env, jobjectArray params) {
    jstring jctx, jres;
    jbyteArray jdata;
    const char *ctx, *res = NULL, *msg = "";
    unsigned char key[KEY_LEN];
    unsigned char *blob, *data;
    int ctxLen, resLen, dataLen, hdrLen, rc;
    jobjectArray out;

    if (params == NULL || (*env)->GetArrayLength(env, params) < 3)
        return fail(env, RC_INVALID_PARAM, "Protect needs context, restriction and data");
    jctx = (jstring) (*env)->GetObjectArrayElement(env, params, 0);
    jres = (jstring) (*env)->GetObjectArrayElement(env, params, 1);
    jdata = (jbyteArray) (*env)->GetObjectArrayElement(env, params, 2);
    if (jctx == NULL || jdata == NULL) return fail(env, RC_INVALID_PARAM, "No context or data");

    rc = load_key(key, &msg);
    if (rc != RC_OK) return fail(env, rc, msg);

    ctx = (*env)->GetStringUTFChars(env, jctx, NULL);
    if (jres != NULL) res = (*env)->GetStringUTFChars(env, jres, NULL);
    ctxLen = (int) strlen(ctx);
    resLen = res != NULL ? (int) strlen(res) : 0;
    dataLen = (*env)->GetArrayLength(env, jdata);
    if (ctxLen > 255 || resLen > 65535) {
        out = fail(env, RC_INVALID_PARAM, "Context or restriction too long");
        goto done;
    }
    hdrLen = 4 + 1 + 1 + ctxLen + 2 + resLen;
    blob = malloc(hdrLen + IV_LEN + dataLen + TAG_LEN);
    data = malloc(dataLen + 1);
    if (blob == NULL || data == NULL) {
        free(blob);
        free(data);
        out = fail(env, RC_NO_MEMORY, "Out of memory");
        goto done;
    }
    memcpy(blob, MAGIC, 4);
    blob[4] = LPS_PROTECTION_FALLBACK;
    blob[5] = (unsigned char) ctxLen;
    memcpy(blob + 6, ctx, ctxLen);
    blob[6 + ctxLen] = (unsigned char) (resLen >> 8);
    blob[7 + ctxLen] = (unsigned char) resLen;
    if (resLen > 0) memcpy(blob + 8 + ctxLen, res, resLen);
    (*env)->GetByteArrayRegion(env, jdata, 0, dataLen, (jbyte *) data);

    if (RAND_bytes(blob + hdrLen, IV_LEN) != 1
        || !gcm(1, key, blob + hdrLen, blob, hdrLen, data, dataLen,
                blob + hdrLen + IV_LEN, blob + hdrLen + IV_LEN + dataLen)) {
        out = fail(env, RC_ENCRYPT_ERROR, "Encryption failed");
    } else {
        out = bytes_reply(env, LPS_PROTECTION_FALLBACK, blob, hdrLen + IV_LEN + dataLen + TAG_LEN);
    }
    memset(data, 0, dataLen);
    free(data);
    free(blob);
done:
    memset(key, 0, KEY_LEN);
    (*env)->ReleaseStringUTFChars(env, jctx, ctx);
    if (res != NULL) (*env)->ReleaseStringUTFChars(env, jres, res);
    return out;
}

static jobjectArray unprotect(JNIEnv *env, jobjectArray params) {
    jstring jctx;
    jbyteArray jblob;
    const char *ctx, *msg = "";
    unsigned char key[KEY_LEN];
    unsigned char *blob = NULL, *data = NULL;
    int blobLen, ctxLen, resLen, hdrLen, dataLen, rc;
    jobjectArray out;

    if (params == NULL || (*env)->GetArrayLength(env, params) < 2)
        return fail(env, RC_INVALID_PARAM, "Unprotect needs context and data");
    jctx = (jstring) (*env)->GetObjectArrayElement(env, params, 0);
    jblob = (jbyteArray) (*env)->GetObjectArrayElement(env, params, 1);
    if (jctx == NULL || jblob == NULL) return fail(env, RC_INVALID_PARAM, "No context or data");

    blobLen = (*env)->GetArrayLength(env, jblob);
    blob = malloc(blobLen + 1);
    if (blob == NULL) return fail(env, RC_NO_MEMORY, "Out of memory");
    (*env)->GetByteArrayRegion(env, jblob, 0, blobLen, (jbyte *) blob);

    if (blobLen < 8 || memcmp(blob, MAGIC, 4) != 0) {
        free(blob);
        return fail(env, RC_INVALID_DATA, "Data is not in protected form");
    }
    ctxLen = blob[5];
    if (blobLen < 8 + ctxLen) {
        free(blob);
        return fail(env, RC_INVALID_DATA, "Protected data is truncated");
    }
    resLen = (blob[6 + ctxLen] << 8) | blob[7 + ctxLen];
    hdrLen = 8 + ctxLen + resLen;
    dataLen = blobLen - hdrLen - IV_LEN - TAG_LEN;
    if (dataLen < 0) {
        free(blob);
        return fail(env, RC_INVALID_DATA, "Protected data is truncated");
    }

    ctx = (*env)->GetStringUTFChars(env, jctx, NULL);
    if ((int) strlen(ctx) != ctxLen || memcmp(ctx, blob + 6, ctxLen) != 0) {
        out = fail(env, RC_WRONG_CONTEXT, "Data was protected for another context");
        goto done;
    }
    rc = load_key(key, &msg);
    if (rc != RC_OK) {
        out = fail(env, rc, msg);
        goto done;
    }
    data = malloc(dataLen + 1);
    if (data == NULL) {
        out = fail(env, RC_NO_MEMORY, "Out of memory");
    } else if (!gcm(0, key, blob + hdrLen, blob, hdrLen, blob + hdrLen + IV_LEN, dataLen, data,
                    blob + hdrLen + IV_LEN + dataLen)) {
        out = fail(env, RC_WRONG_CHECKSUM, "Protected data was changed or protected under another key");
    } else {
        out = bytes_reply(env, blob[4], data, dataLen);
    }
    memset(key, 0, KEY_LEN);
    if (data != NULL) {
        memset(data, 0, dataLen);
        free(data);
    }
done:
    (*env)->ReleaseStringUTFChars(env, jctx, ctx);
    free(blob);
    return out;
}

JNIEXPORT jobjectArray JNICALL
Java_com_sap_security_nw_lps_LocalProtectedStorage_sapJniLps(JNIEnv *env, jclass cls, jint opcode,
                                                            jobjectArray params) {
    jobjectArray out;
    char info[4200];
    (void) cls;
    switch (opcode) {
    case OPCODE_VERSION:
        out = reply(env, RC_OK, "", 1);
        if (out != NULL) (*env)->SetObjectArrayElement(env, out, 2, new_integer(env, LPS_VERSION));
        return out;
    case OPCODE_GET_INFO:
        snprintf(info, sizeof info, "saplps stand-in, AES-256-GCM under key file %s", keyfile_path());
        out = reply(env, RC_OK, "", 2);
        if (out != NULL) {
            (*env)->SetObjectArrayElement(env, out, 2, new_integer(env, LPS_PROTECTION_FALLBACK));
            (*env)->SetObjectArrayElement(env, out, 3, (*env)->NewStringUTF(env, info));
        }
        return out;
    case OPCODE_IS_FALLBACK:
        /* every level is served by the key file, i.e. in fallback mode */
        if (params == NULL || (*env)->GetArrayLength(env, params) < 1
            || (*env)->GetObjectArrayElement(env, params, 0) == NULL)
            return fail(env, RC_INVALID_PARAM, "No protection level given");
        out = reply(env, RC_OK, "", 1);
        if (out != NULL) (*env)->SetObjectArrayElement(env, out, 2, (*env)->NewStringUTF(env, "X"));
        return out;
    case OPCODE_PROTECT:
        return protect(env, params);
    case OPCODE_UN_PROTECT:
        return unprotect(env, params);
    default:
        return fail(env, RC_INVALID_PARAM, "Unknown opcode");
    }
}
