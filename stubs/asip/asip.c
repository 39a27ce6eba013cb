/*
 * Stand-in for the native SIP engine libasip (not available here): it implements every native
 * method of com.rallanex.asip.general.general, prints one line per request it gets, and plays the
 * far end. The far end reaches it as over a network, by one-line text messages on UDP 127.0.0.1,
 * port from the Java property asip.port (default 5070):
 *   invite <number> [display name]   a call comes in (onIncomingCall)
 *   bye | busy | notfound            the far end hangs up, is busy, or the number does not exist
 *                                    (busy and notfound are followed by the call's end)
 *   vm <count>                       voicemail waiting (onVMNotification)
 *   stunfail                         the STUN server is unreachable (onDisableStunServer)
 * An outgoing call is answered by the far end after 3 s (onConnectedCall), unless the far end's bye, busy or
 * notfound comes while it rings: that comes in the answer's place, at once. A registration succeeds for an
 * account with a user and a domain and is refused otherwise (onRegister). Audio is echoed: what
 * audiowritetopjsip gets, audioreadfrompjsip gives back. With the Java property asip.trace set to a
 * file, the request lines are appended there too.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define FN(name) Java_com_rallanex_asip_general_general_##name
#define MAXREG 16
#define MAXEVENTS 64

static JavaVM *vm;
static jclass generalClass;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int started, nextReg = 1, nextCall = 1, curCall = -1, ringing = -1;
static char regs[MAXREG][256];
static int regOk[MAXREG];

enum { EV_REGISTER, EV_CONNECTED, EV_ANSWERED, EV_INCOMING, EV_HANGUP, EV_BUSY, EV_NOTFOUND, EV_VM, EV_STUN };
struct event { int type, a, b; char text[256]; char text2[256]; };
static struct event queue[MAXEVENTS];
static int qhead, qcount;

static unsigned char audio[32000];
static int audioLen;

static FILE *trace;

static void say(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
#include <stdarg.h>
static void say(const char *fmt, ...)
{
	char line[600];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	printf("asip: %s\n", line);
	fflush(stdout);
	if (trace) {
		fprintf(trace, "%s\n", line);
		fflush(trace);
	}
}

static void post(int type, int a, int b, const char *text, const char *text2)
{
	pthread_mutex_lock(&lock);
	if (qcount < MAXEVENTS) {
		struct event *e = &queue[(qhead + qcount++) % MAXEVENTS];
		e->type = type;
		e->a = a;
		e->b = b;
		snprintf(e->text, sizeof e->text, "%s", text ? text : "");
		snprintf(e->text2, sizeof e->text2, "%s", text2 ? text2 : "");
		pthread_cond_signal(&wake);
	}
	pthread_mutex_unlock(&lock);
}

static void callback(JNIEnv *env, const char *name, const char *sig, ...)
{
	va_list ap;
	jmethodID m = (*env)->GetStaticMethodID(env, generalClass, name, sig);
	va_start(ap, sig);
	(*env)->CallStaticVoidMethodV(env, generalClass, m, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static int firstRegistration(void)
{
	for (int i = 1; i < MAXREG; i++)
		if (regs[i][0] && regOk[i])
			return i;
	return -1;
}

/* The engine's own thread: delivers the callbacks, a little after what caused them. */
static void *engine(void *arg)
{
	JNIEnv *env;
	(void) arg;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	for (;;) {
		struct event e;
		pthread_mutex_lock(&lock);
		while (qcount == 0)
			pthread_cond_wait(&wake, &lock);
		e = queue[qhead];
		qhead = (qhead + 1) % MAXEVENTS;
		qcount--;
		if (e.type == EV_CONNECTED) {
			struct timespec until;
			clock_gettime(CLOCK_REALTIME, &until);
			until.tv_sec += 3;
			while (ringing == e.a && pthread_cond_timedwait(&wake, &lock, &until) == 0)
				;
			if (ringing != e.a) {
				pthread_mutex_unlock(&lock);
				continue;
			}
			ringing = -1;
		}
		pthread_mutex_unlock(&lock);
		usleep(e.type == EV_ANSWERED ? 1500000 : e.type == EV_CONNECTED ? 0 : 300000);
		if (e.type == EV_ANSWERED)
			e.type = EV_CONNECTED;
		jstring s = (*env)->NewStringUTF(env, e.text);
		jstring s2 = (*env)->NewStringUTF(env, e.text2);
		switch (e.type) {
		case EV_REGISTER:
			callback(env, "onRegister", "(IIILjava/lang/String;)V", e.a, e.b ? 0 : -1, e.b ? 200 : 403, s);
			break;
		case EV_CONNECTED:
			callback(env, "onConnectedCall", "(Ljava/lang/String;II)V", s, e.b, e.a);
			break;
		case EV_INCOMING:
			callback(env, "onIncomingCall", "(Ljava/lang/String;Ljava/lang/String;II)V", s2, s, e.a, e.b);
			break;
		case EV_HANGUP:
			callback(env, "onHangupCall", "(I)V", e.a);
			break;
		case EV_BUSY:
			callback(env, "onBusyCall", "(I)V", e.a);
			break;
		case EV_NOTFOUND:
			callback(env, "onInvalidNumberCall", "(I)V", e.a);
			break;
		case EV_VM:
			callback(env, "onVMNotification", "(ILjava/lang/String;ILjava/lang/String;)V", e.b, s, e.a, s2);
			break;
		case EV_STUN:
			callback(env, "onDisableStunServer", "()V");
			break;
		}
		(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, s2);
	}
	return NULL;
}

/* The far end: one-line text messages on UDP. */
static void *farEnd(void *arg)
{
	int port = (int) (long) arg;
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
		say("far end: cannot listen on udp %d", port);
		return NULL;
	}
	say("far end listening on udp 127.0.0.1:%d", port);
	for (;;) {
		char msg[512], word[32] = "", rest[480] = "";
		ssize_t n = recv(fd, msg, sizeof msg - 1, 0);
		if (n <= 0)
			continue;
		msg[n] = 0;
		msg[strcspn(msg, "\r\n")] = 0;
		sscanf(msg, "%31s %479[^\n]", word, rest);
		say("far end: %s", msg);
		pthread_mutex_lock(&lock);
		int call = curCall;
		if (call == ringing && (!strcmp(word, "bye") || !strcmp(word, "busy") || !strcmp(word, "notfound")))
			ringing = -1;
		pthread_mutex_unlock(&lock);
		if (strcmp(word, "invite") == 0) {
			char number[128] = "", display[352] = "";
			sscanf(rest, "%127s %351[^\n]", number, display);
			pthread_mutex_lock(&lock);
			curCall = nextCall++;
			call = curCall;
			pthread_mutex_unlock(&lock);
			post(EV_INCOMING, call, firstRegistration(), number, display[0] ? display : number);
		} else if (strcmp(word, "bye") == 0) {
			post(EV_HANGUP, call, 0, NULL, NULL);
		} else if (strcmp(word, "busy") == 0) {
			post(EV_BUSY, call, 0, NULL, NULL);
			post(EV_HANGUP, call, 0, NULL, NULL);
		} else if (strcmp(word, "notfound") == 0) {
			post(EV_NOTFOUND, call, 0, NULL, NULL);
			post(EV_HANGUP, call, 0, NULL, NULL);
		} else if (strcmp(word, "vm") == 0) {
			int reg = firstRegistration();
			post(EV_VM, atoi(rest), reg, reg > 0 ? regs[reg] : "", reg > 0 ? regs[reg] : "");
		} else if (strcmp(word, "stunfail") == 0) {
			post(EV_STUN, 0, 0, NULL, NULL);
		}
	}
	return NULL;
}

static char *property(JNIEnv *env, const char *name, const char *fallback, char *out, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring p = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name),
			(*env)->NewStringUTF(env, fallback));
	const char *ps = (*env)->GetStringUTFChars(env, p, NULL);
	snprintf(out, size, "%s", ps);
	(*env)->ReleaseStringUTFChars(env, p, ps);
	return out;
}

JNIEXPORT jint JNICALL FN(callsysteminit)(JNIEnv *env, jclass cls, jstring logfile, jstring wav, jstring stun,
		jstring proxy, jstring outproxy, jstring local, jstring rtp, jint ec)
{
	char value[512];
	if (!trace && *property(env, "asip.trace", "", value, sizeof value))
		trace = fopen(value, "a");
	const char *r = (*env)->GetStringUTFChars(env, rtp, NULL);
	say("init rtp %s ec %d", r, ec);
	(*env)->ReleaseStringUTFChars(env, rtp, r);
	if (started)
		return 1;
	(*env)->GetJavaVM(env, &vm);
	generalClass = (*env)->NewGlobalRef(env, cls);
	long port = atol(property(env, "asip.port", "5070", value, sizeof value));
	pthread_t t;
	pthread_create(&t, NULL, engine, NULL);
	pthread_create(&t, NULL, farEnd, (void *) port);
	started = 1;
	return 1;
}

JNIEXPORT jint JNICALL FN(initcallback)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL FN(callregister)(JNIEnv *env, jclass cls, jstring host, jstring user, jstring display,
		jstring authuser, jstring authpass, jstring realm, jstring proxy, jint timeout, jint rewrite)
{
	const char *h = host ? (*env)->GetStringUTFChars(env, host, NULL) : "";
	const char *u = user ? (*env)->GetStringUTFChars(env, user, NULL) : "";
	int ok = *h && *u;
	pthread_mutex_lock(&lock);
	int id = nextReg < MAXREG ? nextReg++ : MAXREG - 1;
	snprintf(regs[id], sizeof regs[id], "sip:%s@%s", u, h);
	regOk[id] = ok;
	pthread_mutex_unlock(&lock);
	say("register %d %s", id, regs[id]);
	post(EV_REGISTER, id, ok, ok ? "OK" : "Forbidden", NULL);
	if (host)
		(*env)->ReleaseStringUTFChars(env, host, h);
	if (user)
		(*env)->ReleaseStringUTFChars(env, user, u);
	return id;
}

JNIEXPORT jint JNICALL FN(callunregister)(JNIEnv *env, jclass cls, jint id)
{
	say("unregister %d", id);
	if (id > 0 && id < MAXREG) {
		pthread_mutex_lock(&lock);
		regs[id][0] = 0;
		regOk[id] = 0;
		pthread_mutex_unlock(&lock);
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(makecall)(JNIEnv *env, jclass cls, jint reg, jstring uri)
{
	const char *u = (*env)->GetStringUTFChars(env, uri, NULL);
	pthread_mutex_lock(&lock);
	int call = curCall = ringing = nextCall++;
	audioLen = 0;
	pthread_mutex_unlock(&lock);
	say("call %d %s", call, u);
	post(EV_CONNECTED, call, reg, u, NULL);
	(*env)->ReleaseStringUTFChars(env, uri, u);
	return call;
}

JNIEXPORT void JNICALL FN(answercall)(JNIEnv *env, jclass cls, jint call, jboolean accept)
{
	say("answer %d", call);
	pthread_mutex_lock(&lock);
	curCall = call;
	audioLen = 0;
	pthread_mutex_unlock(&lock);
	post(EV_ANSWERED, call, firstRegistration(), "", NULL);
}

JNIEXPORT void JNICALL FN(hangupcall)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int call = curCall;
	curCall = -1;
	pthread_mutex_unlock(&lock);
	say("hangup %d", call);
}

JNIEXPORT void JNICALL FN(holdcall)(JNIEnv *env, jclass cls)
{
	say("hold %d", curCall);
}

JNIEXPORT void JNICALL FN(unholdcall)(JNIEnv *env, jclass cls)
{
	say("unhold %d", curCall);
}

JNIEXPORT void JNICALL FN(transfercall__)(JNIEnv *env, jclass cls)
{
	say("transfer %d", curCall);
}

JNIEXPORT void JNICALL FN(transfercall__Ljava_lang_String_2I)(JNIEnv *env, jclass cls, jstring to, jint call)
{
	const char *t = (*env)->GetStringUTFChars(env, to, NULL);
	say("transfer %d %s", call, t);
	(*env)->ReleaseStringUTFChars(env, to, t);
}

JNIEXPORT jint JNICALL FN(senddtmf)(JNIEnv *env, jclass cls, jint call, jstring digits)
{
	const char *d = (*env)->GetStringUTFChars(env, digits, NULL);
	say("dtmf %d %s", call, d);
	(*env)->ReleaseStringUTFChars(env, digits, d);
	return 0;
}

JNIEXPORT void JNICALL FN(setcodec)(JNIEnv *env, jclass cls, jint codec)
{
	say("codec %d", codec);
}

JNIEXPORT void JNICALL FN(setcodecs)(JNIEnv *env, jclass cls, jintArray codecs, jint size)
{
	jint c[16];
	int n = size < 16 ? size : 16;
	char line[128] = "";
	(*env)->GetIntArrayRegion(env, codecs, 0, n, c);
	for (int i = 0; i < n; i++)
		snprintf(line + strlen(line), sizeof line - strlen(line), i ? ",%d" : "%d", c[i]);
	say("codecs %s", line);
}

JNIEXPORT jint JNICALL FN(setstunserver)(JNIEnv *env, jclass cls, jstring stun)
{
	const char *s = (*env)->GetStringUTFChars(env, stun, NULL);
	say("stun %s", s);
	(*env)->ReleaseStringUTFChars(env, stun, s);
	return 0;
}

JNIEXPORT jint JNICALL FN(callsystemrestart)(JNIEnv *env, jclass cls)
{
	say("restart");
	return 1;
}

JNIEXPORT void JNICALL FN(enablelog)(JNIEnv *env, jclass cls, jint state)
{
	say("log %d", state);
}

JNIEXPORT void JNICALL FN(audiowritetopjsip)(JNIEnv *env, jclass cls, jbyteArray buf, jint size)
{
	pthread_mutex_lock(&lock);
	if (size > 0 && audioLen + size <= (int) sizeof audio) {
		(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *) audio + audioLen);
		audioLen += size;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(audioreadfrompjsip)(JNIEnv *env, jclass cls, jbyteArray buf, jint size)
{
	usleep(20000);
	pthread_mutex_lock(&lock);
	int n = audioLen < size ? audioLen : size;
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) audio);
		memmove(audio, audio + n, audioLen - n);
		audioLen -= n;
	}
	pthread_mutex_unlock(&lock);
	return n;
}
