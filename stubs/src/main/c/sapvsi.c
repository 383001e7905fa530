/*
 * Stand-in for the native library sapvsi (virus scan interface) that
 * com.sap.security.core.server.vsi.service.jni.VirusScanInterface loads (System.loadLibrary, or
 * JStartupNatives in the server); written from the calls of VirusScanAdapter and AdapterInstance.
 *
 * It is its own virus scan adapter: the adapter library named in the configuration is not
 * loaded. It really scans the bytes or the file it is given:
 *   - signature driver: the EICAR anti-virus test string anywhere in the object is an infection
 *     (rc -2, VSI_E_VIRUS_FOUND; -5, VSI_E_CLEAN_FAILED, when cleaning: it is not repairable);
 *   - content driver: the MIME type is found from the first bytes and reported as ContentInfo;
 *     with the action "check MIME type" the parameters BLOCKMIMETYPES and BLOCKEXTENSIONS
 *     (lists separated by ';' or ',', wildcards like "text/" followed by '*') block an object by policy (rc -6);
 *     with the action "block active content" script in the object is reported (rc -3).
 *   - SCANLIMIT (bytes, 0 = none): a larger object is not scanned (rc 14, VSI_E_NOT_SCANNED).
 * Clean objects give rc 0. Details of the last scan (infections, scan errors, content infos) stay
 * with the instance until its next scan. Handles are kept in the Java objects' m_Handle fields.
 * Trace lines go to the file given to setTrace when the trace level asks for them.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

/* return codes (VSIConstants) */
#define VSI_E_CLEAN_FAILED     (-5)
#define VSI_E_MACRO_FOUND      (-3)
#define VSI_E_VIRUS_FOUND      (-2)
#define VSI_E_BLOCKED          (-6)
#define VSI_OK                 0
#define VSI_E_NO_SPACE         1
#define VSI_E_NULL_PARAM       2
#define VSI_E_INVALID_PARAM    3
#define VSI_E_INVALID_HANDLE   4
#define VSI_E_NOT_SUPPORTED    10
#define VSI_E_INVALID_SCANOBJECT 11
#define VSI_E_NOT_SCANNED      14
#define VSI_E_INVALID_PARAM_TYPE 19
#define VSI_E_PARAM_UNSUPPORTED  20
#define VSI_E_CONVERSION_FAILED  23
#define VSI_E_NO_SCANINFO      27

/* source types and actions (AdapterInstance) */
#define VSA_SP_BYTES              2
#define VSA_SP_FILE               4
#define VSA_AP_CHECKMIMETYPE      1
#define VSA_AP_SCAN               2
#define VSA_AP_CLEAN              8
#define VSA_AP_BLOCKACTIVECONTENT 16
#define VSA_AP_REMOVEACTIVECONTENT 32

/* trace flags (VSIConstants) */
#define TRACE_ERROR      0x002
#define TRACE_INFO       0x008
#define TRACE_VSA        0x020
#define TRACE_PARAMETERS 0x100
#define TRACE_VIRUS      0x200

#define VSA_VENDOR   "VSI stand-in"
#define VSA_MAJOR    1
#define VSA_MINOR    0
#define ENGINE_VERSION "1.0 (EICAR signature, content type)"
#define EICAR_VIRUS_ID 1
#define ACTIVE_CONTENT_ID 2
#define POLICY_ID 3

static const char EICAR[] =
    "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

static const char *ACTIVE_PATTERNS[] = {"<script", "javascript:", "vbscript:", NULL};

static const char *PARAM_TYPES[] = {"BOOL", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE",
                                    "CHAR", "TIME_T", "SIZE_T", "OBJECT", NULL};

/* parameters the adapter knows, with their defaults */
#define NPARAMS 3
static const char *PARAM_NAMES[NPARAMS] = {"SCANLIMIT", "BLOCKMIMETYPES", "BLOCKEXTENSIONS"};
static const char *PARAM_DEFTYPES[NPARAMS] = {"SIZE_T", "CHAR", "CHAR"};
static const char *PARAM_DEFAULTS[NPARAMS] = {"0", "", ""};

typedef struct {
  char *values[NPARAMS];
} params_t;

typedef struct {
  pthread_mutex_t lock;
  int refs;            /* the adapter itself while not ended, plus one per instance */
  int ended;
  int pool_size;
  int pool_loaded;
  params_t params;
} adapter_t;

typedef struct {
  int repairable; long rc; long id; char *name; char *object; long size; char *text;
} infection_t;

typedef struct {
  long severity; long rc; char *text; char *object; long size;
} scanerror_t;

typedef struct {
  char *ext; char *type; char *object; long size;
} contentinfo_t;

typedef struct {
  adapter_t *adapter;
  params_t params;
  int scanned;         /* a scan ran: its details are available */
  infection_t *inf; int ninf;
  scanerror_t *err; int nerr;
  contentinfo_t *ci; int nci;
} instance_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *g_trace = NULL;
static long g_trace_level = 0;

/* ------------------------------------------------------------------ helpers */

static char *dupstr(const char *s) {
  char *d;
  if (s == NULL) return NULL;
  d = malloc(strlen(s) + 1);
  if (d != NULL) strcpy(d, s);
  return d;
}

static void trace(long flag, const char *fmt, ...) {
  va_list ap;
  time_t now;
  char stamp[32];
  pthread_mutex_lock(&g_lock);
  if (g_trace != NULL && (g_trace_level & flag) != 0) {
    now = time(NULL);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(g_trace, "%s sapvsi: ", stamp);
    va_start(ap, fmt);
    vfprintf(g_trace, fmt, ap);
    va_end(ap);
    fputc('\n', g_trace);
    fflush(g_trace);
  }
  pthread_mutex_unlock(&g_lock);
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
  (*env)->DeleteLocalRef(env, cls);
  if (id == NULL) (*env)->ExceptionClear(env);
  return id;
}

static jlong get_handle(JNIEnv *env, jobject obj) {
  jfieldID id;
  if (obj == NULL) return 0;
  id = field(env, obj, "m_Handle", "J");
  return id == NULL ? 0 : (*env)->GetLongField(env, obj, id);
}

static void set_handle(JNIEnv *env, jobject obj, void *p) {
  jfieldID id = field(env, obj, "m_Handle", "J");
  if (id != NULL) (*env)->SetLongField(env, obj, id, (jlong)(intptr_t)p);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value) {
  jfieldID id = field(env, obj, name, "Ljava/lang/String;");
  jstring s = value == NULL ? NULL : (*env)->NewStringUTF(env, value);
  if (id != NULL) (*env)->SetObjectField(env, obj, id, s);
  if (s != NULL) (*env)->DeleteLocalRef(env, s);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
  jfieldID id = field(env, obj, name, "I");
  if (id != NULL) (*env)->SetIntField(env, obj, id, value);
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value) {
  jfieldID id = field(env, obj, name, "J");
  if (id != NULL) (*env)->SetLongField(env, obj, id, value);
}

/* error text of the last call, kept in the Java object (m_lastError, m_lastErrorDescription) */
static int fail(JNIEnv *env, jobject obj, int rc, const char *error, const char *description) {
  if (obj != NULL) {
    set_string(env, obj, "m_lastError", error);
    set_string(env, obj, "m_lastErrorDescription", description);
  }
  trace(TRACE_ERROR, "rc %d: %s (%s)", rc, error, description != NULL ? description : "");
  return rc;
}

static char *jstr(JNIEnv *env, jstring s) {
  const char *c;
  char *d;
  if (s == NULL) return NULL;
  c = (*env)->GetStringUTFChars(env, s, NULL);
  if (c == NULL) return NULL;
  d = dupstr(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return d;
}

static jstring newstr(JNIEnv *env, const char *s) {
  return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static int add_to(JNIEnv *env, jobject collection, jobject element) {
  jclass cls = (*env)->FindClass(env, "java/util/Collection");
  jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
  (*env)->CallBooleanMethod(env, collection, add, element);
  (*env)->DeleteLocalRef(env, cls);
  (*env)->DeleteLocalRef(env, element);
  return (*env)->ExceptionCheck(env) ? VSI_E_NO_SPACE : VSI_OK;
}

static jobject new_object(JNIEnv *env, const char *cls_name, const char *sig, ...) {
  va_list ap;
  jobject obj;
  jclass cls = (*env)->FindClass(env, cls_name);
  jmethodID ctor;
  if (cls == NULL) return NULL;
  ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
  if (ctor == NULL) return NULL;
  va_start(ap, sig);
  obj = (*env)->NewObjectV(env, cls, ctor, ap);
  va_end(ap);
  (*env)->DeleteLocalRef(env, cls);
  return obj;
}

static void params_set_defaults(params_t *p) {
  int i;
  for (i = 0; i < NPARAMS; i++) {
    free(p->values[i]);
    p->values[i] = dupstr(PARAM_DEFAULTS[i]);
  }
}

static void params_copy(params_t *to, const params_t *from) {
  int i;
  for (i = 0; i < NPARAMS; i++) {
    free(to->values[i]);
    to->values[i] = dupstr(from->values[i]);
  }
}

static void params_free(params_t *p) {
  int i;
  for (i = 0; i < NPARAMS; i++) {
    free(p->values[i]);
    p->values[i] = NULL;
  }
}

static int param_index(const char *name) {
  int i;
  for (i = 0; name != NULL && i < NPARAMS; i++) {
    if (strcasecmp(name, PARAM_NAMES[i]) == 0) return i;
  }
  return -1;
}

static void adapter_release(adapter_t *a) {
  int last;
  pthread_mutex_lock(&a->lock);
  last = --a->refs == 0;
  pthread_mutex_unlock(&a->lock);
  if (last) {
    params_free(&a->params);
    pthread_mutex_destroy(&a->lock);
    free(a);
  }
}

static void results_clear(instance_t *in) {
  int i;
  for (i = 0; i < in->ninf; i++) {
    free(in->inf[i].name); free(in->inf[i].object); free(in->inf[i].text);
  }
  for (i = 0; i < in->nerr; i++) {
    free(in->err[i].text); free(in->err[i].object);
  }
  for (i = 0; i < in->nci; i++) {
    free(in->ci[i].ext); free(in->ci[i].type); free(in->ci[i].object);
  }
  free(in->inf); free(in->err); free(in->ci);
  in->inf = NULL; in->err = NULL; in->ci = NULL;
  in->ninf = in->nerr = in->nci = 0;
  in->scanned = 0;
}

static void add_infection(instance_t *in, int repairable, long rc, long id, const char *name,
                          const char *object, long size, const char *text) {
  infection_t *n = realloc(in->inf, (in->ninf + 1) * sizeof(infection_t));
  if (n == NULL) return;
  in->inf = n;
  n[in->ninf].repairable = repairable; n[in->ninf].rc = rc; n[in->ninf].id = id;
  n[in->ninf].name = dupstr(name); n[in->ninf].object = dupstr(object);
  n[in->ninf].size = size; n[in->ninf].text = dupstr(text);
  in->ninf++;
}

static void add_error(instance_t *in, long rc, const char *text, const char *object, long size) {
  scanerror_t *n = realloc(in->err, (in->nerr + 1) * sizeof(scanerror_t));
  if (n == NULL) return;
  in->err = n;
  n[in->nerr].severity = 1; n[in->nerr].rc = rc; n[in->nerr].text = dupstr(text);
  n[in->nerr].object = dupstr(object); n[in->nerr].size = size;
  in->nerr++;
}

static void add_contentinfo(instance_t *in, const char *ext, const char *type, const char *object,
                            long size) {
  contentinfo_t *n = realloc(in->ci, (in->nci + 1) * sizeof(contentinfo_t));
  if (n == NULL) return;
  in->ci = n;
  n[in->nci].ext = dupstr(ext); n[in->nci].type = dupstr(type);
  n[in->nci].object = dupstr(object); n[in->nci].size = size;
  in->nci++;
}

/* ------------------------------------------------------------------ scanning */

static const unsigned char *find(const unsigned char *data, size_t len, const char *pattern,
                                 int nocase) {
  size_t plen = strlen(pattern), i, j;
  if (plen == 0 || len < plen) return NULL;
  for (i = 0; i + plen <= len; i++) {
    for (j = 0; j < plen; j++) {
      unsigned char c = data[i + j], p = (unsigned char)pattern[j];
      if (nocase ? tolower(c) != tolower(p) : c != p) break;
    }
    if (j == plen) return data + i;
  }
  return NULL;
}

static int starts(const unsigned char *data, size_t len, const char *magic, size_t mlen) {
  return len >= mlen && memcmp(data, magic, mlen) == 0;
}

/* MIME type and usual extension from the first bytes */
static void content_type(const unsigned char *d, size_t len, const char **type, const char **ext) {
  size_t i = 0, printable = 0, n = len < 4096 ? len : 4096;
  const unsigned char *t;
  if (starts(d, len, "%PDF-", 5)) { *type = "application/pdf"; *ext = "pdf"; return; }
  if (starts(d, len, "PK\003\004", 4)) { *type = "application/zip"; *ext = "zip"; return; }
  if (starts(d, len, "\211PNG\r\n\032\n", 8)) { *type = "image/png"; *ext = "png"; return; }
  if (starts(d, len, "GIF87a", 6) || starts(d, len, "GIF89a", 6)) {
    *type = "image/gif"; *ext = "gif"; return;
  }
  if (starts(d, len, "\377\330\377", 3)) { *type = "image/jpeg"; *ext = "jpg"; return; }
  if (starts(d, len, "\177ELF", 4)) { *type = "application/x-executable"; *ext = ""; return; }
  if (starts(d, len, "MZ", 2)) { *type = "application/x-msdownload"; *ext = "exe"; return; }
  if (starts(d, len, "\320\317\021\340", 4)) { *type = "application/x-ole-storage"; *ext = "doc"; return; }
  for (i = 0; i < n; i++) {
    if (d[i] >= 0x20 || d[i] == '\n' || d[i] == '\r' || d[i] == '\t' || d[i] == '\f') printable++;
  }
  if (n > 0 && printable < n) { *type = "application/octet-stream"; *ext = ""; return; }
  for (t = d; t < d + n && isspace(*t); t++);
  if (starts(t, n - (t - d), "<?xml", 5)) {
    *type = find(t, n - (t - d), "<svg", 1) != NULL ? "image/svg+xml" : "text/xml";
    *ext = strcmp(*type, "text/xml") == 0 ? "xml" : "svg";
    return;
  }
  if (find(t, n - (t - d) < 64 ? n - (t - d) : 64, "<html", 1) != NULL
      || find(t, n - (t - d) < 64 ? n - (t - d) : 64, "<!doctype html", 1) != NULL) {
    *type = "text/html"; *ext = "html"; return;
  }
  *type = "text/plain"; *ext = "txt";
}

/* does the list ("a;b,c"; an entry ending in '*' is a prefix, a lone '*' matches all) hold the value? */
static int in_list(const char *list, const char *value) {
  char *copy, *tok, *save = NULL;
  int hit = 0;
  if (list == NULL || value == NULL || *value == 0) return 0;
  copy = dupstr(list);
  for (tok = strtok_r(copy, ";, ", &save); tok != NULL && !hit; tok = strtok_r(NULL, ";, ", &save)) {
    size_t l = strlen(tok);
    if (*tok == '.') { tok++; l--; }
    if (strcmp(tok, "*") == 0) hit = 1;
    else if (l >= 2 && tok[l - 1] == '*') hit = strncasecmp(tok, value, l - 1) == 0;
    else hit = strcasecmp(tok, value) == 0;
  }
  free(copy);
  return hit;
}

static int scan_content(instance_t *in, long actions, const char *object,
                        const unsigned char *data, size_t len) {
  const char *type, *ext, *dot, *slash;
  const unsigned char *hit;
  char text[512], extension[64] = "";
  int clean = (actions & VSA_AP_CLEAN) != 0, rc = VSI_OK, i;
  unsigned long limit = strtoul(in->params.values[0] != NULL ? in->params.values[0] : "0", NULL, 10);

  if (limit > 0 && len > limit) {
    snprintf(text, sizeof text, "object size %lu exceeds SCANLIMIT %lu", (unsigned long)len, limit);
    add_error(in, VSI_E_NOT_SCANNED, text, object, (long)len);
    return VSI_E_NOT_SCANNED;
  }

  content_type(data, len, &type, &ext);
  slash = strrchr(object, '/');
  dot = strrchr(slash != NULL ? slash : object, '.');
  if (dot != NULL && dot[1] != 0 && strlen(dot + 1) < sizeof extension) strcpy(extension, dot + 1);
  else strcpy(extension, ext);
  add_contentinfo(in, extension, type, object, (long)len);

  if (actions & VSA_AP_CHECKMIMETYPE) {
    if (in_list(in->params.values[1], type)) {
      snprintf(text, sizeof text, "MIME type %s is blocked (BLOCKMIMETYPES)", type);
      add_infection(in, 0, VSI_E_BLOCKED, POLICY_ID, text, object, (long)len, text);
      rc = VSI_E_BLOCKED;
    }
    if (in_list(in->params.values[2], extension)) {
      snprintf(text, sizeof text, "extension %s is blocked (BLOCKEXTENSIONS)", extension);
      add_infection(in, 0, VSI_E_BLOCKED, POLICY_ID, text, object, (long)len, text);
      rc = VSI_E_BLOCKED;
    }
  }

  if (actions & (VSA_AP_BLOCKACTIVECONTENT | VSA_AP_REMOVEACTIVECONTENT)) {
    for (i = 0; ACTIVE_PATTERNS[i] != NULL; i++) {
      if ((hit = find(data, len, ACTIVE_PATTERNS[i], 1)) != NULL) {
        snprintf(text, sizeof text, "active content \"%s\" at offset %ld", ACTIVE_PATTERNS[i],
                 (long)(hit - data));
        add_infection(in, 0, VSI_E_MACRO_FOUND, ACTIVE_CONTENT_ID, "Active content: script",
                      object, (long)len, text);
        rc = VSI_E_MACRO_FOUND;
        break;
      }
    }
  }

  if (actions & (VSA_AP_SCAN | VSA_AP_CLEAN)) {
    if ((hit = find(data, len, EICAR, 0)) != NULL) {
      snprintf(text, sizeof text, "EICAR anti-virus test string at offset %ld", (long)(hit - data));
      add_infection(in, 0, VSI_E_VIRUS_FOUND, EICAR_VIRUS_ID, "EICAR-Test-File", object,
                    (long)len, text);
      rc = VSI_E_VIRUS_FOUND;
    }
  }
  /* nothing found is repairable here: a requested cleaning fails */
  if (rc < 0 && clean) rc = VSI_E_CLEAN_FAILED;
  return rc;
}

static unsigned char *read_file(const char *name, size_t *len, char *why, size_t whylen) {
  FILE *f;
  struct stat st;
  unsigned char *buf;
  if (stat(name, &st) != 0 || !S_ISREG(st.st_mode)) {
    snprintf(why, whylen, "%s is no readable file", name);
    return NULL;
  }
  f = fopen(name, "rb");
  if (f == NULL) {
    snprintf(why, whylen, "%s cannot be opened", name);
    return NULL;
  }
  buf = malloc(st.st_size > 0 ? (size_t)st.st_size : 1);
  *len = buf == NULL ? 0 : fread(buf, 1, (size_t)st.st_size, f);
  fclose(f);
  if (buf == NULL) snprintf(why, whylen, "no memory for %s", name);
  return buf;
}

/* ------------------------------------------------------------------ natives */

#define JNIFN(name) JNICALL Java_com_sap_security_core_server_vsi_service_jni_VirusScanInterface_##name

static adapter_t *adapter_of(JNIEnv *env, jobject vsa) {
  adapter_t *a = (adapter_t *)(intptr_t)get_handle(env, vsa);
  return a != NULL && !a->ended ? a : NULL;
}

static instance_t *instance_of(JNIEnv *env, jobject ai) {
  return (instance_t *)(intptr_t)get_handle(env, ai);
}

static int is_instance(JNIEnv *env, jobject obj) {
  jclass cls = (*env)->FindClass(env, "com/sap/security/core/server/vsi/service/AdapterInstance");
  int r = cls != NULL && (*env)->IsInstanceOf(env, obj, cls);
  if (cls != NULL) (*env)->DeleteLocalRef(env, cls);
  return r;
}

/* the parameter table of an adapter or an instance, with the lock that guards it */
static params_t *params_of(JNIEnv *env, jobject obj, pthread_mutex_t **lock) {
  if (obj == NULL) return NULL;
  if (is_instance(env, obj)) {
    instance_t *in = instance_of(env, obj);
    if (in == NULL) return NULL;
    *lock = &in->adapter->lock;
    return &in->params;
  } else {
    adapter_t *a = adapter_of(env, obj);
    if (a == NULL) return NULL;
    *lock = &a->lock;
    return &a->params;
  }
}

JNIEXPORT jint JNIFN(initVSA)(JNIEnv *env, jclass cls, jstring config, jobject vsa) {
  adapter_t *a;
  char *path, info[512];
  if (vsa == NULL) return VSI_E_NULL_PARAM;
  a = calloc(1, sizeof(adapter_t));
  if (a == NULL) return fail(env, vsa, VSI_E_NO_SPACE, "VSI_E_NO_SPACE", "no memory for the adapter");
  pthread_mutex_init(&a->lock, NULL);
  a->refs = 1;
  params_set_defaults(&a->params);
  path = jstr(env, config);
  snprintf(info, sizeof info, "Virus scan adapter stand-in with built-in engine %s%s%s",
           ENGINE_VERSION, path != NULL ? "; configured adapter path (not loaded): " : "",
           path != NULL ? path : "");
  set_handle(env, vsa, a);
  set_string(env, vsa, "m_VendorVsaName", VSA_VENDOR);
  set_string(env, vsa, "m_VendorInfoText", info);
  set_int(env, vsa, "m_MajVsaVersion", VSA_MAJOR);
  set_int(env, vsa, "m_MinVsaVersion", VSA_MINOR);
  set_int(env, vsa, "m_NumberOfParameters", NPARAMS);
  trace(TRACE_VSA, "initVSA %s", path != NULL ? path : "(default)");
  free(path);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(endVSA)(JNIEnv *env, jclass cls, jobject vsa) {
  adapter_t *a = adapter_of(env, vsa);
  if (a == NULL) return fail(env, vsa, VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "adapter not initialised");
  a->ended = 1;
  set_handle(env, vsa, NULL);
  trace(TRACE_VSA, "endVSA");
  adapter_release(a);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(reloadVSA)(JNIEnv *env, jclass cls, jobject vsa) {
  adapter_t *a = adapter_of(env, vsa);
  if (a == NULL) return fail(env, vsa, VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "adapter not initialised");
  trace(TRACE_VSA, "reloadVSA");
  return VSI_OK;
}

JNIEXPORT jint JNIFN(loadPool)(JNIEnv *env, jclass cls, jobject vsa, jint size, jboolean useCLV) {
  adapter_t *a = adapter_of(env, vsa);
  if (a == NULL) return fail(env, vsa, VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "adapter not initialised");
  if (size < 0) return fail(env, vsa, VSI_E_INVALID_PARAM, "VSI_E_INVALID_PARAM", "negative pool size");
  pthread_mutex_lock(&a->lock);
  a->pool_size = size;
  a->pool_loaded = 1;
  pthread_mutex_unlock(&a->lock);
  trace(TRACE_VSA, "loadPool %d", (int)size);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(freePool)(JNIEnv *env, jclass cls, jobject vsa) {
  adapter_t *a = adapter_of(env, vsa);
  if (a == NULL) return fail(env, vsa, VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "adapter not initialised");
  a->pool_loaded = 0;
  return VSI_OK;
}

JNIEXPORT jint JNIFN(setPoolSize)(JNIEnv *env, jclass cls, jobject vsa, jint size) {
  adapter_t *a = adapter_of(env, vsa);
  if (a == NULL) return VSI_E_INVALID_HANDLE;
  if (size < 0) return VSI_E_INVALID_PARAM;
  a->pool_size = size;
  return VSI_OK;
}

JNIEXPORT jint JNIFN(getPoolSize)(JNIEnv *env, jclass cls, jobject vsa) {
  adapter_t *a = adapter_of(env, vsa);
  return a == NULL ? 0 : a->pool_size;
}

JNIEXPORT jint JNIFN(createInstance)(JNIEnv *env, jclass cls, jobject vsa, jobject ai) {
  adapter_t *a = adapter_of(env, vsa);
  instance_t *in;
  if (ai == NULL) return VSI_E_NULL_PARAM;
  if (a == NULL) return fail(env, ai, VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "adapter not initialised");
  in = calloc(1, sizeof(instance_t));
  if (in == NULL) return fail(env, ai, VSI_E_NO_SPACE, "VSI_E_NO_SPACE", "no memory for the instance");
  pthread_mutex_lock(&a->lock);
  a->refs++;
  params_copy(&in->params, &a->params);
  pthread_mutex_unlock(&a->lock);
  in->adapter = a;
  set_handle(env, ai, in);
  set_int(env, ai, "m_NumberOfParameters", NPARAMS);
  trace(TRACE_VSA, "createInstance %p", (void *)in);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(freeInstance)(JNIEnv *env, jclass cls, jobject ai) {
  instance_t *in = instance_of(env, ai);
  /* an instance is handed back again when it is finalized: nothing left to free */
  if (in == NULL) return ai == NULL ? VSI_E_NULL_PARAM : VSI_OK;
  set_handle(env, ai, NULL);
  results_clear(in);
  params_free(&in->params);
  adapter_release(in->adapter);
  trace(TRACE_VSA, "freeInstance %p", (void *)in);
  free(in);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(setDefaultConfig)(JNIEnv *env, jclass cls, jobject obj) {
  pthread_mutex_t *lock = NULL;
  params_t *p = params_of(env, obj, &lock);
  if (p == NULL) return obj == NULL ? VSI_E_NULL_PARAM : VSI_E_INVALID_HANDLE;
  pthread_mutex_lock(lock);
  if (is_instance(env, obj)) params_copy(p, &instance_of(env, obj)->adapter->params);
  else params_set_defaults(p);
  pthread_mutex_unlock(lock);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(setParameter)(JNIEnv *env, jclass cls, jobject obj, jobject parameter) {
  pthread_mutex_t *lock = NULL;
  params_t *p = params_of(env, obj, &lock);
  jclass pc;
  jmethodID m;
  char *name, *type, *value, msg[256];
  int idx, known = 0, i, rc = VSI_OK;
  if (p == NULL) return obj == NULL ? VSI_E_NULL_PARAM : VSI_E_INVALID_HANDLE;
  if (parameter == NULL) return VSI_E_NULL_PARAM;
  pc = (*env)->GetObjectClass(env, parameter);
  m = (*env)->GetMethodID(env, pc, "getParameterName", "()Ljava/lang/String;");
  name = jstr(env, (jstring)(*env)->CallObjectMethod(env, parameter, m));
  m = (*env)->GetMethodID(env, pc, "getParamterType", "()Ljava/lang/String;");
  type = jstr(env, (jstring)(*env)->CallObjectMethod(env, parameter, m));
  m = (*env)->GetMethodID(env, pc, "getParameterValue", "()Ljava/lang/String;");
  value = jstr(env, (jstring)(*env)->CallObjectMethod(env, parameter, m));
  (*env)->DeleteLocalRef(env, pc);
  idx = param_index(name);
  for (i = 0; type != NULL && PARAM_TYPES[i] != NULL; i++) known |= strcasecmp(type, PARAM_TYPES[i]) == 0;
  if (idx < 0) {
    snprintf(msg, sizeof msg, "parameter %s is not supported", name != NULL ? name : "null");
    rc = fail(env, obj, VSI_E_PARAM_UNSUPPORTED, "VSI_E_PARAM_UNSUPPORTED", msg);
  } else if (!known) {
    snprintf(msg, sizeof msg, "type %s of parameter %s is unknown", type != NULL ? type : "null", name);
    rc = fail(env, obj, VSI_E_INVALID_PARAM_TYPE, "VSI_E_INVALID_PARAM_TYPE", msg);
  } else if (strcmp(PARAM_DEFTYPES[idx], "SIZE_T") == 0
             && (value == NULL || *value == 0 || strspn(value, "0123456789") != strlen(value))) {
    snprintf(msg, sizeof msg, "value %s of parameter %s is no size", value != NULL ? value : "null", name);
    rc = fail(env, obj, VSI_E_CONVERSION_FAILED, "VSI_E_CONVERSION_FAILED", msg);
  } else {
    pthread_mutex_lock(lock);
    free(p->values[idx]);
    p->values[idx] = dupstr(value != NULL ? value : "");
    pthread_mutex_unlock(lock);
    trace(TRACE_PARAMETERS, "setParameter %s=%s", PARAM_NAMES[idx], value != NULL ? value : "");
  }
  free(name); free(type); free(value);
  return rc;
}

JNIEXPORT jint JNIFN(getParameter)(JNIEnv *env, jclass cls, jobject obj, jobject parameter) {
  pthread_mutex_t *lock = NULL;
  params_t *p = params_of(env, obj, &lock);
  jclass pc;
  jmethodID m;
  char *name, *value;
  int idx;
  if (p == NULL) return obj == NULL ? VSI_E_NULL_PARAM : VSI_E_INVALID_HANDLE;
  if (parameter == NULL) return VSI_E_NULL_PARAM;
  pc = (*env)->GetObjectClass(env, parameter);
  m = (*env)->GetMethodID(env, pc, "getParameterName", "()Ljava/lang/String;");
  name = jstr(env, (jstring)(*env)->CallObjectMethod(env, parameter, m));
  (*env)->DeleteLocalRef(env, pc);
  idx = param_index(name);
  free(name);
  if (idx < 0) return VSI_E_INVALID_PARAM;
  pthread_mutex_lock(lock);
  value = dupstr(p->values[idx]);
  pthread_mutex_unlock(lock);
  set_string(env, parameter, "m_ParameterName", PARAM_NAMES[idx]);
  set_string(env, parameter, "m_ParameterType", PARAM_DEFTYPES[idx]);
  set_string(env, parameter, "m_ParameterValue", value);
  free(value);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(getParameters)(JNIEnv *env, jclass cls, jobject obj, jobject list) {
  pthread_mutex_t *lock = NULL;
  params_t *p = params_of(env, obj, &lock);
  params_t copy = {{NULL}};
  int i, rc = VSI_OK;
  if (p == NULL) return obj == NULL ? VSI_E_NULL_PARAM : VSI_E_INVALID_HANDLE;
  if (list == NULL) return VSI_E_NULL_PARAM;
  pthread_mutex_lock(lock);
  params_copy(&copy, p);
  pthread_mutex_unlock(lock);
  for (i = 0; i < NPARAMS && rc == VSI_OK; i++) {
    jstring n = newstr(env, PARAM_NAMES[i]), t = newstr(env, PARAM_DEFTYPES[i]), v = newstr(env, copy.values[i]);
    jobject param = new_object(env, "com/sap/security/core/server/vsi/api/Parameter",
                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", n, t, v);
    rc = param == NULL ? VSI_E_NO_SPACE : add_to(env, list, param);
    (*env)->DeleteLocalRef(env, n); (*env)->DeleteLocalRef(env, t); (*env)->DeleteLocalRef(env, v);
  }
  params_free(&copy);
  return rc;
}

JNIEXPORT jint JNIFN(setTrace)(JNIEnv *env, jclass cls, jstring file, jlong level) {
  char *name = jstr(env, file);
  FILE *f;
  if (name == NULL) return VSI_E_NULL_PARAM;
  f = fopen(name, "a");
  free(name);
  if (f == NULL) return VSI_E_INVALID_PARAM;
  pthread_mutex_lock(&g_lock);
  if (g_trace != NULL) fclose(g_trace);
  g_trace = f;
  g_trace_level = level;
  pthread_mutex_unlock(&g_lock);
  trace(~0L, "trace started, level 0x%lx", (long)level);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(setTraceLevel)(JNIEnv *env, jclass cls, jlong level) {
  pthread_mutex_lock(&g_lock);
  g_trace_level = level;
  pthread_mutex_unlock(&g_lock);
  return VSI_OK;
}

JNIEXPORT jint JNIFN(getTraceLevel)(JNIEnv *env, jclass cls) {
  return (jint)g_trace_level;
}

JNIEXPORT jint JNIFN(vsaScan)(JNIEnv *env, jclass cls, jobject ai, jlong source, jlong actions,
                              jstring jname, jbyteArray content, jlong length, jlong jobId) {
  instance_t *in = instance_of(env, ai);
  char *name, why[512];
  unsigned char *data = NULL;
  size_t len = 0;
  int rc;
  if (in == NULL) return fail(env, ai, VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "instance not created or freed");
  results_clear(in);
  name = jstr(env, jname);
  if (name == NULL) name = dupstr("");
  if (source == VSA_SP_BYTES) {
    jsize alen;
    if (content == NULL) { free(name); return fail(env, ai, VSI_E_NULL_PARAM, "VSI_E_NULL_PARAM", "no content"); }
    alen = (*env)->GetArrayLength(env, content);
    len = length < 0 || length > alen ? (size_t)alen : (size_t)length;
    data = malloc(len > 0 ? len : 1);
    if (data == NULL) { free(name); return fail(env, ai, VSI_E_NO_SPACE, "VSI_E_NO_SPACE", "no memory"); }
    (*env)->GetByteArrayRegion(env, content, 0, (jsize)len, (jbyte *)data);
  } else if (source == VSA_SP_FILE) {
    data = read_file(name, &len, why, sizeof why);
    if (data == NULL) {
      in->scanned = 1;
      add_error(in, VSI_E_INVALID_SCANOBJECT, why, name, -1);
      set_long(env, ai, "m_ScannedObjects", 0);
      set_long(env, ai, "m_NotScannedObjects", 1);
      set_long(env, ai, "m_CleanObjects", 0);
      set_long(env, ai, "m_Infections", 0);
      set_long(env, ai, "m_ScanErrors", 1);
      set_long(env, ai, "m_ObjectType", source);
      rc = fail(env, ai, VSI_E_INVALID_SCANOBJECT, "VSI_E_INVALID_SCANOBJECT", why);
      free(name);
      return rc;
    }
  } else {
    free(name);
    return fail(env, ai, VSI_E_NOT_SUPPORTED, "VSI_E_NOT_SUPPORTED", "only bytes and files are scanned");
  }

  rc = scan_content(in, (long)actions, name, data, len);
  in->scanned = 1;
  set_long(env, ai, "m_ScannedObjects", rc == VSI_E_NOT_SCANNED ? 0 : 1);
  set_long(env, ai, "m_NotScannedObjects", rc == VSI_E_NOT_SCANNED ? 1 : 0);
  set_long(env, ai, "m_CleanObjects", rc == VSI_OK ? 1 : 0);
  set_long(env, ai, "m_Infections", in->ninf);
  set_long(env, ai, "m_ScanErrors", in->nerr);
  set_long(env, ai, "m_ObjectType", source);
  if ((long)actions & VSA_AP_CLEAN) set_long(env, ai, "m_CleanedLength", 0);
  if (jobId > 0) set_long(env, ai, "m_JobID", jobId);
  if (rc == VSI_OK) {
    set_string(env, ai, "m_lastError", NULL);
    set_string(env, ai, "m_lastErrorDescription", NULL);
  } else if (rc < 0) {
    set_string(env, ai, "m_lastError", rc == VSI_E_CLEAN_FAILED ? "VSI_E_CLEAN_FAILED"
               : rc == VSI_E_MACRO_FOUND ? "VSI_E_MACRO_FOUND"
               : rc == VSI_E_BLOCKED ? "VSI_E_BLOCKED_BY_POLICY" : "VSI_E_VIRUS_FOUND");
    set_string(env, ai, "m_lastErrorDescription", in->inf[0].text);
  } else {
    set_string(env, ai, "m_lastError", "VSI_E_NOT_SCANNED");
    set_string(env, ai, "m_lastErrorDescription", in->nerr > 0 ? in->err[0].text : NULL);
  }
  trace(rc < 0 ? TRACE_VIRUS : TRACE_INFO, "scan %s (%lu bytes, actions %ld): rc %d, %d finding(s)",
        name, (unsigned long)len, (long)actions, rc, in->ninf);
  free(data);
  free(name);
  return rc;
}

/* the engine was built with this library: its date is the build date */
static jlong build_date(void) {
  struct tm tm;
  memset(&tm, 0, sizeof tm);
  if (strptime(__DATE__ " " __TIME__, "%b %d %Y %H:%M:%S", &tm) == NULL) return 0;
  tm.tm_isdst = -1;
  return (jlong)mktime(&tm) * 1000;
}

JNIEXPORT jobject JNIFN(getEngine)(JNIEnv *env, jclass cls, jobject ai) {
  jstring v;
  jobject engine;
  if (instance_of(env, ai) == NULL) return NULL;
  v = newstr(env, ENGINE_VERSION);
  engine = new_object(env, "com/sap/security/core/server/vsi/api/Engine",
                      "(IILjava/lang/String;JJS)V", (jint)VSA_MAJOR, (jint)VSA_MINOR, v,
                      build_date(), (jlong)1, (jshort)2);
  (*env)->DeleteLocalRef(env, v);
  return engine;
}

JNIEXPORT jint JNIFN(getDrivers)(JNIEnv *env, jclass cls, jobject ai, jobject list) {
  static const char *names[] = {"signature (EICAR test string)", "content (MIME type, active content)"};
  static const long known[] = {1, 0};
  int i, rc = VSI_OK;
  if (instance_of(env, ai) == NULL) return VSI_E_INVALID_HANDLE;
  if (list == NULL) return VSI_E_NULL_PARAM;
  for (i = 0; i < 2 && rc == VSI_OK; i++) {
    jstring n = newstr(env, names[i]);
    jobject d = new_object(env, "com/sap/security/core/server/vsi/api/Driver",
                           "(IILjava/lang/String;JJ)V", (jint)VSA_MAJOR, (jint)VSA_MINOR, n,
                           build_date(), (jlong)known[i]);
    rc = d == NULL ? VSI_E_NO_SPACE : add_to(env, list, d);
    (*env)->DeleteLocalRef(env, n);
  }
  return rc;
}

JNIEXPORT jint JNIFN(getInfections)(JNIEnv *env, jclass cls, jobject ai, jobject list) {
  instance_t *in = instance_of(env, ai);
  int i, rc = VSI_OK;
  if (in == NULL) return VSI_E_INVALID_HANDLE;
  if (list == NULL) return VSI_E_NULL_PARAM;
  if (!in->scanned) return VSI_E_NO_SCANINFO;
  for (i = 0; i < in->ninf && rc == VSI_OK; i++) {
    infection_t *f = &in->inf[i];
    jstring n = newstr(env, f->name), o = newstr(env, f->object), t = newstr(env, f->text);
    jobject inf = new_object(env, "com/sap/security/core/server/vsi/api/Infection",
                             "(ZJJLjava/lang/String;Ljava/lang/String;JLjava/lang/String;)V",
                             (jboolean)f->repairable, (jlong)f->rc, (jlong)f->id, n, o,
                             (jlong)f->size, t);
    rc = inf == NULL ? VSI_E_NO_SPACE : add_to(env, list, inf);
    (*env)->DeleteLocalRef(env, n); (*env)->DeleteLocalRef(env, o); (*env)->DeleteLocalRef(env, t);
  }
  return rc;
}

JNIEXPORT jint JNIFN(getScanErrors)(JNIEnv *env, jclass cls, jobject ai, jobject list) {
  instance_t *in = instance_of(env, ai);
  int i, rc = VSI_OK;
  if (in == NULL) return VSI_E_INVALID_HANDLE;
  if (list == NULL) return VSI_E_NULL_PARAM;
  if (!in->scanned) return VSI_E_NO_SCANINFO;
  for (i = 0; i < in->nerr && rc == VSI_OK; i++) {
    scanerror_t *e = &in->err[i];
    jstring t = newstr(env, e->text), o = newstr(env, e->object);
    jobject err = new_object(env, "com/sap/security/core/server/vsi/api/ScanError",
                             "(JJLjava/lang/String;Ljava/lang/String;J)V", (jlong)e->severity,
                             (jlong)e->rc, t, o, (jlong)e->size);
    rc = err == NULL ? VSI_E_NO_SPACE : add_to(env, list, err);
    (*env)->DeleteLocalRef(env, t); (*env)->DeleteLocalRef(env, o);
  }
  return rc;
}

JNIEXPORT jint JNIFN(getContentInfos)(JNIEnv *env, jclass cls, jobject ai, jobject list) {
  instance_t *in = instance_of(env, ai);
  int i, rc = VSI_OK;
  if (in == NULL) return VSI_E_INVALID_HANDLE;
  if (list == NULL) return VSI_E_NULL_PARAM;
  if (!in->scanned) return VSI_E_NO_SCANINFO;
  for (i = 0; i < in->nci && rc == VSI_OK; i++) {
    contentinfo_t *c = &in->ci[i];
    jstring e = newstr(env, c->ext), t = newstr(env, c->type), o = newstr(env, c->object);
    jobject ci = new_object(env, "com/sap/security/core/server/vsi/api/ContentInfo",
                            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V", e, t, o,
                            (jlong)c->size);
    rc = ci == NULL ? VSI_E_NO_SPACE : add_to(env, list, ci);
    (*env)->DeleteLocalRef(env, e); (*env)->DeleteLocalRef(env, t); (*env)->DeleteLocalRef(env, o);
  }
  return rc;
}

/* infoNumber 1: this instance; any other: its adapter */
JNIEXPORT jint JNIFN(getInstanceInfo)(JNIEnv *env, jclass cls, jobject ai, jint infoNumber, jobject infos) {
  instance_t *in = instance_of(env, ai);
  char line[256];
  if (in == NULL) return VSI_E_INVALID_HANDLE;
  if (infos == NULL) return VSI_E_NULL_PARAM;
  if (infoNumber == 1) {
    snprintf(line, sizeof line, "instance %p: last scan %s, %d infection(s), %d scan error(s)",
             (void *)in, in->scanned ? "done" : "none", in->ninf, in->nerr);
  } else {
    pthread_mutex_lock(&in->adapter->lock);
    snprintf(line, sizeof line, "adapter %p: %d instance(s), pool size %d%s", (void *)in->adapter,
             in->adapter->refs - (in->adapter->ended ? 0 : 1), in->adapter->pool_size,
             in->adapter->pool_loaded ? " (loaded)" : "");
    pthread_mutex_unlock(&in->adapter->lock);
  }
  return add_to(env, infos, newstr(env, line));
}

/* puts the adapter's text for a return code into m_lastError / m_lastErrorDescription */
JNIEXPORT jint JNIFN(getErrorInfo)(JNIEnv *env, jclass cls, jobject obj, jint errorCode) {
  static const struct { int rc; const char *key; const char *text; } texts[] = {
    {VSI_E_CLEAN_FAILED, "VSI_E_CLEAN_FAILED", "the object could not be cleaned"},
    {VSI_E_BLOCKED, "VSI_E_BLOCKED_BY_POLICY", "the object is blocked by a policy parameter"},
    {VSI_E_MACRO_FOUND, "VSI_E_MACRO_FOUND", "active content found"},
    {VSI_E_VIRUS_FOUND, "VSI_E_VIRUS_FOUND", "a virus was found"},
    {VSI_OK, "VSI_OK", "no error"},
    {VSI_E_NO_SPACE, "VSI_E_NO_SPACE", "no memory"},
    {VSI_E_NULL_PARAM, "VSI_E_NULL_PARAM", "a required argument is null"},
    {VSI_E_INVALID_PARAM, "VSI_E_INVALID_PARAM", "an argument is invalid"},
    {VSI_E_INVALID_HANDLE, "VSI_E_INVALID_HANDLE", "adapter or instance handle is invalid"},
    {VSI_E_NOT_SUPPORTED, "VSI_E_NOT_SUPPORTED", "the request is not supported"},
    {VSI_E_INVALID_SCANOBJECT, "VSI_E_INVALID_SCANOBJECT", "the object cannot be read"},
    {VSI_E_NOT_SCANNED, "VSI_E_NOT_SCANNED", "the object was not scanned"},
    {VSI_E_INVALID_PARAM_TYPE, "VSI_E_INVALID_PARAM_TYPE", "unknown parameter type"},
    {VSI_E_PARAM_UNSUPPORTED, "VSI_E_PARAM_UNSUPPORTED", "unknown parameter"},
    {VSI_E_CONVERSION_FAILED, "VSI_E_CONVERSION_FAILED", "the parameter value does not fit its type"},
    {VSI_E_NO_SCANINFO, "VSI_E_NO_SCANINFO", "no scan information available"},
  };
  size_t i;
  if (obj == NULL) return VSI_E_NULL_PARAM;
  for (i = 0; i < sizeof texts / sizeof texts[0]; i++) {
    if (texts[i].rc == errorCode) {
      set_string(env, obj, "m_lastError", texts[i].key);
      set_string(env, obj, "m_lastErrorDescription", texts[i].text);
      return VSI_OK;
    }
  }
  return VSI_E_INVALID_PARAM;
}
