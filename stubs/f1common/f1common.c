/*
 * Stand-in for libf1common, the app's native core (live-timing data engine, OpenGL renderer,
 * network client, translation tables), which can't be had here. It is not rebuilt: this file does
 * the core's part that the Java code calls, for the MotoGP 2011 basic app, with its state in one
 * mutex-guarded struct. Values come from the calls, from the data files that the app copies, and
 * from two Java system properties: f1common.server (base URL of the account server) and
 * f1common.content (folder standing in for the content server). It draws nothing, holds no
 * translations (English is returned) and fetches info updates from the content folder.
 * Calls into Java that touch views are queued and run on the UI thread by
 * timing.mainThreadEventHandler() and dialogHandler.mainThreadDialogEventHandler().
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <time.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>

#define T(name) JNICALL Java_com_lanredex_common_timing_##name
#define D(name) JNICALL Java_com_lanredex_common_dialogHandler_##name
#define R(name) JNICALL Java_com_lanredex_common_TimingRenderer_##name
#define P(name) JNICALL Java_com_lanredex_common_timingPurchaseObserver_##name

#define PATH_BASE "MotoGP"
#define LEAGUE "motogp"
#define SEASON "2011"
#define PASS_TAG "basic"
#define STARTERPASS_INAPP 2
#define SEASON_PASS "MotoGP2011.0000.SeasonPass"
#define SUPPORT_EMAIL "support@example.com"
#define MAX_TRACKS 32
#define MAX_SESSIONS 12
#define MAX_NAME 64
#define MAX_PRODUCTS 8
#define NUM_PREFS 8
#define PREF_SHOW_TIPS 2

/* dialogHandler.eDialogType and eDialogMsgType ordinals */
#define eDIALOG_INVALID_LICENSE 7
#define eDIALOG_INFOBASE_UPDATING 16
#define eDIALOG_MSG_SET_PROG 3

/* queued calls into Java; the first two are the dialog handler's */
enum { EV_DIALOG, EV_DIALOG_MSG, EV_STARTUP_PROGRESS, EV_STARTUP_DONE, EV_UPDATE_DONE, EV_DO_UPDATE };
typedef struct event { int kind, a, b, c; float f; char *s1, *s2; struct event *next; } event;

/* answers that the session model's dialogs record */
enum { SESSION_NONE, SESSION_CANT_JOIN_DISMISSED, SESSION_LIVE_DISMISSED, SESSION_GO_LIVE,
	SESSION_FINISHED_DISMISSED, SESSION_DL_ALLOWED, SESSION_DL_DECLINED, SESSION_DL_CANCELLED };

typedef struct { char name[MAX_NAME]; int nsessions; char sessions[MAX_SESSIONS][MAX_NAME]; } track;

static struct {
	pthread_mutex_t lock;
	jobject app;			/* the timing activity that set the data paths: the app it serves */
	char app_path[512], cache_path[512], udid[64], os_ver[32], version[32];
	int multitouch, screen, width, height, orientation, status_bar, tab_bar;
	track tracks[MAX_TRACKS];
	int ntracks, cur_track, cur_session, sel_track;
	double start_date;
	int prefs[NUM_PREFS];	/* hide, fade, show tips, overlay, audio, high quality textures, speed units, corners */
	int login_status, subscribed, piracy, reachability, checked_updates, callbacks_ready;
	char user[128], key[128];
	char purchased[MAX_PRODUCTS][MAX_NAME];
	int npurchased;
	int cant_join_open, session_answer;
	float touch[4];
	int touch_action;
	event *head, *tail;
} g = { PTHREAD_MUTEX_INITIALIZER };

static const int default_prefs[NUM_PREFS] = { 0, 0, 1, 1, 0, 0, 0, 1 };

static void lock(void) { pthread_mutex_lock(&g.lock); }
static void unlock(void) { pthread_mutex_unlock(&g.lock); }

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void cstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
	buf[0] = 0;
	if (s) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, size, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

static char *dupstr(const char *s) { return s ? strdup(s) : NULL; }

static void post(int kind, int a, int b, int c, float f, const char *s1, const char *s2)
{
	event *e = calloc(1, sizeof(event));
	e->kind = kind; e->a = a; e->b = b; e->c = c; e->f = f;
	e->s1 = dupstr(s1); e->s2 = dupstr(s2);
	lock();
	if (g.tail) g.tail->next = e; else g.head = e;
	g.tail = e;
	unlock();
}

/* Takes the queue's head when it belongs to this handler, so that order is kept across both. */
static event *pop(int dialogs)
{
	lock();
	event *e = g.head;
	if (e && (e->kind <= EV_DIALOG_MSG) == dialogs) {
		g.head = e->next;
		if (!g.head) g.tail = NULL;
	} else {
		e = NULL;
	}
	unlock();
	return e;
}

static void free_event(event *e) { free(e->s1); free(e->s2); free(e); }

static void clear_queue(void)
{
	while (g.head) {
		event *e = g.head;
		g.head = e->next;
		free_event(e);
	}
	g.tail = NULL;
}

static int is_app(JNIEnv *env, jobject thiz)
{
	return g.app && (*env)->IsSameObject(env, thiz, g.app);
}

static jstring call_string(JNIEnv *env, jobject obj, const char *method)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
	return m ? (jstring)(*env)->CallObjectMethod(env, obj, m) : NULL;
}

static void property(JNIEnv *env, const char *name, char *buf, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	cstr(env, (jstring)(*env)->CallStaticObjectMethod(env, sys, m, jstr(env, name)), buf, size);
}

/* lowercase hex MD5 of s, through java.security.MessageDigest */
static void md5hex(JNIEnv *env, const char *s, char out[33])
{
	jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID get = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jmethodID digest = (*env)->GetMethodID(env, md, "digest", "([B)[B");
	jobject inst = (*env)->CallStaticObjectMethod(env, md, get, jstr(env, "MD5"));
	jsize n = (jsize)strlen(s);
	jbyteArray in = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, in, 0, n, (const jbyte *)s);
	jbyteArray res = (jbyteArray)(*env)->CallObjectMethod(env, inst, digest, in);
	jbyte b[16];
	(*env)->GetByteArrayRegion(env, res, 0, 16, b);
	for (int i = 0; i < 16; i++)
		sprintf(out + 2 * i, "%02x", (unsigned char)b[i]);
}

static int find_purchase(const char *id)
{
	for (int i = 0; i < g.npurchased; i++)
		if (strcasecmp(g.purchased[i], id) == 0) return i;
	return -1;
}

/* ---- season data: one line a track, "Track|Session|Session|..." ---- */

static void load_season(void)
{
	char path[600], line[1024];
	snprintf(path, sizeof path, "%s/cache/season.txt", g.cache_path);
	g.ntracks = 0;
	FILE *f = fopen(path, "r");
	if (!f) return;
	while (g.ntracks < MAX_TRACKS && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *save = NULL, *tok = strtok_r(line, "|", &save);
		if (!tok) continue;
		track *t = &g.tracks[g.ntracks++];
		snprintf(t->name, MAX_NAME, "%s", tok);
		t->nsessions = 0;
		while (t->nsessions < MAX_SESSIONS && (tok = strtok_r(NULL, "|", &save)))
			snprintf(t->sessions[t->nsessions++], MAX_NAME, "%s", tok);
	}
	fclose(f);
	if (g.cur_track >= g.ntracks) g.cur_track = 0;
	if (g.sel_track >= g.ntracks) g.sel_track = 0;
}

/* ---- saved prefs and login state, a file under the cache path ---- */

static void prefs_path(char *path, size_t size)
{
	snprintf(path, size, "%s/f1common.prefs", g.cache_path);
}

static void load_prefs(void)
{
	char path[600], line[512];
	memcpy(g.prefs, default_prefs, sizeof g.prefs);
	g.login_status = 0; g.user[0] = 0; g.key[0] = 0; g.npurchased = 0;
	prefs_path(path, sizeof path);
	FILE *f = fopen(path, "r");
	if (!f) return;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *v = strchr(line, '=');
		if (!v) continue;
		*v++ = 0;
		if (!strcmp(line, "prefs"))
			sscanf(v, "%d,%d,%d,%d,%d,%d,%d,%d", &g.prefs[0], &g.prefs[1], &g.prefs[2], &g.prefs[3],
					&g.prefs[4], &g.prefs[5], &g.prefs[6], &g.prefs[7]);
		else if (!strcmp(line, "login")) g.login_status = atoi(v);
		else if (!strcmp(line, "user")) snprintf(g.user, sizeof g.user, "%s", v);
		else if (!strcmp(line, "key")) snprintf(g.key, sizeof g.key, "%s", v);
		else if (!strcmp(line, "purchased") && g.npurchased < MAX_PRODUCTS)
			snprintf(g.purchased[g.npurchased++], MAX_NAME, "%s", v);
	}
	fclose(f);
}

static void save_prefs(void)
{
	char path[600];
	prefs_path(path, sizeof path);
	FILE *f = fopen(path, "w");
	if (!f) return;
	fprintf(f, "prefs=%d,%d,%d,%d,%d,%d,%d,%d\nlogin=%d\nuser=%s\nkey=%s\n", g.prefs[0], g.prefs[1], g.prefs[2],
			g.prefs[3], g.prefs[4], g.prefs[5], g.prefs[6], g.prefs[7], g.login_status, g.user, g.key);
	for (int i = 0; i < g.npurchased; i++)
		fprintf(f, "purchased=%s\n", g.purchased[i]);
	fclose(f);
}

/* ---- info updates: the content folder's files that differ are copied into the cache ---- */

typedef struct { int type; char content[512], dest[600]; } update_job;

static int same_file(const char *a, const char *b)
{
	FILE *fa = fopen(a, "rb"), *fb = fopen(b, "rb");
	int same = fa && fb;
	while (same) {
		int ca = fgetc(fa), cb = fgetc(fb);
		if (ca != cb) same = 0;
		else if (ca == EOF) break;
	}
	if (fa) fclose(fa);
	if (fb) fclose(fb);
	return same;
}

static int copy_file(const char *from, const char *to)
{
	char buf[8192];
	size_t n;
	int ok = 1;
	FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
	if (!out) { if (in) fclose(in); return 0; }
	while ((n = fread(buf, 1, sizeof buf, in)) > 0)
		if (fwrite(buf, 1, n, out) != n) ok = 0;
	fclose(in);
	if (fclose(out) != 0) ok = 0;
	return ok;
}

/* Asks the app's ReachabilityThread for a fresh answer: 1 reachable, -1 not. */
static int ask_reachability(void)
{
	lock(); g.reachability = 0; unlock();
	for (int i = 0; i < 100; i++) {
		usleep(50000);
		lock(); int r = g.reachability; unlock();
		if (r != 0) return r;
	}
	return -1;
}

static void report_progress(int type, int done, int total)
{
	if (type == 0)
		post(EV_STARTUP_PROGRESS, total ? done * 100 / total : 100, 0, 0, 0, NULL, NULL);
	else
		post(EV_DIALOG_MSG, eDIALOG_INFOBASE_UPDATING, eDIALOG_MSG_SET_PROG, 0,
				total ? (float)done / total : 1.0f, "", NULL);
}

static void *update_thread(void *arg)
{
	update_job *job = arg;
	int success = 0, total = 0, pulled = 0;
	if (ask_reachability() == 1 && job->content[0]) {
		DIR *dir = opendir(job->content);
		if (dir) {
			char names[64][256];
			struct dirent *d;
			while (total < 64 && (d = readdir(dir))) {
				char from[800], to[900];
				struct stat st;
				snprintf(from, sizeof from, "%s/%s", job->content, d->d_name);
				snprintf(to, sizeof to, "%s/%s", job->dest, d->d_name);
				if (stat(from, &st) == 0 && S_ISREG(st.st_mode) && !same_file(from, to))
					snprintf(names[total++], 256, "%s", d->d_name);
			}
			closedir(dir);
			for (int i = 0; i < total; i++) {
				char from[800], to[900];
				snprintf(from, sizeof from, "%s/%s", job->content, names[i]);
				snprintf(to, sizeof to, "%s/%s", job->dest, names[i]);
				if (copy_file(from, to)) pulled++;
				report_progress(job->type, i + 1, total);
			}
			success = pulled == total;
			if (success && total == 0) report_progress(job->type, 0, 0);
		}
	}
	if (job->type == 0) {
		post(EV_STARTUP_DONE, 0, 0, 0, 0, NULL, NULL);
	} else {
		lock(); g.checked_updates = 1; unlock();
		post(EV_UPDATE_DONE, success, total, pulled, 0, NULL, NULL);
	}
	free(job);
	return NULL;
}

/* ================= timing ================= */

JNIEXPORT jboolean T(setDataPaths)(JNIEnv *env, jobject thiz, jstring app, jstring cache)
{
	lock();
	/* a new start: the core serves this activity from now on */
	if (g.app) (*env)->DeleteGlobalRef(env, g.app);
	g.app = (*env)->NewGlobalRef(env, thiz);
	cstr(env, app, g.app_path, sizeof g.app_path);
	cstr(env, cache, g.cache_path, sizeof g.cache_path);
	clear_queue();
	g.reachability = 0; g.checked_updates = 0; g.callbacks_ready = 0; g.piracy = 0;
	g.cur_track = g.cur_session = g.sel_track = 0; g.start_date = 0;
	g.cant_join_open = 0; g.session_answer = SESSION_NONE; g.subscribed = 0;
	unlock();
	return JNI_TRUE;
}

JNIEXPORT jstring T(getCachePath)(JNIEnv *env, jobject thiz) { return jstr(env, g.cache_path); }
JNIEXPORT jstring T(getPathBase)(JNIEnv *env, jobject thiz) { return jstr(env, PATH_BASE); }
JNIEXPORT jstring T(getLeagueName)(JNIEnv *env, jobject thiz) { return jstr(env, LEAGUE); }
JNIEXPORT jstring T(getSeasonName)(JNIEnv *env, jobject thiz) { return jstr(env, SEASON); }
JNIEXPORT jstring T(getPassTag)(JNIEnv *env, jobject thiz) { return jstr(env, PASS_TAG); }
JNIEXPORT jint T(getCAppPassType)(JNIEnv *env, jobject thiz) { return STARTERPASS_INAPP; }
JNIEXPORT jboolean T(getCLoginDisabled)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean T(isLocalDebug)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jstring T(getCVersionPostfix)(JNIEnv *env, jobject thiz) { return jstr(env, ""); }
JNIEXPORT jstring T(getCSupportEmail)(JNIEnv *env, jobject thiz) { return jstr(env, SUPPORT_EMAIL); }

JNIEXPORT jobjectArray T(getCProductIDs)(JNIEnv *env, jobject thiz)
{
	static const char *ids[] = { SEASON_PASS, "MotoGP2011.0001.Qatar" };
	jobjectArray arr = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < 2; i++)
		(*env)->SetObjectArrayElement(env, arr, i, jstr(env, ids[i]));
	return arr;
}

JNIEXPORT jboolean T(setUDID)(JNIEnv *env, jobject thiz, jstring udid)
{
	lock();
	cstr(env, udid, g.udid, sizeof g.udid);
	if (!g.udid[0]) {
		unsigned char r[8] = { 0 };
		FILE *f = fopen("/dev/urandom", "rb");
		if (f) { if (fread(r, 1, sizeof r, f) != sizeof r) r[0] = (unsigned char)time(NULL); fclose(f); }
		for (int i = 0; i < 8; i++)
			sprintf(g.udid + 2 * i, "%02x", r[i]);
	}
	unlock();
	return JNI_TRUE;
}

JNIEXPORT jstring T(getCUDID)(JNIEnv *env, jobject thiz) { return jstr(env, g.udid); }
JNIEXPORT void T(setCOSVer)(JNIEnv *env, jobject thiz, jstring v) { lock(); cstr(env, v, g.os_ver, sizeof g.os_ver); unlock(); }
JNIEXPORT jboolean T(setVersion)(JNIEnv *env, jobject thiz, jstring v) { lock(); cstr(env, v, g.version, sizeof g.version); unlock(); return JNI_TRUE; }
JNIEXPORT void T(setCDeviceSupportsMultiTouch)(JNIEnv *env, jobject thiz, jboolean b) { lock(); g.multitouch = b; unlock(); }
JNIEXPORT jboolean T(getCDeviceSupportsMultiTouch)(JNIEnv *env, jobject thiz) { return g.multitouch ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void T(setCScreen)(JNIEnv *env, jobject thiz, jint screen) { lock(); g.screen = screen; unlock(); }

JNIEXPORT jstring T(getCImagePath)(JNIEnv *env, jobject thiz, jstring img, jstring sub)
{
	char i[256], s[256], path[1200];
	cstr(env, img, i, sizeof i);
	cstr(env, sub, s, sizeof s);
	snprintf(path, sizeof path, "%s/%s/%s", g.cache_path, s, i);
	return jstr(env, path);
}

JNIEXPORT jstring T(getBrandTagForRegion)(JNIEnv *env, jobject thiz)
{
	char tag[16], path[700];
	struct stat st;
	cstr(env, call_string(env, thiz, "getRegion"), tag, sizeof tag);
	for (char *c = tag; *c; c++) *c = (char)tolower((unsigned char)*c);
	snprintf(path, sizeof path, "%s/Branding/default-%s-splash.png", g.cache_path, tag);
	return (tag[0] && stat(path, &st) == 0) ? jstr(env, tag) : NULL;
}

JNIEXPORT jstring T(getCLang)(JNIEnv *env, jobject thiz) { return call_string(env, thiz, "getLang"); }

JNIEXPORT jstring T(getCCustomUserAgent)(JNIEnv *env, jobject thiz)
{
	char agent[512], out[700];
	cstr(env, call_string(env, thiz, "getDefaultUserAgent"), agent, sizeof agent);
	snprintf(out, sizeof out, "%s %stiming%s_%s/%s", agent, LEAGUE, SEASON, PASS_TAG, g.version);
	return jstr(env, out);
}

JNIEXPORT jstring T(getNewsArticlePath)(JNIEnv *env, jobject thiz, jstring url)
{
	char u[1024], path[1700];
	struct stat st;
	cstr(env, url, u, sizeof u);
	const char *name = strrchr(u, '/');
	snprintf(path, sizeof path, "%s/news/%s", g.cache_path, name ? name + 1 : u);
	if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
		snprintf(u, sizeof u, "file://%s", path);
		return jstr(env, u);
	}
	return url;
}

JNIEXPORT jstring T(getCTranslation)(JNIEnv *env, jobject thiz, jstring s) { return s; }

JNIEXPORT jstring T(getCHexEncMD5Hash)(JNIEnv *env, jobject thiz, jstring s)
{
	char in[1024], out[33];
	cstr(env, s, in, sizeof in);
	md5hex(env, in, out);
	return jstr(env, out);
}

JNIEXPORT jstring T(getCSaltedUDIDHash)(JNIEnv *env, jobject thiz, jstring s)
{
	char h[512], in[600], out[33];
	cstr(env, s, h, sizeof h);
	snprintf(in, sizeof in, "%s%s", g.udid, h);
	md5hex(env, in, out);
	return jstr(env, out);
}

JNIEXPORT void T(initCLibs)(JNIEnv *env, jobject thiz) { lock(); load_prefs(); unlock(); }
JNIEXPORT void T(endApp)(JNIEnv *env, jobject thiz) { lock(); save_prefs(); unlock(); }
JNIEXPORT void T(initCDataModel)(JNIEnv *env, jobject thiz) { lock(); load_season(); unlock(); }

JNIEXPORT void T(clearStoreThreaded)(JNIEnv *env, jobject thiz)
{
	lock();
	g.cur_track = g.cur_session = g.sel_track = 0;
	g.start_date = 0;
	load_season();
	unlock();
}

/* ---- season and setup ---- */

JNIEXPORT jint T(getCTrackCount)(JNIEnv *env, jobject thiz) { return g.ntracks; }

JNIEXPORT jstring T(getCTrackName)(JNIEnv *env, jobject thiz, jint i)
{
	return jstr(env, (i >= 0 && i < g.ntracks) ? g.tracks[i].name : "");
}

JNIEXPORT jstring T(getCRaceInfoRaceStateText)(JNIEnv *env, jobject thiz, jint i)
{
	return T(getCTrackName)(env, thiz, i);
}

JNIEXPORT jint T(getSessionCount)(JNIEnv *env, jobject thiz, jstring name)
{
	char n[MAX_NAME];
	cstr(env, name, n, sizeof n);
	lock();
	int count = 0;
	for (int i = 0; i < g.ntracks; i++) {
		if (!strcmp(g.tracks[i].name, n)) {
			g.sel_track = i;
			count = g.tracks[i].nsessions;
			break;
		}
	}
	unlock();
	return count;
}

JNIEXPORT jstring T(getCRaceInfoSessionStateText)(JNIEnv *env, jobject thiz, jint i)
{
	if (g.sel_track >= g.ntracks || i < 0 || i >= g.tracks[g.sel_track].nsessions) return jstr(env, "");
	return jstr(env, g.tracks[g.sel_track].sessions[i]);
}

JNIEXPORT void T(setCCurSessionRaceSession)(JNIEnv *env, jobject thiz, jint t, jint s)
{
	lock();
	if (t >= 0 && t < g.ntracks) {
		g.cur_track = t;
		g.cur_session = (s >= 0 && s < g.tracks[t].nsessions) ? s : 0;
	}
	unlock();
}

JNIEXPORT jint T(getCCurTrackIndex)(JNIEnv *env, jobject thiz) { return g.cur_track; }
JNIEXPORT jint T(getCCurSessionIndex)(JNIEnv *env, jobject thiz) { return g.cur_session; }

JNIEXPORT jstring T(getCCurTrackName)(JNIEnv *env, jobject thiz)
{
	return T(getCTrackName)(env, thiz, g.cur_track);
}

JNIEXPORT void T(setNewRaceSessionStartTime)(JNIEnv *env, jobject thiz, jint t, jint s)
{
	lock(); g.start_date = (double)time(NULL); unlock();
}

JNIEXPORT jdouble T(getCCurStartDate)(JNIEnv *env, jobject thiz) { return g.start_date; }

JNIEXPORT void T(resetSessionStatus)(JNIEnv *env, jobject thiz)
{
	lock(); g.cant_join_open = 0; g.session_answer = SESSION_NONE; unlock();
}

/* ---- prefs ---- */

JNIEXPORT void T(setCPrefSettings)(JNIEnv *env, jobject thiz, jint hide, jint fade, jint show, jint overlay,
		jint audio, jint highQual, jint speed, jint corners)
{
	int v[NUM_PREFS] = { hide, fade, show, overlay, audio, highQual, speed, corners };
	lock(); memcpy(g.prefs, v, sizeof v); unlock();
}

JNIEXPORT void T(setCPrefShowTips)(JNIEnv *env, jobject thiz, jint show) { lock(); g.prefs[PREF_SHOW_TIPS] = show; unlock(); }
JNIEXPORT jint T(getCPrefHideSetting)(JNIEnv *env, jobject thiz) { return g.prefs[0]; }
JNIEXPORT jint T(getCPrefFadeSetting)(JNIEnv *env, jobject thiz) { return g.prefs[1]; }
JNIEXPORT jint T(getCPrefShowTipsSetting)(JNIEnv *env, jobject thiz) { return g.prefs[2]; }
JNIEXPORT jint T(getCPrefOverlaySetting)(JNIEnv *env, jobject thiz) { return g.prefs[3]; }
JNIEXPORT jint T(getCPrefAudioOnSetting)(JNIEnv *env, jobject thiz) { return g.prefs[4]; }
JNIEXPORT jint T(getCPrefHighQualTexSetting)(JNIEnv *env, jobject thiz) { return g.prefs[5]; }
JNIEXPORT jint T(getCPrefSpeedUnitsSetting)(JNIEnv *env, jobject thiz) { return g.prefs[6]; }
JNIEXPORT jint T(getCPrefCornerLabelsSetting)(JNIEnv *env, jobject thiz) { return g.prefs[7]; }

/* ---- login and account server ---- */

JNIEXPORT void T(updateAppForLoginStatus)(JNIEnv *env, jobject thiz, jstring user, jstring key)
{
	lock();
	if (!user) {
		g.login_status = 0;
		g.user[0] = 0;
	} else {
		g.login_status = 1;
		cstr(env, user, g.user, sizeof g.user);
		if (key) cstr(env, key, g.key, sizeof g.key);
	}
	unlock();
}

JNIEXPORT jint T(getCPrefLoginStatus)(JNIEnv *env, jobject thiz) { return g.login_status; }
JNIEXPORT jstring T(getCPrefLoggedInUsername)(JNIEnv *env, jobject thiz) { return jstr(env, g.user); }
JNIEXPORT jstring T(getCLicenseKey)(JNIEnv *env, jobject thiz) { return jstr(env, g.key); }
JNIEXPORT jboolean T(getCUserNeedsLogin)(JNIEnv *env, jobject thiz) { return g.login_status != 1; }
JNIEXPORT jboolean T(canAuthenticateQuietly)(JNIEnv *env, jobject thiz) { return g.login_status == 1; }

JNIEXPORT jboolean T(isUserEligableForSubscription)(JNIEnv *env, jobject thiz)
{
	lock(); int eligible = g.login_status == 1 && find_purchase(SEASON_PASS) < 0; unlock();
	return eligible ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void T(setUserSubscriptionStatus)(JNIEnv *env, jobject thiz) { lock(); g.subscribed = 1; unlock(); }

static jstring server_url(JNIEnv *env, const char *page, const char *query)
{
	char server[400], url[600];
	property(env, "f1common.server", server, sizeof server);
	if (!server[0]) return jstr(env, "");
	snprintf(url, sizeof url, "%s/%s%s", server, page, query);
	return jstr(env, url);
}

JNIEXPORT jstring T(getCServerCheckLoginURL)(JNIEnv *env, jobject thiz) { return server_url(env, "checklogin", "?"); }
JNIEXPORT jstring T(getCServerSignupURL)(JNIEnv *env, jobject thiz) { return server_url(env, "signup", "?"); }
JNIEXPORT jstring T(getCServerAccountEditURL)(JNIEnv *env, jobject thiz) { return server_url(env, "editaccount", "?"); }
JNIEXPORT jstring T(getCResetPasswordURL)(JNIEnv *env, jobject thiz) { return server_url(env, "resetpassword", ""); }
JNIEXPORT jstring T(getCBuyAppExternalURL)(JNIEnv *env, jobject thiz) { return server_url(env, "buyapp", ""); }

/* ---- purchases ---- */

JNIEXPORT jboolean T(isProductPurchased)(JNIEnv *env, jobject thiz, jstring id)
{
	char p[MAX_NAME];
	cstr(env, id, p, sizeof p);
	lock(); int found = find_purchase(p) >= 0; unlock();
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void T(setPiracyFlag)(JNIEnv *env, jobject thiz, jboolean detected)
{
	lock(); g.piracy = detected; unlock();
	if (detected)
		post(EV_DIALOG, eDIALOG_INVALID_LICENSE, 0, 0, 0, "Invalid License",
				"This copy of the App is not licensed. Please buy it from the Market.");
}

/* ---- reachability and info updates ---- */

JNIEXPORT jint T(getCReachabilityStatus)(JNIEnv *env, jobject thiz)
{
	/* only the app that the core serves is asked for an answer */
	if (!is_app(env, thiz)) return -2;
	return g.reachability;
}

JNIEXPORT void T(setCReachabilityStatus)(JNIEnv *env, jobject thiz, jint status)
{
	lock(); g.reachability = status; unlock();
}

JNIEXPORT jboolean T(getCHaveCheckedForInfoUpdates)(JNIEnv *env, jobject thiz) { return g.checked_updates ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void T(setCInfobaseUpdateJavaCallbackParams)(JNIEnv *env, jobject thiz) { lock(); g.callbacks_ready = 1; unlock(); }

JNIEXPORT void T(UpdateInfoBase)(JNIEnv *env, jobject thiz, jint type)
{
	if (!is_app(env, thiz) || !g.callbacks_ready) return;
	update_job *job = calloc(1, sizeof(update_job));
	job->type = type;
	property(env, "f1common.content", job->content, sizeof job->content);
	snprintf(job->dest, sizeof job->dest, "%s/cache/Info/content", g.cache_path);
	pthread_t thread;
	if (pthread_create(&thread, NULL, update_thread, job) == 0)
		pthread_detach(thread);
	else
		free(job);
}

JNIEXPORT void T(mainThreadEventHandler)(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	event *e;
	if (!is_app(env, thiz)) return;
	while (!(*env)->ExceptionCheck(env) && (e = pop(0))) {
		switch (e->kind) {
		case EV_STARTUP_PROGRESS:
			(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "startupContentUpdateProgressCallback", "(I)V"), e->a);
			break;
		case EV_STARTUP_DONE:
			(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "startupContentUpdatedCallback", "()V"));
			break;
		case EV_UPDATE_DONE:
			(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "infobaseUpdateCompleted", "(III)V"), e->a, e->b, e->c);
			break;
		case EV_DO_UPDATE:
			(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "doUpdateInfobase", "(I)V"), e->a);
			break;
		}
		free_event(e);
	}
}

JNIEXPORT void T(touchScreen)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jint action)
{
	lock(); g.touch[0] = x; g.touch[1] = y; g.touch[2] = g.touch[3] = 0; g.touch_action = action; unlock();
}

JNIEXPORT void T(doubleTouchScreen)(JNIEnv *env, jobject thiz, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jint action)
{
	lock(); g.touch[0] = x1; g.touch[1] = y1; g.touch[2] = x2; g.touch[3] = y2; g.touch_action = action; unlock();
}

/* ================= timingPurchaseObserver ================= */

JNIEXPORT void P(initCPaymentModel)(JNIEnv *env, jobject thiz) { }

JNIEXPORT void P(processPurchasedCPaymentTransaction)(JNIEnv *env, jobject thiz, jstring order, jstring product,
		jstring receipt, jlong time)
{
	char p[MAX_NAME];
	cstr(env, product, p, sizeof p);
	lock();
	if (p[0] && find_purchase(p) < 0 && g.npurchased < MAX_PRODUCTS)
		snprintf(g.purchased[g.npurchased++], MAX_NAME, "%s", p);
	unlock();
}

JNIEXPORT void P(processRefundedCPaymentTransaction)(JNIEnv *env, jobject thiz, jstring product)
{
	char p[MAX_NAME];
	cstr(env, product, p, sizeof p);
	lock();
	int i = find_purchase(p);
	if (i >= 0) {
		memmove(g.purchased[i], g.purchased[i + 1], (size_t)(g.npurchased - i - 1) * MAX_NAME);
		g.npurchased--;
	}
	unlock();
}

JNIEXPORT jobjectArray P(getCPurchasedProdIDs)(JNIEnv *env, jobject thiz)
{
	lock();
	jobjectArray arr = (*env)->NewObjectArray(env, g.npurchased, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < g.npurchased; i++)
		(*env)->SetObjectArrayElement(env, arr, i, jstr(env, g.purchased[i]));
	unlock();
	return arr;
}

JNIEXPORT void P(clearAllCPurchasedProducts)(JNIEnv *env, jobject thiz) { lock(); g.npurchased = 0; unlock(); }

/* ================= dialogHandler ================= */

JNIEXPORT void D(postCDialog)(JNIEnv *env, jobject thiz, jint type, jstring title, jstring msg, jint options)
{
	char t[256], m[1024];
	cstr(env, title, t, sizeof t);
	cstr(env, msg, m, sizeof m);
	post(EV_DIALOG, type, 0, 0, 0, t, m);
}

JNIEXPORT void D(postCDialogMsg)(JNIEnv *env, jobject thiz, jint type, jdouble id, jint msgType, jstring s, jfloat f)
{
	char m[1024];
	cstr(env, s, m, sizeof m);
	post(EV_DIALOG_MSG, type, msgType, 0, f, m, NULL);
}

JNIEXPORT void D(mainThreadDialogEventHandler)(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	event *e;
	/* only the dialog handler of the app that the core serves */
	if (!g.app) return;
	jfieldID handler = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, g.app), "mDialogHandler",
			"Lcom/lanredex/common/dialogHandler;");
	if (!(*env)->IsSameObject(env, thiz, (*env)->GetObjectField(env, g.app, handler))) return;
	while (!(*env)->ExceptionCheck(env) && (e = pop(1))) {
		if (e->kind == EV_DIALOG) {
			jmethodID m = (*env)->GetStaticMethodID(env, cls, "createDialog",
					"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			(*env)->CallStaticVoidMethod(env, cls, m, e->a, jstr(env, e->s1), jstr(env, e->s2), jstr(env, ""), jstr(env, ""));
		} else {
			jmethodID m = (*env)->GetStaticMethodID(env, cls, "processDialogMsg", "(IILjava/lang/String;F)V");
			(*env)->CallStaticVoidMethod(env, cls, m, e->a, e->b, jstr(env, e->s1), e->f);
		}
		free_event(e);
	}
}

JNIEXPORT jboolean D(canAccessLiveSession)(JNIEnv *env, jobject thiz)
{
	lock(); int ok = find_purchase(SEASON_PASS) >= 0; unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

static void session_answer(int answer) { lock(); g.session_answer = answer; unlock(); }

JNIEXPORT void D(setupSessionCantJoinDialogUpdateThread)(JNIEnv *env, jobject thiz) { lock(); g.cant_join_open = 1; unlock(); }
JNIEXPORT void D(dismissedSessionModelCantJoinAlert)(JNIEnv *env, jobject thiz)
{
	lock(); g.cant_join_open = 0; g.session_answer = SESSION_CANT_JOIN_DISMISSED; unlock();
}
JNIEXPORT void D(dismissedSessionLiveAlert)(JNIEnv *env, jobject thiz) { session_answer(SESSION_LIVE_DISMISSED); }
JNIEXPORT void D(allowGoLive)(JNIEnv *env, jobject thiz) { session_answer(SESSION_GO_LIVE); }
JNIEXPORT void D(dismissedSessionFinishedAlert)(JNIEnv *env, jobject thiz) { session_answer(SESSION_FINISHED_DISMISSED); }
JNIEXPORT void D(allowDownloadRacepack)(JNIEnv *env, jobject thiz) { session_answer(SESSION_DL_ALLOWED); }
JNIEXPORT void D(declineDownloadRacepack)(JNIEnv *env, jobject thiz) { session_answer(SESSION_DL_DECLINED); }
JNIEXPORT void D(cancelDownload)(JNIEnv *env, jobject thiz) { session_answer(SESSION_DL_CANCELLED); }

/* ================= TimingRenderer (the renderer itself is not rebuilt) ================= */

JNIEXPORT void R(startApp)(JNIEnv *env, jobject thiz)
{
	/* the startup info update, run on the UI thread */
	post(EV_DO_UPDATE, 0, 0, 0, 0, NULL, NULL);
}

JNIEXPORT void R(setScreenSize)(JNIEnv *env, jobject thiz, jint w, jint h, jint orientation, jint statusBar, jint tabBar)
{
	lock(); g.width = w; g.height = h; g.orientation = orientation; g.status_bar = statusBar; g.tab_bar = tabBar; unlock();
}

JNIEXPORT void R(setupRaceView)(JNIEnv *env, jobject thiz) { }
JNIEXPORT void R(setupNewsView)(JNIEnv *env, jobject thiz) { }
JNIEXPORT void R(setupRaceViewAfterRotate)(JNIEnv *env, jobject thiz) { }
JNIEXPORT void R(drawView)(JNIEnv *env, jobject thiz, jfloat timestep) { }
