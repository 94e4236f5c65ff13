/*
 * Stand-in for the native library libobnotor_e2ee.so, which can't be had here: a small C library
 * over Debian's libsodium, exporting the functions that the UniFFI bindings in
 * uniffi.obnotor_e2ee call (contract version 26, their checksums). It does the real work with its
 * own plain formats and no ratchet:
 * - an account holds an Ed25519 signing key, an X25519 identity key, one-time keys and a fallback
 *   key; a one-to-one session is keyed by three X25519 agreements (identity and one-time keys of
 *   both sides, one ephemeral key), messages are XChaCha20-Poly1305 under one key per direction;
 *   the sender's messages are pre-key messages (type 0, carrying the keys the session came from)
 *   until it has decrypted a reply, then normal ones (type 1);
 * - a group session is a random key and an Ed25519 key: message n is sealed under a key hashed
 *   from the group key and n, and signed;
 * - every pickle is the state sealed with XChaCha20-Poly1305 under the pickle key, so a wrong key
 *   or a pickle of another kind fails as BadPickle;
 * - media: random bytes, Argon2id, XChaCha20-Poly1305 blobs (24-byte nonce, ciphertext, tag).
 * Binary values are standard base64. Built by the pom with gcc (-lsodium).
 */
#include <sodium.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* E2eeError variants, as FfiConverterTypeE2eeError reads them */
enum { BAD_PICKLE = 1, DECRYPT = 2, BAD_INPUT = 3, INTERNAL = 4 };

#define NONCE crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
#define TAG crypto_aead_xchacha20poly1305_ietf_ABYTES
#define MAX_OTK 50

static uint8_t pickle_key[32];
static int have_pickle_key;

__attribute__((constructor)) static void init(void) {
  if (sodium_init() < 0) abort();
}

/* ---- buffers ---- */

typedef struct { uint8_t *p; size_t len, cap; } Out;

static void reserve(Out *o, size_t n) {
  if (o->len + n <= o->cap) return;
  o->cap = (o->len + n) * 2;
  o->p = realloc(o->p, o->cap);
  if (!o->p) abort();
}

static void put(Out *o, const void *d, size_t n) {
  if (!n) return;
  reserve(o, n);
  memcpy(o->p + o->len, d, n);
  o->len += n;
}

static void put_u32(Out *o, uint32_t v) {
  uint8_t b[4] = {v >> 24, v >> 16, v >> 8, v};
  put(o, b, 4);
}

static uint32_t get_u32(const uint8_t *b) {
  return (uint32_t)b[0] << 24 | (uint32_t)b[1] << 16 | (uint32_t)b[2] << 8 | b[3];
}

/* A string inside a record: its byte count, then its bytes. */
static void put_str(Out *o, const void *s, size_t n) {
  put_u32(o, n);
  put(o, s, n);
}

static char *b64(const uint8_t *d, size_t n) {
  size_t size = sodium_base64_ENCODED_LEN(n, sodium_base64_VARIANT_ORIGINAL);
  char *s = malloc(size);
  if (!s) abort();
  return sodium_bin2base64(s, size, d, n, sodium_base64_VARIANT_ORIGINAL);
}

/* Puts base64 of d, as a record string (field) or as the whole result. */
static void put_b64(Out *o, const uint8_t *d, size_t n, int field) {
  char *s = b64(d, n);
  if (field) put_str(o, s, strlen(s)); else put(o, s, strlen(s));
  free(s);
}

/* Base64 (padded or not) to bytes, or NULL. */
static uint8_t *unb64(const uint8_t *s, size_t n, size_t *len) {
  uint8_t *d = malloc(n + 1);
  if (!d) abort();
  if (sodium_base642bin(d, n + 1, (const char *)s, n, NULL, len, NULL, sodium_base64_VARIANT_ORIGINAL) == 0
      || sodium_base642bin(d, n + 1, (const char *)s, n, NULL, len, NULL, sodium_base64_VARIANT_ORIGINAL_NO_PADDING) == 0)
    return d;
  free(d);
  return NULL;
}

static int unb64_fixed(RustBuffer b, uint8_t *out, size_t n) {
  size_t len;
  uint8_t *d = unb64(b.data, b.len, &len);
  int ok = d && len == n;
  if (ok) memcpy(out, d, n);
  free(d);
  return ok;
}

/* ---- call status ---- */

static void status(RustCallStatus *st, int8_t code, Out *o) {
  if (st->code) { free(o->p); return; }
  st->code = code;
  st->error_buf = (RustBuffer){o->cap, o->len, o->p};
}

/* A declared error (E2eeException): its variant, then its message. */
static int fail(RustCallStatus *st, int kind, const char *msg) {
  Out o = {0};
  put_u32(&o, kind);
  put_str(&o, msg, strlen(msg));
  status(st, 1, &o);
  return 0;
}

/* An unexpected error (InternalException), for calls that declare none. */
static int panic(RustCallStatus *st, const char *msg) {
  Out o = {0};
  put(&o, msg, strlen(msg));
  status(st, 2, &o);
  return 0;
}

/* The library owns the buffers passed to it: frees the n that follow. */
static void free_args(int n, va_list ap) {
  while (n--) free(va_arg(ap, RustBuffer).data);
}

static void drop_args(int n, ...) {
  va_list ap;
  va_start(ap, n);
  free_args(n, ap);
  va_end(ap);
}

/* Frees the n argument buffers that follow, and returns o (nothing when the call failed). */
static RustBuffer finish(Out *o, RustCallStatus *st, int n, ...) {
  va_list ap;
  va_start(ap, n);
  free_args(n, ap);
  va_end(ap);
  if (st->code) { free(o->p); return (RustBuffer){0, 0, NULL}; }
  if (!o->p) reserve(o, 1);
  return (RustBuffer){o->cap, o->len, o->p};
}

RustBuffer ffi_obnotor_e2ee_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
  uint8_t *p = malloc(size ? size : 1);
  if (!p) { panic(st, "out of memory"); return (RustBuffer){0, 0, NULL}; }
  return (RustBuffer){size, size, p};
}

void ffi_obnotor_e2ee_rustbuffer_free(RustBuffer buf, RustCallStatus *st) {
  (void)st;
  free(buf.data);
}

/* ---- pickles ---- */

static void put_pickle(Out *o, const char *kind, const void *state, size_t n, int field) {
  uint8_t *sealed = malloc(NONCE + n + TAG);
  if (!sealed) abort();
  randombytes_buf(sealed, NONCE);
  crypto_aead_xchacha20poly1305_ietf_encrypt(sealed + NONCE, NULL, state, n, (const uint8_t *)kind, strlen(kind), NULL,
                                             sealed, pickle_key);
  put_b64(o, sealed, NONCE + n + TAG, field);
  free(sealed);
}

/* Opens a pickle of [kind] into state (at most max bytes); returns the state's size, or 0. */
static size_t open_pickle(RustBuffer p, const char *kind, void *state, size_t max, RustCallStatus *st) {
  size_t len;
  unsigned long long n = 0;
  if (!have_pickle_key) return fail(st, BAD_PICKLE, "no pickle key set");
  uint8_t *d = unb64(p.data, p.len, &len);
  int ok = d && len >= NONCE + TAG && len - NONCE - TAG <= max
           && crypto_aead_xchacha20poly1305_ietf_decrypt(state, &n, NULL, d + NONCE, len - NONCE, (const uint8_t *)kind,
                                                         strlen(kind), d, pickle_key) == 0;
  free(d);
  if (!ok) return fail(st, BAD_PICKLE, "pickle does not open under the pickle key");
  return n;
}

void uniffi_obnotor_e2ee_fn_func_set_pickle_key(RustBuffer key, RustCallStatus *st) {
  if (unb64_fixed(key, pickle_key, 32)) have_pickle_key = 1;
  else fail(st, BAD_INPUT, "pickle key must be 32 bytes of base64");
  drop_args(1, key);
}

/* ---- accounts ---- */

typedef struct { uint32_t id; uint8_t pk[32], sk[32]; uint8_t published; } Key;

typedef struct {
  uint8_t ed_pk[32], ed_sk[64], cu_pk[32], cu_sk[32];
  uint32_t next_id;
  uint8_t has_fallback;
  Key fallback;
  uint32_t n;
  Key otk[MAX_OTK];
} Account;

static void new_key(Account *a, Key *k) {
  k->id = ++a->next_id;
  crypto_box_keypair(k->pk, k->sk);
  k->published = 0;
}

static int open_account(RustBuffer p, Account *a, RustCallStatus *st) {
  size_t n = open_pickle(p, "account", a, sizeof *a, st);
  if (n && (n < offsetof(Account, otk) || a->n > MAX_OTK || n != offsetof(Account, otk) + a->n * sizeof(Key)))
    return fail(st, BAD_PICKLE, "not an account pickle");
  return n != 0;
}

static void put_account(Out *o, const Account *a, int field) {
  put_pickle(o, "account", a, offsetof(Account, otk) + a->n * sizeof(Key), field);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_create_account(RustCallStatus *st) {
  Out o = {0};
  Account a = {0};
  if (!have_pickle_key) panic(st, "no pickle key set");
  else {
    crypto_sign_keypair(a.ed_pk, a.ed_sk);
    crypto_box_keypair(a.cu_pk, a.cu_sk);
    put_account(&o, &a, 0);
  }
  return finish(&o, st, 0);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_account_identity_keys(RustBuffer pickle, RustCallStatus *st) {
  Out o = {0};
  Account a;
  if (open_account(pickle, &a, st)) {
    put_b64(&o, a.cu_pk, 32, 1);
    put_b64(&o, a.ed_pk, 32, 1);
  }
  return finish(&o, st, 1, pickle);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_account_generate_one_time_keys(RustBuffer pickle, uint32_t count, RustCallStatus *st) {
  Out o = {0};
  Account a;
  char id[12];
  if (count > MAX_OTK) fail(st, BAD_INPUT, "too many one-time keys");
  else if (open_account(pickle, &a, st)) {
    /* the oldest keys make room for the new ones */
    uint32_t drop = a.n + count > MAX_OTK ? a.n + count - MAX_OTK : 0;
    memmove(a.otk, a.otk + drop, (a.n - drop) * sizeof(Key));
    a.n -= drop;
    while (count--) new_key(&a, &a.otk[a.n++]);
    put_account(&o, &a, 1);
    /* the keys not yet published, by id */
    uint32_t unpublished = 0;
    for (uint32_t i = 0; i < a.n; i++) unpublished += !a.otk[i].published;
    put_u32(&o, unpublished);
    for (uint32_t i = 0; i < a.n; i++) {
      if (a.otk[i].published) continue;
      snprintf(id, sizeof id, "%u", a.otk[i].id);
      put_str(&o, id, strlen(id));
      put_b64(&o, a.otk[i].pk, 32, 1);
    }
  }
  return finish(&o, st, 1, pickle);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_account_generate_fallback_key(RustBuffer pickle, RustCallStatus *st) {
  Out o = {0};
  Account a;
  char id[12];
  if (open_account(pickle, &a, st)) {
    new_key(&a, &a.fallback);
    a.has_fallback = 1;
    put_account(&o, &a, 1);
    snprintf(id, sizeof id, "%u", a.fallback.id);
    put_str(&o, id, strlen(id));
    put_b64(&o, a.fallback.pk, 32, 1);
  }
  return finish(&o, st, 1, pickle);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_account_mark_keys_as_published(RustBuffer pickle, RustCallStatus *st) {
  Out o = {0};
  Account a;
  if (open_account(pickle, &a, st)) {
    for (uint32_t i = 0; i < a.n; i++) a.otk[i].published = 1;
    a.fallback.published = 1;
    put_account(&o, &a, 0);
  }
  return finish(&o, st, 1, pickle);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_account_sign(RustBuffer pickle, RustBuffer message, RustCallStatus *st) {
  Out o = {0};
  Account a;
  uint8_t sig[64];
  if (open_account(pickle, &a, st)) {
    crypto_sign_detached(sig, NULL, message.data, message.len, a.ed_sk);
    put_b64(&o, sig, 64, 0);
  }
  return finish(&o, st, 2, pickle, message);
}

int8_t uniffi_obnotor_e2ee_fn_func_ed25519_verify(RustBuffer key, RustBuffer message, RustBuffer signature, RustCallStatus *st) {
  uint8_t pk[32], sig[64];
  int ok = unb64_fixed(key, pk, 32) && unb64_fixed(signature, sig, 64)
           && crypto_sign_verify_detached(sig, message.data, message.len, pk) == 0;
  (void)st;
  drop_args(3, key, message, signature);
  return ok;
}

/* ---- one-to-one sessions ---- */

typedef struct {
  uint8_t id[32], send[32], recv[32];
  uint8_t initiator, confirmed;
  /* the initiator's identity key, its ephemeral key, the responder's one-time key */
  uint8_t prekey[96];
} Session;

/* Both sides hash the same three agreements into one key per direction. */
static int derive(Session *s, const uint8_t dh[96], const uint8_t prekey[96], int initiator, RustCallStatus *st) {
  uint8_t keys[64];
  if (sodium_is_zero(dh, 32) || sodium_is_zero(dh + 32, 32) || sodium_is_zero(dh + 64, 32))
    return fail(st, BAD_INPUT, "unusable key");
  crypto_generichash(keys, 64, dh, 96, NULL, 0);
  memcpy(s->send, keys + (initiator ? 0 : 32), 32);
  memcpy(s->recv, keys + (initiator ? 32 : 0), 32);
  memcpy(s->prekey, prekey, 96);
  crypto_generichash(s->id, 32, prekey, 96, NULL, 0);
  s->initiator = initiator;
  s->confirmed = 0;
  return 1;
}

static int open_session(RustBuffer p, Session *s, RustCallStatus *st) {
  size_t n = open_pickle(p, "session", s, sizeof *s, st);
  if (n && n != sizeof *s) return fail(st, BAD_PICKLE, "not a session pickle");
  return n != 0;
}

/* An OlmMessage record: its type, then its body; the body is decoded from base64. */
static uint8_t *read_message(RustBuffer m, int32_t *type, size_t *len, RustCallStatus *st) {
  uint8_t *body = NULL;
  if (m.len >= 8 && get_u32(m.data + 4) == m.len - 8) {
    *type = (int32_t)get_u32(m.data);
    body = unb64(m.data + 8, m.len - 8, len);
  }
  if (!body) fail(st, BAD_INPUT, "malformed message");
  return body;
}

/* Opens nonce || ciphertext under key into a new buffer of *len bytes, or NULL. */
static uint8_t *open_box(const uint8_t *key, const uint8_t *ad, size_t adlen, const uint8_t *box, size_t n, size_t *len) {
  unsigned long long m;
  if (n < NONCE + TAG) return NULL;
  uint8_t *plain = malloc(n);
  if (!plain) abort();
  if (crypto_aead_xchacha20poly1305_ietf_decrypt(plain, &m, NULL, box + NONCE, n - NONCE, ad, adlen, box, key) != 0) {
    free(plain);
    return NULL;
  }
  *len = m;
  return plain;
}

static void seal_box(Out *o, const uint8_t *key, const uint8_t *ad, size_t adlen, const uint8_t *plain, size_t n) {
  reserve(o, NONCE + n + TAG);
  randombytes_buf(o->p + o->len, NONCE);
  crypto_aead_xchacha20poly1305_ietf_encrypt(o->p + o->len + NONCE, NULL, plain, n, ad, adlen, NULL, o->p + o->len, key);
  o->len += NONCE + n + TAG;
}

RustBuffer uniffi_obnotor_e2ee_fn_func_create_outbound_session(RustBuffer pickle, RustBuffer their_identity, RustBuffer their_otk, RustCallStatus *st) {
  Out o = {0};
  Account a;
  Session s;
  uint8_t ib[32], prekey[96], e_sk[32], dh[96];
  if (open_account(pickle, &a, st)) {
    if (!unb64_fixed(their_identity, ib, 32) || !unb64_fixed(their_otk, prekey + 64, 32)) {
      fail(st, BAD_INPUT, "keys must be 32 bytes of base64");
    } else {
      memcpy(prekey, a.cu_pk, 32);
      crypto_box_keypair(prekey + 32, e_sk);
      int ok = crypto_scalarmult(dh, a.cu_sk, prekey + 64) == 0 && crypto_scalarmult(dh + 32, e_sk, ib) == 0
               && crypto_scalarmult(dh + 64, e_sk, prekey + 64) == 0;
      if (!ok) fail(st, BAD_INPUT, "unusable key");
      else if (derive(&s, dh, prekey, 1, st)) put_pickle(&o, "session", &s, sizeof s, 1);
    }
  }
  return finish(&o, st, 3, pickle, their_identity, their_otk);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_create_inbound_session(RustBuffer pickle, RustBuffer their_identity, RustBuffer message, RustCallStatus *st) {
  Out o = {0};
  Account a;
  Session s;
  uint8_t ia[32], dh[96];
  int32_t type;
  size_t len;
  uint8_t *body = NULL;
  uint8_t *plain = NULL;
  size_t plen;
  if (open_account(pickle, &a, st) && (body = read_message(message, &type, &len, st))) {
    Key *k = NULL;
    if (type != 0 || len < 96) fail(st, BAD_INPUT, "not a pre-key message");
    else if (!unb64_fixed(their_identity, ia, 32) || memcmp(ia, body, 32) != 0)
      fail(st, BAD_INPUT, "the message is not from this identity key");
    else {
      for (uint32_t i = 0; i < a.n; i++)
        if (memcmp(a.otk[i].pk, body + 64, 32) == 0) k = &a.otk[i];
      if (!k && a.has_fallback && memcmp(a.fallback.pk, body + 64, 32) == 0) k = &a.fallback;
      if (!k) fail(st, DECRYPT, "unknown one-time key");
    }
    if (k) {
      int ok = crypto_scalarmult(dh, k->sk, body) == 0 && crypto_scalarmult(dh + 32, a.cu_sk, body + 32) == 0
               && crypto_scalarmult(dh + 64, k->sk, body + 32) == 0;
      if (!ok) fail(st, BAD_INPUT, "unusable key");
      else if (derive(&s, dh, body, 0, st) && !(plain = open_box(s.recv, s.id, 32, body + 96, len - 96, &plen)))
        fail(st, DECRYPT, "message did not decrypt");
    }
    if (plain) {
      /* the one-time key is used up */
      if (k != &a.fallback) {
        memmove(k, k + 1, (a.otk + a.n - k - 1) * sizeof(Key));
        a.n--;
      }
      put_account(&o, &a, 1);
      put_pickle(&o, "session", &s, sizeof s, 1);
      put_str(&o, plain, plen);
    }
  }
  free(body);
  free(plain);
  return finish(&o, st, 3, pickle, their_identity, message);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_session_encrypt(RustBuffer pickle, RustBuffer plaintext, RustCallStatus *st) {
  Out o = {0}, body = {0};
  Session s;
  if (open_session(pickle, &s, st)) {
    int prekey = s.initiator && !s.confirmed;
    if (prekey) put(&body, s.prekey, 96);
    seal_box(&body, s.send, s.id, 32, plaintext.data, plaintext.len);
    put_pickle(&o, "session", &s, sizeof s, 1);
    put_u32(&o, prekey ? 0 : 1);
    put_b64(&o, body.p, body.len, 1);
  }
  free(body.p);
  return finish(&o, st, 2, pickle, plaintext);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_session_decrypt(RustBuffer pickle, RustBuffer message, RustCallStatus *st) {
  Out o = {0};
  Session s;
  int32_t type;
  size_t len;
  uint8_t *body = NULL;
  uint8_t *plain = NULL;
  size_t plen;
  if (open_session(pickle, &s, st) && (body = read_message(message, &type, &len, st))) {
    size_t skip = type == 0 ? 96 : 0;
    if (type != 0 && type != 1) fail(st, BAD_INPUT, "unknown message type");
    else if (len < skip || (skip && memcmp(body, s.prekey, 96) != 0)) fail(st, DECRYPT, "message is for another session");
    else if (!(plain = open_box(s.recv, s.id, 32, body + skip, len - skip, &plen))) fail(st, DECRYPT, "message did not decrypt");
    else {
      if (s.initiator) s.confirmed = 1;
      put_pickle(&o, "session", &s, sizeof s, 1);
      put_str(&o, plain, plen);
    }
  }
  free(body);
  free(plain);
  return finish(&o, st, 2, pickle, message);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_session_id(RustBuffer pickle, RustCallStatus *st) {
  Out o = {0};
  Session s;
  if (open_session(pickle, &s, st)) put_b64(&o, s.id, 32, 0);
  return finish(&o, st, 1, pickle);
}

/* ---- group sessions ---- */

typedef struct { uint8_t key[32], sk[64]; uint32_t index; } OutboundGroup;
typedef struct { uint8_t key[32], pk[32]; } InboundGroup;

/* A session key (version 2) or an export (version 1): the version byte, the group key, the signing key. */
static void put_group_key(Out *o, uint8_t version, const uint8_t key[32], const uint8_t pk[32], int field) {
  uint8_t d[65] = {version};
  memcpy(d + 1, key, 32);
  memcpy(d + 33, pk, 32);
  put_b64(o, d, 65, field);
}

static RustBuffer inbound_group(RustBuffer exported, uint8_t version, RustCallStatus *st) {
  Out o = {0};
  uint8_t d[65];
  InboundGroup g;
  if (!unb64_fixed(exported, d, 65) || d[0] != version) fail(st, BAD_INPUT, "malformed session key");
  else {
    memcpy(g.key, d + 1, 32);
    memcpy(g.pk, d + 33, 32);
    put_pickle(&o, "inbound group session", &g, sizeof g, 1);
    put_b64(&o, g.pk, 32, 1);
  }
  return finish(&o, st, 1, exported);
}

static void message_key(uint8_t mk[32], const uint8_t key[32], const uint8_t index[4]) {
  crypto_generichash(mk, 32, index, 4, key, 32);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_create_outbound_group_session(RustCallStatus *st) {
  Out o = {0};
  OutboundGroup g = {0};
  uint8_t pk[32];
  if (!have_pickle_key) panic(st, "no pickle key set");
  else {
    randombytes_buf(g.key, 32);
    crypto_sign_keypair(pk, g.sk);
    put_pickle(&o, "outbound group session", &g, sizeof g, 1);
    put_b64(&o, pk, 32, 1);
    put_group_key(&o, 2, g.key, pk, 1);
  }
  return finish(&o, st, 0);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_group_encrypt(RustBuffer pickle, RustBuffer plaintext, RustCallStatus *st) {
  Out o = {0}, c = {0};
  OutboundGroup g;
  uint8_t mk[32], sig[64];
  size_t n = open_pickle(pickle, "outbound group session", &g, sizeof g, st);
  if (n && n != sizeof g) fail(st, BAD_PICKLE, "not a group session pickle");
  else if (n) {
    uint8_t index[4];
    put_u32(&c, g.index++);
    memcpy(index, c.p, 4); /* c.p moves as c grows */
    message_key(mk, g.key, index);
    seal_box(&c, mk, index, 4, plaintext.data, plaintext.len);
    crypto_sign_detached(sig, NULL, c.p, c.len, g.sk);
    put(&c, sig, 64);
    put_pickle(&o, "outbound group session", &g, sizeof g, 1);
    put_b64(&o, c.p, c.len, 1);
  }
  free(c.p);
  return finish(&o, st, 2, pickle, plaintext);
}

static int open_inbound_group(RustBuffer pickle, InboundGroup *g, RustCallStatus *st) {
  size_t n = open_pickle(pickle, "inbound group session", g, sizeof *g, st);
  if (n && n != sizeof *g) return fail(st, BAD_PICKLE, "not a group session pickle");
  return n != 0;
}

RustBuffer uniffi_obnotor_e2ee_fn_func_group_decrypt(RustBuffer pickle, RustBuffer ciphertext, RustCallStatus *st) {
  Out o = {0};
  InboundGroup g;
  uint8_t mk[32];
  size_t len;
  uint8_t *c = NULL;
  uint8_t *plain = NULL;
  size_t plen;
  if (open_inbound_group(pickle, &g, st)) {
    if (!(c = unb64(ciphertext.data, ciphertext.len, &len)) || len < 4 + NONCE + TAG + 64) fail(st, BAD_INPUT, "malformed group message");
    else if (crypto_sign_verify_detached(c + len - 64, c, len - 64, g.pk) != 0) fail(st, DECRYPT, "bad signature");
    else {
      message_key(mk, g.key, c);
      if (!(plain = open_box(mk, c, 4, c + 4, len - 68, &plen))) fail(st, DECRYPT, "message did not decrypt");
      else {
        put_pickle(&o, "inbound group session", &g, sizeof g, 1);
        put_str(&o, plain, plen);
        put(&o, c, 4);
      }
    }
  }
  free(c);
  free(plain);
  return finish(&o, st, 2, pickle, ciphertext);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_create_inbound_group_session(RustBuffer session_key, RustCallStatus *st) {
  return inbound_group(session_key, 2, st);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_import_inbound_group_session(RustBuffer exported, RustCallStatus *st) {
  return inbound_group(exported, 1, st);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_export_inbound_group_session(RustBuffer pickle, RustCallStatus *st) {
  Out o = {0};
  InboundGroup g;
  if (open_inbound_group(pickle, &g, st)) put_group_key(&o, 1, g.key, g.pk, 0);
  return finish(&o, st, 1, pickle);
}

/* ---- media ---- */

RustBuffer uniffi_obnotor_e2ee_fn_func_random_bytes(uint32_t n, RustCallStatus *st) {
  Out o = {0};
  uint8_t *d = malloc(n ? n : 1);
  if (!d) panic(st, "out of memory");
  else {
    randombytes_buf(d, n);
    put_b64(&o, d, n, 0);
  }
  free(d);
  return finish(&o, st, 0);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_argon2id(RustBuffer passphrase, RustBuffer salt_b64, uint32_t key_len, RustCallStatus *st) {
  Out o = {0};
  uint8_t salt[crypto_pwhash_SALTBYTES], key[1024];
  if (!unb64_fixed(salt_b64, salt, sizeof salt)) fail(st, BAD_INPUT, "salt must be 16 bytes of base64");
  else if (key_len < crypto_pwhash_BYTES_MIN || key_len > sizeof key) fail(st, BAD_INPUT, "key length must be 16 to 1024");
  else if (crypto_pwhash(key, key_len, (const char *)passphrase.data, passphrase.len, salt, crypto_pwhash_OPSLIMIT_INTERACTIVE,
                         crypto_pwhash_MEMLIMIT_INTERACTIVE, crypto_pwhash_ALG_ARGON2ID13) != 0)
    fail(st, INTERNAL, "out of memory");
  else put_b64(&o, key, key_len, 0);
  return finish(&o, st, 2, passphrase, salt_b64);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_aead_encrypt(RustBuffer key_b64, RustBuffer plaintext_b64, RustCallStatus *st) {
  Out o = {0}, box = {0};
  uint8_t key[32];
  size_t len;
  uint8_t *plain = unb64(plaintext_b64.data, plaintext_b64.len, &len);
  if (!unb64_fixed(key_b64, key, 32) || !plain) fail(st, BAD_INPUT, "key must be 32 bytes and plaintext base64");
  else {
    seal_box(&box, key, NULL, 0, plain, len);
    put_b64(&o, box.p, box.len, 0);
  }
  free(plain);
  free(box.p);
  return finish(&o, st, 2, key_b64, plaintext_b64);
}

RustBuffer uniffi_obnotor_e2ee_fn_func_aead_decrypt(RustBuffer key_b64, RustBuffer blob_b64, RustCallStatus *st) {
  Out o = {0};
  uint8_t key[32];
  unsigned long long n;
  size_t len;
  uint8_t *blob = unb64(blob_b64.data, blob_b64.len, &len);
  uint8_t *plain = blob ? malloc(len + 1) : NULL;
  if (!unb64_fixed(key_b64, key, 32) || !blob) fail(st, BAD_INPUT, "key must be 32 bytes and blob base64");
  else if (len < NONCE + TAG || crypto_aead_xchacha20poly1305_ietf_decrypt(plain, &n, NULL, blob + NONCE, len - NONCE, NULL, 0, blob, key) != 0)
    fail(st, DECRYPT, "blob did not decrypt");
  else put_b64(&o, plain, n, 0);
  free(blob);
  free(plain);
  return finish(&o, st, 2, key_b64, blob_b64);
}

/* ---- contract version and checksums (as the bindings check them) ---- */

uint32_t ffi_obnotor_e2ee_uniffi_contract_version(void) { return 26; }

#define CHECKSUM(name, value) uint16_t uniffi_obnotor_e2ee_checksum_func_##name(void) { return value; }
CHECKSUM(account_generate_fallback_key, 64924)
CHECKSUM(account_generate_one_time_keys, 65003)
CHECKSUM(account_identity_keys, 37312)
CHECKSUM(account_mark_keys_as_published, 61814)
CHECKSUM(account_sign, 52506)
CHECKSUM(aead_decrypt, 38132)
CHECKSUM(aead_encrypt, 32979)
CHECKSUM(argon2id, 52860)
CHECKSUM(create_account, 24663)
CHECKSUM(create_inbound_group_session, 24454)
CHECKSUM(create_inbound_session, 50924)
CHECKSUM(create_outbound_group_session, 45747)
CHECKSUM(create_outbound_session, 2297)
CHECKSUM(ed25519_verify, 59501)
CHECKSUM(export_inbound_group_session, 33037)
CHECKSUM(group_decrypt, 12340)
CHECKSUM(group_encrypt, 6720)
CHECKSUM(import_inbound_group_session, 45972)
CHECKSUM(random_bytes, 59943)
CHECKSUM(session_decrypt, 32083)
CHECKSUM(session_encrypt, 38984)
CHECKSUM(session_id, 46699)
CHECKSUM(set_pickle_key, 35960)
