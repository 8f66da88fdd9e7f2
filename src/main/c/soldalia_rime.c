/*
 * JNI bridge between com.soldalia.ime.RimeNative and librime's C API (rime_api.h).
 *
 * Build (Linux):
 *   gcc -shared -fPIC -O2 -Wall -std=c11 -D_GNU_SOURCE \
 *       -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o target/native/libsoldalia_rime.so src/main/c/soldalia_rime.c -lrime -lpthread
 *
 * Only the required natives are defined. runtimeStatus, setHostContext, setTouchPoints,
 * nextCharacters, scoreTexts and confirmedText are left out on purpose: the Java side treats
 * their absence (UnsatisfiedLinkError) as "capability not available".
 *
 * Session handles given to Java are not librime session ids. Each handle names a slot that
 * remembers its schema, its glass_* options and its librime session, so the library can
 * rebuild the librime session behind a handle (after re-deploying a schema for fuzzy-pinyin
 * changes, or while a user dictionary is backed up or restored) without Java noticing.
 *
 * State wire (RimeSession.State): input, preedit, commit, pendingInput, "\x1eGLASS_CANDIDATES_V2",
 * then (text, comment, flags) per candidate. The commit field is filled only by readState, which
 * drains librime's commit buffer, so each committed text is reported exactly once.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <rime_api.h>
#include <rime_levers_api.h>

#define MAX_SLOTS 64
#define MAX_CANDIDATES 512
#define V2_MARKER "\x1eGLASS_CANDIDATES_V2"

enum { MODE_PINYIN, MODE_NINE, MODE_ZHUYIN, MODE_DOUBLE };

/* Candidate flag bits understood by RimeEngine.candidates. */
enum { FLAG_RANKING_KNOWN = 1, FLAG_USER_SELECTED = 2, FLAG_EXACT = 4, FLAG_CORRECTED = 8 };

/* Assist state bits: 0..10 = fuzzy rules in InputAssistSettings.RULES order, 11 = key
 * correction rules (full pinyin schemas only). */
#define ASSIST_CORRECTION (1u << 11)
#define FUZZY_COUNT 11

static const char *const FUZZY_OPTIONS[FUZZY_COUNT] = {
    "glass_fuzzy_z_zh", "glass_fuzzy_c_ch", "glass_fuzzy_s_sh", "glass_fuzzy_l_n",
    "glass_fuzzy_f_h", "glass_fuzzy_r_l", "glass_fuzzy_an_ang", "glass_fuzzy_en_eng",
    "glass_fuzzy_in_ing", "glass_fuzzy_ian_iang", "glass_fuzzy_uan_uang",
};

/* Spelling algebra applied to the full (or terra, tone-numbered) pinyin spellings before each
 * schema's own rules. Both directions are derived, so either spelling finds both syllables. */
static const char *const FUZZY_RULES[FUZZY_COUNT][2] = {
    {"derive/^zh/z/", "derive/^z([aeiou])/zh$1/"},
    {"derive/^ch/c/", "derive/^c([aeiou])/ch$1/"},
    {"derive/^sh/s/", "derive/^s([aeiou])/sh$1/"},
    {"derive/^l/n/", "derive/^n/l/"},
    {"derive/^f/h/", "derive/^h/f/"},
    {"derive/^r/l/", "derive/^l/r/"},
    {"derive/(^|[^iu])an([1-5]?)$/$1ang$2/", "derive/(^|[^iu])ang([1-5]?)$/$1an$2/"},
    {"derive/en([1-5]?)$/eng$1/", "derive/eng([1-5]?)$/en$1/"},
    {"derive/in([1-5]?)$/ing$1/", "derive/ing([1-5]?)$/in$1/"},
    {"derive/ian([1-5]?)$/iang$1/", "derive/iang([1-5]?)$/ian$1/"},
    {"derive/uan([1-5]?)$/uang$1/", "derive/uang([1-5]?)$/uan$1/"},
};

/* Common key slips (the key_correction set of the Debian pinyin.yaml). */
static const char *const CORRECTION_RULES[] = {
    "derive/([aeiou])ng$/$1gn/",
    "derive/([dtngkhrzcs])o(u|ng)$/$1o/",
    "derive/ong$/on/",
    "derive/ao$/oa/",
    "derive/([iu])a(o|ng?)$/a$1$2/",
};

typedef struct {
  int used;
  uint32_t serial;
  RimeSessionId rid;
  char schema[96];
  int mode;
  int private_schema;
  unsigned desired_assist; /* fuzzy bits plus the correction bit as asked by setOption */
  int correction_off;
  unsigned fuzzy;
} Slot;

typedef struct {
  char schema[96];
  unsigned state;
} AssistState;

static RimeApi *rime;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rime_setup_done;
static int rime_ready;
static char shared_dir[PATH_MAX];
static char user_dir[PATH_MAX];
static Slot slots[MAX_SLOTS];
static uint32_t next_serial = 1;
static AssistState assist_states[64];
static int assist_state_count;

/* Background decode: process wide, deliberately lock free. */
static atomic_int decode_active;
static atomic_int decode_cancelled;

/* ------------------------------------------------------------------ strings */

typedef struct {
  char *data;
  size_t len;
  size_t cap;
} Buf;

static void buf_reserve(Buf *b, size_t extra) {
  if (b->len + extra + 1 <= b->cap) return;
  size_t cap = b->cap ? b->cap : 64;
  while (cap < b->len + extra + 1) cap *= 2;
  char *p = realloc(b->data, cap);
  if (!p) abort();
  b->data = p;
  b->cap = cap;
}

static void buf_add(Buf *b, const char *s, size_t n) {
  buf_reserve(b, n);
  memcpy(b->data + b->len, s, n);
  b->len += n;
  b->data[b->len] = 0;
}

static void buf_puts(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static const char *buf_str(Buf *b) {
  if (!b->data) buf_reserve(b, 0), b->data[0] = 0;
  return b->data;
}

/* UTF-8 (as librime produces it) to a Java string. NewStringUTF expects modified UTF-8 and
 * mangles 4-byte sequences (CJK extension B, emoji), so the conversion is done by hand. */
static jstring utf8_to_jstring(JNIEnv *env, const char *s) {
  if (!s) s = "";
  size_t n = strlen(s);
  jchar *out = malloc((n + 1) * sizeof(jchar));
  if (!out) return NULL;
  size_t o = 0;
  const unsigned char *p = (const unsigned char *)s;
  const unsigned char *end = p + n;
  while (p < end) {
    uint32_t c = *p;
    int extra;
    if (c < 0x80) {
      extra = 0;
    } else if ((c & 0xE0) == 0xC0) {
      c &= 0x1F;
      extra = 1;
    } else if ((c & 0xF0) == 0xE0) {
      c &= 0x0F;
      extra = 2;
    } else if ((c & 0xF8) == 0xF0) {
      c &= 0x07;
      extra = 3;
    } else {
      out[o++] = 0xFFFD;
      p++;
      continue;
    }
    if (end - p <= extra) {
      out[o++] = 0xFFFD;
      break;
    }
    int ok = 1;
    for (int i = 1; i <= extra; ++i) {
      if ((p[i] & 0xC0) != 0x80) {
        ok = 0;
        break;
      }
      c = (c << 6) | (p[i] & 0x3F);
    }
    if (!ok) {
      out[o++] = 0xFFFD;
      p++;
      continue;
    }
    p += extra + 1;
    if (c >= 0x10000 && c <= 0x10FFFF) {
      c -= 0x10000;
      out[o++] = (jchar)(0xD800 + (c >> 10));
      out[o++] = (jchar)(0xDC00 + (c & 0x3FF));
    } else if (c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) {
      out[o++] = 0xFFFD;
    } else {
      out[o++] = (jchar)c;
    }
  }
  jstring result = (*env)->NewString(env, out, (jsize)o);
  free(out);
  return result;
}

/* Java string to standard UTF-8 (malloc'ed; NULL for a null string). */
static char *jstring_to_utf8(JNIEnv *env, jstring str) {
  if (!str) return NULL;
  jsize n = (*env)->GetStringLength(env, str);
  const jchar *chars = (*env)->GetStringChars(env, str, NULL);
  if (!chars) return NULL;
  char *out = malloc((size_t)n * 3 + 1);
  if (!out) {
    (*env)->ReleaseStringChars(env, str, chars);
    return NULL;
  }
  size_t o = 0;
  for (jsize i = 0; i < n; ++i) {
    uint32_t c = chars[i];
    if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
      c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
      ++i;
    } else if (c >= 0xD800 && c <= 0xDFFF) {
      c = 0xFFFD;
    }
    if (c < 0x80) {
      out[o++] = (char)c;
    } else if (c < 0x800) {
      out[o++] = (char)(0xC0 | (c >> 6));
      out[o++] = (char)(0x80 | (c & 0x3F));
    } else if (c < 0x10000) {
      out[o++] = (char)(0xE0 | (c >> 12));
      out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
      out[o++] = (char)(0x80 | (c & 0x3F));
    } else {
      out[o++] = (char)(0xF0 | (c >> 18));
      out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
      out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
      out[o++] = (char)(0x80 | (c & 0x3F));
    }
  }
  out[o] = 0;
  (*env)->ReleaseStringChars(env, str, chars);
  return out;
}

/* ------------------------------------------------------------------ files */

static int make_dirs(const char *path) {
  char tmp[PATH_MAX];
  size_t n = strlen(path);
  if (n == 0 || n >= sizeof tmp) return -1;
  memcpy(tmp, path, n + 1);
  for (char *p = tmp + 1; *p; ++p) {
    if (*p == '/') {
      *p = 0;
      if (mkdir(tmp, 0700) != 0 && errno != EEXIST) return -1;
      *p = '/';
    }
  }
  if (mkdir(tmp, 0700) != 0 && errno != EEXIST) return -1;
  return 0;
}

static int is_file(const char *path) {
  struct stat st;
  return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static int copy_file(const char *from, const char *to) {
  FILE *in = fopen(from, "rb");
  if (!in) return -1;
  FILE *out = fopen(to, "wb");
  if (!out) {
    fclose(in);
    return -1;
  }
  char buf[32768];
  size_t n;
  int rc = 0;
  while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
    if (fwrite(buf, 1, n, out) != n) {
      rc = -1;
      break;
    }
  }
  if (ferror(in)) rc = -1;
  fclose(in);
  if (fclose(out) != 0) rc = -1;
  return rc;
}

/* Writes content to path through a temporary sibling and a rename. */
static int write_file_atomic(const char *path, const char *content) {
  char tmp[PATH_MAX];
  if (snprintf(tmp, sizeof tmp, "%s.tmp", path) >= (int)sizeof tmp) return -1;
  FILE *f = fopen(tmp, "wb");
  if (!f) return -1;
  size_t n = strlen(content);
  int ok = fwrite(content, 1, n, f) == n;
  if (fclose(f) != 0) ok = 0;
  if (!ok || rename(tmp, path) != 0) {
    unlink(tmp);
    return -1;
  }
  return 0;
}

/* ------------------------------------------------------------------ schemas */

static int schema_mode(const char *schema) {
  if (strncmp(schema, "glass_nine", 10) == 0) return MODE_NINE;
  if (strncmp(schema, "glass_zhuyin", 12) == 0) return MODE_ZHUYIN;
  if (strncmp(schema, "glass_double_", 13) == 0) return MODE_DOUBLE;
  return MODE_PINYIN;
}

static int schema_private(const char *schema) {
  size_t n = strlen(schema);
  return n > 8 && strcmp(schema + n - 8, "_private") == 0;
}

static int schema_takes_correction(const char *schema) {
  return strncmp(schema, "glass_pinyin", 12) == 0;
}

static int valid_schema_id(const char *id) {
  size_t n = strlen(id);
  if (n == 0 || n >= 80) return 0;
  for (size_t i = 0; i < n; ++i) {
    char c = id[i];
    if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) return 0;
  }
  return 1;
}

/* The state a schema's assist file should hold for a slot's options. */
static unsigned wanted_state(const char *schema, unsigned fuzzy, int correction_off) {
  unsigned state = fuzzy & ((1u << FUZZY_COUNT) - 1);
  if (schema_takes_correction(schema) && !correction_off) state |= ASSIST_CORRECTION;
  return state;
}

static void assist_path(const char *schema, char *out, size_t size) {
  snprintf(out, size, "%s/%s.assist.yaml", user_dir, schema);
}

static int write_assist_file(const char *schema, unsigned state) {
  Buf b = {0};
  char line[256];
  snprintf(line, sizeof line,
           "# Written by libsoldalia_rime for the glass_* switches; do not edit.\n"
           "# glass-assist-state: %u\n"
           "algebra:\n  __append:\n",
           state);
  buf_puts(&b, line);
  int rules = 0;
  for (int i = 0; i < FUZZY_COUNT; ++i) {
    if (!(state & (1u << i))) continue;
    for (int j = 0; j < 2; ++j) {
      snprintf(line, sizeof line, "    - \"%s\"\n", FUZZY_RULES[i][j]);
      buf_puts(&b, line);
      ++rules;
    }
  }
  if (state & ASSIST_CORRECTION) {
    for (size_t i = 0; i < sizeof CORRECTION_RULES / sizeof *CORRECTION_RULES; ++i) {
      snprintf(line, sizeof line, "    - \"%s\"\n", CORRECTION_RULES[i]);
      buf_puts(&b, line);
      ++rules;
    }
  }
  if (rules == 0) {
    /* An empty __append list keeps the file valid. */
    b.len -= strlen("  __append:\n");
    b.data[b.len] = 0;
    buf_puts(&b, "  __append: []\n");
  }
  char path[PATH_MAX];
  assist_path(schema, path, sizeof path);
  int rc = write_file_atomic(path, buf_str(&b));
  free(b.data);
  return rc;
}

/* Reads the state recorded in a schema's assist file; -1 when the file is missing. */
static long read_assist_file(const char *schema) {
  char path[PATH_MAX];
  assist_path(schema, path, sizeof path);
  FILE *f = fopen(path, "rb");
  if (!f) return -1;
  char line[256];
  long state = -1;
  while (fgets(line, sizeof line, f)) {
    const char *tag = strstr(line, "glass-assist-state: ");
    if (tag) {
      state = strtol(tag + strlen("glass-assist-state: "), NULL, 10);
      break;
    }
  }
  fclose(f);
  return state;
}

static AssistState *assist_state(const char *schema) {
  for (int i = 0; i < assist_state_count; ++i)
    if (strcmp(assist_states[i].schema, schema) == 0) return &assist_states[i];
  if (assist_state_count >= (int)(sizeof assist_states / sizeof *assist_states)) return NULL;
  AssistState *s = &assist_states[assist_state_count++];
  snprintf(s->schema, sizeof s->schema, "%s", schema);
  long state = read_assist_file(schema);
  if (state < 0) {
    /* Never deployed with an assist file: the default is what initialize writes. */
    state = wanted_state(schema, 0, 0);
    write_assist_file(schema, (unsigned)state);
  }
  s->state = (unsigned)state;
  return s;
}

/* Before the first deployment every shipped glass_* schema gets its default assist file (no
 * fuzzy rules, correction on), so the first deployment already matches the default options. */
static void write_default_assist_files(void) {
  DIR *dir = opendir(shared_dir);
  if (!dir) return;
  struct dirent *e;
  const char *suffix = ".schema.yaml";
  while ((e = readdir(dir)) != NULL) {
    size_t n = strlen(e->d_name);
    size_t s = strlen(suffix);
    if (n <= s || strcmp(e->d_name + n - s, suffix) != 0) continue;
    if (strncmp(e->d_name, "glass_", 6) != 0) continue;
    char schema[96];
    if (n - s >= sizeof schema) continue;
    memcpy(schema, e->d_name, n - s);
    schema[n - s] = 0;
    if (read_assist_file(schema) < 0) write_assist_file(schema, wanted_state(schema, 0, 0));
  }
  closedir(dir);
}

/* ------------------------------------------------------------------ slots */

static Slot *slot_of(jlong handle) {
  if (handle <= 0) return NULL;
  int index = (int)(handle & 0xFF) - 1;
  uint32_t serial = (uint32_t)((uint64_t)handle >> 8);
  if (index < 0 || index >= MAX_SLOTS) return NULL;
  Slot *s = &slots[index];
  if (!s->used || s->serial != serial || !rime_ready) return NULL;
  return s;
}

static jlong handle_of(Slot *s) {
  return (jlong)(((uint64_t)s->serial << 8) | (uint64_t)(s - slots + 1));
}

/* A compiled data file is found in the user build directory or among the prebuilt files. */
static int built_file_exists(const char *name, const char *ext) {
  char path[PATH_MAX];
  snprintf(path, sizeof path, "%s/build/%s.%s", user_dir, name, ext);
  if (is_file(path)) return 1;
  snprintf(path, sizeof path, "%s/build/%s.%s", shared_dir, name, ext);
  return is_file(path);
}

/* The schema must have been deployed, together with its dictionary table and prism. */
static int schema_exists(const char *schema) {
  RimeConfig config = {0};
  if (!rime->schema_open(schema, &config)) return 0;
  const char *id = rime->config_get_cstring(&config, "schema/schema_id");
  int ok = id != NULL && strcmp(id, schema) == 0;
  const char *dict = ok ? rime->config_get_cstring(&config, "translator/dictionary") : NULL;
  const char *prism = ok ? rime->config_get_cstring(&config, "translator/prism") : NULL;
  if (ok && dict && dict[0]) {
    ok = built_file_exists(dict, "table.bin") && built_file_exists(prism && prism[0] ? prism : dict, "prism.bin");
  }
  rime->config_close(&config);
  return ok;
}

static void apply_options(Slot *s) {
  rime->set_option(s->rid, "glass_correction_off", s->correction_off ? True : False);
  for (int i = 0; i < FUZZY_COUNT; ++i)
    rime->set_option(s->rid, FUZZY_OPTIONS[i], (s->fuzzy & (1u << i)) ? True : False);
}

/* Opens a librime session on the slot's schema. */
static int open_rime_session(Slot *s) {
  RimeSessionId rid = rime->create_session();
  if (!rid) return 0;
  char current[128] = {0};
  if (!rime->select_schema(rid, s->schema) ||
      !rime->get_current_schema(rid, current, sizeof current) || strcmp(current, s->schema) != 0) {
    rime->destroy_session(rid);
    return 0;
  }
  s->rid = rid;
  apply_options(s);
  return 1;
}

static int feed_input(RimeSessionId rid, const char *input, int cancellable);

/* Detaches every librime session whose slot matches schema (NULL = all), keeping the inputs. */
typedef struct {
  Slot *slot;
  char *input;
} Parked;

static int park_sessions(const char *schema, Parked *parked) {
  int count = 0;
  for (int i = 0; i < MAX_SLOTS; ++i) {
    Slot *s = &slots[i];
    if (!s->used || !s->rid) continue;
    if (schema && strcmp(s->schema, schema) != 0) continue;
    const char *input = rime->get_input(s->rid);
    parked[count].slot = s;
    parked[count].input = strdup(input ? input : "");
    ++count;
    rime->destroy_session(s->rid);
    s->rid = 0;
  }
  return count;
}

static void unpark_sessions(Parked *parked, int count) {
  for (int i = 0; i < count; ++i) {
    Slot *s = parked[i].slot;
    if (open_rime_session(s) && parked[i].input[0]) feed_input(s->rid, parked[i].input, 0);
    free(parked[i].input);
  }
}

/* Brings the schema's assist file (and therefore its prism) in line with the slot's options.
 * Runs only while the slot holds no input, because the librime sessions of that schema are
 * rebuilt. */
static void sync_assist(Slot *s) {
  unsigned wanted = wanted_state(s->schema, s->fuzzy, s->correction_off);
  AssistState *state = assist_state(s->schema);
  if (!state || state->state == wanted) return;
  const char *input = rime->get_input(s->rid);
  if (input && input[0]) return;
  if (write_assist_file(s->schema, wanted) != 0) return;
  Parked parked[MAX_SLOTS];
  int count = park_sessions(s->schema, parked);
  char source[PATH_MAX];
  snprintf(source, sizeof source, "%s/%s.schema.yaml", shared_dir, s->schema);
  if (!is_file(source)) snprintf(source, sizeof source, "%s/%s.schema.yaml", user_dir, s->schema);
  /* The compiled schema is removed first: librime compares dependency timestamps in whole
   * seconds, so two switches within a second would otherwise leave the old algebra in place. */
  char built[PATH_MAX];
  snprintf(built, sizeof built, "%s/build/%s.schema.yaml", user_dir, s->schema);
  unlink(built);
  rime->deploy_schema(source);
  state->state = wanted;
  unpark_sessions(parked, count);
}

/* ------------------------------------------------------------------ input */

static int cancel_requested(void) {
  return atomic_load(&decode_active) && atomic_load(&decode_cancelled);
}

static int feed_input(RimeSessionId rid, const char *input, int cancellable) {
  for (const unsigned char *p = (const unsigned char *)input; *p; ++p) {
    if (*p >= 0x80) return 0;
    if (cancellable && cancel_requested()) return 1;
    rime->process_key(rid, *p, 0);
  }
  return 1;
}

/* Position just past the last apostrophe of the leading run of letters and apostrophes
 * (RimeSession.State.lockedPrefixEnd). */
static size_t locked_prefix_end(const char *raw) {
  size_t end = 0;
  for (size_t i = 0; raw[i]; ++i) {
    char c = raw[i];
    if (c == '\'') end = i + 1;
    else if (c < 'a' || c > 'z') return end;
  }
  return end;
}

static char digit_of(char letter) {
  static const char groups[] = "22233344455566677778889999";
  return letter >= 'a' && letter <= 'z' ? groups[letter - 'a'] : letter;
}

/* RimeSession.State.matchesNineSpelling. */
static int matches_nine_spelling(const char *raw, const char *comment) {
  size_t i = 0, n = strlen(raw);
  int pending = 0, matched = 0;
  for (const char *c = comment; *c; ++c) {
    char expected = *c;
    if (expected == '\'' || expected == ' ' || expected == '\t') {
      if (pending && i < n && raw[i] == '\'') ++i;
      pending = 0;
      continue;
    }
    if (expected < 'a' || expected > 'z' || i >= n) return 0;
    char actual = raw[i++];
    if (actual != expected && actual != digit_of(expected)) return 0;
    pending = 1;
    matched = 1;
  }
  if (pending && i + 1 == n && raw[i] == '\'') ++i;
  return matched && i == n;
}

static int count_words(const char *s) {
  int count = 0, in_word = 0;
  for (; *s; ++s) {
    int sep = *s == ' ' || *s == '\'';
    if (!sep && !in_word) ++count;
    in_word = !sep;
  }
  return count;
}

static const char ZHUYIN_INITIAL_KEYS[] = "1qaz2wsxedcrfv5tgbyhn";
static const char ZHUYIN_MEDIAL_KEYS[] = "ujm";
static const char ZHUYIN_FINAL_KEYS[] = "8ik,9ol.0p;/-";
static const char ZHUYIN_TONE_KEYS[] = " 6347";

static int zhuyin_category(char key) {
  if (!key) return -1;
  if (strchr(ZHUYIN_INITIAL_KEYS, key)) return 0;
  if (strchr(ZHUYIN_MEDIAL_KEYS, key)) return 1;
  if (strchr(ZHUYIN_FINAL_KEYS, key)) return 2;
  if (strchr(ZHUYIN_TONE_KEYS, key)) return 3;
  return -1;
}

/* Number of syllables in a bopomofo key sequence: a syllable is initial? medial? final? tone?,
 * and a tone key or an apostrophe closes it. */
static int zhuyin_syllables(const char *keys) {
  int count = 0, prev = -1;
  for (const char *p = keys; *p; ++p) {
    if (*p == '\'') {
      prev = -1;
      continue;
    }
    int cat = zhuyin_category(*p);
    if (cat < 0) continue;
    if (cat == 3) {
      if (prev < 0) ++count;
      prev = -1;
      continue;
    }
    if (prev < 0 || cat <= prev) ++count;
    prev = cat;
  }
  return count;
}

/* Bopomofo symbols (as the zhuyin preedit_format shows them) count one key each. */
static const char *const ZHUYIN_SYMBOLS =
    "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦˉˊˇˋ˙";

/* Keys (input characters, apostrophes excluded) that a preedit tail stands for. The glass_*
 * schemas show the current segment as its raw keys with spaces between syllables (pinyin,
 * nine-key, double pinyin) or as bopomofo symbols, one per key (zhuyin). */
static size_t tail_keys(int mode, const char *tail) {
  size_t keys = 0;
  const unsigned char *p = (const unsigned char *)tail;
  while (*p) {
    if (*p == ' ' || *p == '\'') {
      ++p;
      continue;
    }
    int len = *p < 0x80 ? 1 : (*p & 0xE0) == 0xC0 ? 2 : (*p & 0xF0) == 0xE0 ? 3 : 4;
    if (mode == MODE_ZHUYIN && len > 1) {
      char symbol[5] = {0};
      memcpy(symbol, p, (size_t)len);
      if (strstr(ZHUYIN_SYMBOLS, symbol)) ++keys;
    } else if (len == 1) {
      ++keys;
    }
    while (len-- > 0 && *p) ++p;
  }
  return keys;
}

/* The unconverted tail of input. The composition's preedit shows converted segments as text
 * and the current segment (from sel_start) as formatted input, so the number of keys that
 * segment stands for picks the matching suffix of input. */
static char *pending_input(int mode, const char *input, const RimeContext *ctx) {
  const char *preedit = ctx->composition.preedit;
  int start = ctx->composition.sel_start;
  if (!preedit || start <= 0 || start > ctx->composition.length) return strdup(input);
  size_t input_keys = 0;
  for (const char *p = input; *p; ++p)
    if (*p != '\'') ++input_keys;
  size_t keys = tail_keys(mode, preedit + start);
  if (keys >= input_keys) return strdup(input);
  /* Walk back over keys characters, then drop the apostrophes that lead the tail. */
  size_t pos = strlen(input);
  size_t seen = 0;
  while (pos > 0 && seen < keys) {
    --pos;
    if (input[pos] != '\'') ++seen;
  }
  while (input[pos] == '\'') ++pos;
  return strdup(input + pos);
}

static int candidate_flags(const Slot *s, const char *pending, const char *comment) {
  int flags = 0;
  /* Without a user dictionary the order is the dictionary's own, so it is known; with one,
   * learned entries may have moved, and the C API cannot tell which. */
  if (s->private_schema) flags |= FLAG_RANKING_KNOWN;
  if (!comment || !comment[0]) return flags;
  int exact = 0;
  switch (s->mode) {
    case MODE_NINE:
      exact = matches_nine_spelling(pending, comment);
      break;
    case MODE_PINYIN: {
      const char *a = pending, *b = comment;
      exact = 1;
      for (;;) {
        while (*a && (*a < 'a' || *a > 'z')) ++a;
        while (*b && (*b < 'a' || *b > 'z')) ++b;
        if (!*a || !*b) {
          exact = !*a && !*b;
          break;
        }
        if (*a++ != *b++) {
          exact = 0;
          break;
        }
      }
      break;
    }
    case MODE_DOUBLE: {
      size_t keys = 0;
      for (const char *p = pending; *p; ++p)
        if (*p != '\'') ++keys;
      exact = keys > 0 && keys == (size_t)count_words(comment) * 2;
      break;
    }
    case MODE_ZHUYIN:
      exact = zhuyin_syllables(pending) > 0 && zhuyin_syllables(pending) == count_words(comment);
      break;
  }
  if (exact) flags |= FLAG_EXACT;
  return flags;
}

/* ------------------------------------------------------------------ wire */

typedef struct {
  char **items;
  int count;
  int cap;
} Wire;

static void wire_add(Wire *w, const char *s) {
  if (w->count == w->cap) {
    w->cap = w->cap ? w->cap * 2 : 32;
    w->items = realloc(w->items, (size_t)w->cap * sizeof *w->items);
    if (!w->items) abort();
  }
  w->items[w->count++] = strdup(s ? s : "");
}

static jobjectArray wire_to_java(JNIEnv *env, Wire *w) {
  jclass string_class = (*env)->FindClass(env, "java/lang/String");
  if (!string_class) return NULL;
  jobjectArray array = (*env)->NewObjectArray(env, w->count, string_class, NULL);
  for (int i = 0; array && i < w->count; ++i) {
    jstring s = utf8_to_jstring(env, w->items[i]);
    if (!s) {
      array = NULL;
      break;
    }
    (*env)->SetObjectArrayElement(env, array, i, s);
    (*env)->DeleteLocalRef(env, s);
  }
  for (int i = 0; i < w->count; ++i) free(w->items[i]);
  free(w->items);
  w->items = NULL;
  w->count = w->cap = 0;
  return array;
}

static void build_wire(Slot *s, int limit, int drain_commit, int cancellable, Wire *w) {
  const char *input = rime->get_input(s->rid);
  char *input_copy = strdup(input ? input : "");
  RIME_STRUCT(RimeContext, ctx);
  int have_ctx = rime->get_context(s->rid, &ctx);
  const char *preedit = have_ctx && ctx.composition.preedit ? ctx.composition.preedit : "";
  char *pending = have_ctx ? pending_input(s->mode, input_copy, &ctx) : strdup(input_copy);

  char *commit_text = NULL;
  if (drain_commit) {
    RIME_STRUCT(RimeCommit, commit);
    if (rime->get_commit(s->rid, &commit)) {
      commit_text = strdup(commit.text ? commit.text : "");
      rime->free_commit(&commit);
    }
  }
  wire_add(w, input_copy);
  wire_add(w, preedit);
  wire_add(w, commit_text ? commit_text : "");
  wire_add(w, pending);
  wire_add(w, V2_MARKER);
  if (have_ctx) rime->free_context(&ctx);

  if (limit > MAX_CANDIDATES) limit = MAX_CANDIDATES;
  if (limit > 0 && input_copy[0]) {
    RimeCandidateListIterator it = {0};
    if (rime->candidate_list_begin(s->rid, &it)) {
      int n = 0;
      while (n < limit && rime->candidate_list_next(&it)) {
        if (cancellable && cancel_requested()) break;
        const char *text = it.candidate.text ? it.candidate.text : "";
        const char *comment = it.candidate.comment ? it.candidate.comment : "";
        char flags[8];
        snprintf(flags, sizeof flags, "%d", candidate_flags(s, pending, comment));
        wire_add(w, text);
        wire_add(w, comment);
        wire_add(w, flags);
        ++n;
      }
      rime->candidate_list_end(&it);
    }
  }
  free(commit_text);
  free(pending);
  free(input_copy);
}

/* ------------------------------------------------------------------ setup */

static void destroy_all_sessions(void) {
  for (int i = 0; i < MAX_SLOTS; ++i) {
    if (slots[i].used && slots[i].rid) rime->destroy_session(slots[i].rid);
    memset(&slots[i], 0, sizeof slots[i]);
  }
  assist_state_count = 0;
}

static int exit_hook_registered;

/* A normal process exit (System.exit in a JVM) would otherwise tear down librime's sessions
 * from static destructors, after parts of the engine they use are already gone. */
static void finalize_at_exit(void) {
  if (pthread_mutex_trylock(&lock) != 0) return;
  if (rime_ready) {
    destroy_all_sessions();
    rime->finalize();
    rime_ready = 0;
  }
  pthread_mutex_unlock(&lock);
}

static int do_initialize(const char *shared, const char *user) {
  if (!rime) rime = rime_get_api();
  if (!rime) return 0;
  if (rime_ready && strcmp(shared, shared_dir) == 0 && strcmp(user, user_dir) == 0) return 1;
  if (rime_ready) {
    destroy_all_sessions();
    rime->finalize();
    rime_ready = 0;
  }
  if (strlen(shared) >= sizeof shared_dir || strlen(user) >= sizeof user_dir) return 0;
  snprintf(shared_dir, sizeof shared_dir, "%s", shared);
  snprintf(user_dir, sizeof user_dir, "%s", user);
  if (make_dirs(user_dir) != 0) return 0;
  char probe[PATH_MAX];
  snprintf(probe, sizeof probe, "%s/default.yaml", shared_dir);
  if (!is_file(probe)) return 0;

  RIME_STRUCT(RimeTraits, traits);
  traits.shared_data_dir = shared_dir;
  traits.user_data_dir = user_dir;
  traits.distribution_name = "SoldaLia";
  traits.distribution_code_name = "soldalia";
  traits.distribution_version = "1";
  traits.app_name = "rime.soldalia";
  traits.min_log_level = 2; /* errors only */
  traits.log_dir = "";      /* stderr, no log files */
  /* Built-in modules only: external plugins (a system librime may load lua, octagram, ...)
   * are not needed by the glass_* schemas. */
  static const char *modules[] = {"default", "levers", NULL};
  traits.modules = modules;
  if (!rime_setup_done) {
    rime->setup(&traits);
    rime_setup_done = 1;
  }
  write_default_assist_files();
  rime->initialize(&traits);
  /* Deploys when the shared or user data changed since the last build (first start, new
   * shared-<version> directory); joining makes the deployment synchronous. */
  if (rime->start_maintenance(False)) rime->join_maintenance_thread();
  snprintf(probe, sizeof probe, "%s/build/default.yaml", user_dir);
  if (!is_file(probe)) {
    rime->finalize();
    return 0;
  }
  rime_ready = 1;
  if (!exit_hook_registered) {
    /* Registered after librime's singletons exist, so it runs before their destructors. */
    atexit(finalize_at_exit);
    exit_hook_registered = 1;
  }
  return 1;
}

/* ------------------------------------------------------------------ JNI */

#define JNI_FN(name) Java_com_soldalia_ime_RimeNative_##name

JNIEXPORT jboolean JNICALL JNI_FN(initialize)(JNIEnv *env, jclass cls, jstring shared, jstring user) {
  (void)cls;
  char *s = jstring_to_utf8(env, shared);
  char *u = jstring_to_utf8(env, user);
  int ok = 0;
  if (s && u) {
    pthread_mutex_lock(&lock);
    ok = do_initialize(s, u);
    pthread_mutex_unlock(&lock);
  }
  free(s);
  free(u);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL JNI_FN(createSession)(JNIEnv *env, jclass cls, jstring schema_id) {
  (void)cls;
  char *schema = jstring_to_utf8(env, schema_id);
  jlong handle = 0;
  if (!schema) return 0;
  pthread_mutex_lock(&lock);
  if (rime_ready && valid_schema_id(schema) && schema_exists(schema)) {
    Slot *free_slot = NULL;
    for (int i = 0; i < MAX_SLOTS && !free_slot; ++i)
      if (!slots[i].used) free_slot = &slots[i];
    if (free_slot) {
      Slot *s = free_slot;
      memset(s, 0, sizeof *s);
      snprintf(s->schema, sizeof s->schema, "%s", schema);
      s->mode = schema_mode(schema);
      s->private_schema = schema_private(schema);
      if (open_rime_session(s)) {
        s->used = 1;
        s->serial = next_serial++;
        if (next_serial >= (1u << 24)) next_serial = 1;
        handle = handle_of(s);
      } else {
        memset(s, 0, sizeof *s);
      }
    }
  }
  pthread_mutex_unlock(&lock);
  free(schema);
  return handle;
}

JNIEXPORT void JNICALL JNI_FN(destroySession)(JNIEnv *env, jclass cls, jlong handle) {
  (void)env;
  (void)cls;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s) {
    if (s->rid) rime->destroy_session(s->rid);
    memset(s, 0, sizeof *s);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL JNI_FN(setInput)(JNIEnv *env, jclass cls, jlong handle, jstring input) {
  (void)cls;
  char *text = jstring_to_utf8(env, input);
  if (!text) return JNI_FALSE;
  jboolean ok = JNI_FALSE;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid) {
    rime->clear_composition(s->rid);
    sync_assist(s);
    if (feed_input(s->rid, text, 1)) {
      const char *now = rime->get_input(s->rid);
      /* A decode cancelled half way is reported as accepted: the caller throws the result away
       * and replaces the input again. */
      ok = (cancel_requested() || strcmp(now ? now : "", text) == 0) ? JNI_TRUE : JNI_FALSE;
    }
  }
  pthread_mutex_unlock(&lock);
  free(text);
  return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(processKey)(JNIEnv *env, jclass cls, jlong handle, jint key, jint modifiers) {
  (void)env;
  (void)cls;
  jboolean ok = JNI_FALSE;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid) {
    sync_assist(s);
    ok = rime->process_key(s->rid, key, modifiers) ? JNI_TRUE : JNI_FALSE;
  }
  pthread_mutex_unlock(&lock);
  return ok;
}

JNIEXPORT void JNICALL JNI_FN(beginBackgroundDecode)(JNIEnv *env, jclass cls) {
  (void)env;
  (void)cls;
  atomic_store(&decode_cancelled, 0);
  atomic_store(&decode_active, 1);
}

JNIEXPORT jboolean JNICALL JNI_FN(endBackgroundDecode)(JNIEnv *env, jclass cls) {
  (void)env;
  (void)cls;
  atomic_store(&decode_active, 0);
  return atomic_exchange(&decode_cancelled, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(signalInputChange)(JNIEnv *env, jclass cls) {
  (void)env;
  (void)cls;
  /* Only a decode in progress can be cancelled; a signal outside one is dropped, since the
   * next beginBackgroundDecode starts from the then current input anyway. */
  if (atomic_load(&decode_active)) atomic_store(&decode_cancelled, 1);
}

JNIEXPORT jboolean JNICALL JNI_FN(commit)(JNIEnv *env, jclass cls, jlong handle) {
  (void)env;
  (void)cls;
  jboolean ok = JNI_FALSE;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid) ok = rime->commit_composition(s->rid) ? JNI_TRUE : JNI_FALSE;
  pthread_mutex_unlock(&lock);
  return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(selectCandidate)(JNIEnv *env, jclass cls, jlong handle, jint index) {
  (void)env;
  (void)cls;
  jboolean ok = JNI_FALSE;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid && index >= 0) {
    const char *input = rime->get_input(s->rid);
    if (input && input[0]) ok = rime->select_candidate(s->rid, (size_t)index) ? JNI_TRUE : JNI_FALSE;
  }
  pthread_mutex_unlock(&lock);
  return ok;
}

JNIEXPORT void JNICALL JNI_FN(clear)(JNIEnv *env, jclass cls, jlong handle) {
  (void)env;
  (void)cls;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid) rime->clear_composition(s->rid);
  pthread_mutex_unlock(&lock);
}

static jobjectArray read_wire(JNIEnv *env, jlong handle, jint limit, int drain_commit) {
  Wire w = {0};
  int cancellable = !drain_commit;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid) {
    build_wire(s, limit, drain_commit, cancellable, &w);
  } else {
    wire_add(&w, "");
    wire_add(&w, "");
    wire_add(&w, "");
    wire_add(&w, "");
    wire_add(&w, V2_MARKER);
  }
  pthread_mutex_unlock(&lock);
  return wire_to_java(env, &w);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(readCandidates)(JNIEnv *env, jclass cls, jlong handle, jint limit) {
  (void)cls;
  /* The commit field stays empty here: only readState, which follows every state change,
   * reports (and consumes) committed text. */
  return read_wire(env, handle, limit, 0);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(readState)(JNIEnv *env, jclass cls, jlong handle, jint limit) {
  (void)cls;
  return read_wire(env, handle, limit, 1);
}

JNIEXPORT void JNICALL JNI_FN(setOption)(JNIEnv *env, jclass cls, jlong handle, jstring option, jboolean state) {
  (void)cls;
  char *name = jstring_to_utf8(env, option);
  if (!name) return;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  if (s && s->rid) {
    rime->set_option(s->rid, name, state ? True : False);
    if (strcmp(name, "glass_correction_off") == 0) {
      s->correction_off = state ? 1 : 0;
    } else {
      for (int i = 0; i < FUZZY_COUNT; ++i) {
        if (strcmp(name, FUZZY_OPTIONS[i]) == 0) {
          if (state) s->fuzzy |= 1u << i;
          else s->fuzzy &= ~(1u << i);
        }
      }
    }
    /* The spelling change itself waits for the next key on an empty composition (sync_assist),
     * so a burst of setOption calls costs at most one schema deployment. */
  }
  pthread_mutex_unlock(&lock);
  free(name);
}

JNIEXPORT void JNICALL JNI_FN(selectSyllable)(JNIEnv *env, jclass cls, jlong handle, jstring syllable) {
  (void)cls;
  char *syl = jstring_to_utf8(env, syllable);
  if (!syl) return;
  pthread_mutex_lock(&lock);
  Slot *s = slot_of(handle);
  size_t syl_len = strlen(syl);
  int letters = syl_len > 0;
  for (size_t i = 0; i < syl_len; ++i)
    if (syl[i] < 'a' || syl[i] > 'z') letters = 0;
  if (s && s->rid && letters) {
    const char *now = rime->get_input(s->rid);
    char *input = strdup(now ? now : "");
    size_t end = locked_prefix_end(input);
    const char *keys = input + end;
    int ok = strlen(keys) >= syl_len;
    for (size_t i = 0; ok && i < syl_len; ++i)
      if (keys[i] != syl[i] && keys[i] != digit_of(syl[i])) ok = 0;
    if (ok) {
      /* "ab'946" + "wo" gives "ab'wo'6", as RimeEngine.selectSyllable does in Java. */
      Buf b = {0};
      buf_add(&b, input, end);
      buf_puts(&b, syl);
      buf_puts(&b, "'");
      buf_puts(&b, keys + syl_len);
      rime->clear_composition(s->rid);
      feed_input(s->rid, buf_str(&b), 0);
      const char *after = rime->get_input(s->rid);
      if (!after || strcmp(after, buf_str(&b)) != 0) {
        /* Not accepted: restore the previous input, which reads as "refused". */
        rime->clear_composition(s->rid);
        feed_input(s->rid, input, 0);
      }
      free(b.data);
    }
    free(input);
  }
  pthread_mutex_unlock(&lock);
  free(syl);
}

/* Reads the "#@/db_name" header of a librime user dictionary snapshot. */
static int snapshot_db_name(const char *path, char *out, size_t size) {
  FILE *f = fopen(path, "rb");
  if (!f) return 0;
  char line[1024];
  int found = 0;
  while (fgets(line, sizeof line, f)) {
    if (line[0] != '#') break;
    if (strncmp(line, "#@/db_name\t", 11) == 0) {
      char *v = line + 11;
      v[strcspn(v, "\r\n")] = 0;
      snprintf(out, size, "%s", v);
      found = 1;
      break;
    }
  }
  fclose(f);
  return found;
}

static int transfer(const char *dict, const char *path, int restore) {
  RimeModule *module = rime->find_module("levers");
  if (!module || !module->get_api) return 0;
  RimeLeversApi *levers = (RimeLeversApi *)module->get_api();
  if (!levers) return 0;
  if (restore) {
    char name[256];
    if (!snapshot_db_name(path, name, sizeof name)) return 0;
    size_t n = strlen(dict);
    /* librime writes the name with or without its ".userdb" suffix depending on version. */
    if (!(strcmp(name, dict) == 0 || (strncmp(name, dict, n) == 0 && strcmp(name + n, ".userdb") == 0)))
      return 0;
  }
  /* librime's user databases are single-writer; every open session is parked while the
   * snapshot is written or merged, then reopened on the same schema and input. */
  Parked parked[MAX_SLOTS];
  int count = park_sessions(NULL, parked);
  int ok = 0;
  if (restore) {
    ok = levers->restore_user_dict(path) ? 1 : 0;
  } else if (levers->backup_user_dict(dict)) {
    char dir[PATH_MAX] = {0};
    rime->get_user_data_sync_dir(dir, sizeof dir);
    char snapshot[PATH_MAX];
    snprintf(snapshot, sizeof snapshot, "%s/%s.userdb.txt", dir, dict);
    ok = is_file(snapshot) && copy_file(snapshot, path) == 0;
    /* The copy in the sync folder is not kept, so learning data leaves only through path. */
    unlink(snapshot);
    rmdir(dir);
  }
  unpark_sessions(parked, count);
  return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(transferDictionary)(JNIEnv *env, jclass cls, jstring dict_name, jstring path, jboolean restore) {
  (void)cls;
  char *dict = jstring_to_utf8(env, dict_name);
  char *file = jstring_to_utf8(env, path);
  int ok = 0;
  if (dict && file && valid_schema_id(dict) && file[0]) {
    pthread_mutex_lock(&lock);
    if (rime_ready) ok = transfer(dict, file, restore ? 1 : 0);
    pthread_mutex_unlock(&lock);
  }
  free(dict);
  free(file);
  return ok ? JNI_TRUE : JNI_FALSE;
}
