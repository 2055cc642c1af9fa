/*
 * Stand-in for the zge native engine, which is not part of this project: it implements the native
 * methods that GameView calls, plays no game, and logs each call with its arguments through
 * android.util.Log under the tag "zge". Repeated nativeUpdate calls are logged once until another
 * call comes in.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define NATIVE(name, ...) JNIEXPORT void JNICALL Java_com_pelrovia_zge_GameView_##name(JNIEnv *env, jobject view, ##__VA_ARGS__)

static int sUpdating = 0;

static void say(JNIEnv *env, const char *format, ...)
{
	char text[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "zge"), (*env)->NewStringUTF(env, text));
	sUpdating = 0;
}

/* Logs a Java string's text, or null. */
static void sayString(JNIEnv *env, const char *format, jstring string, long number)
{
	const char *text = string ? (*env)->GetStringUTFChars(env, string, NULL) : NULL;
	say(env, format, text ? text : "null", number);
	if (text)
		(*env)->ReleaseStringUTFChars(env, string, text);
}

/* Logs where a pack lies in its file and the first bytes read there, or that it is unfilled. */
static void sayPack(JNIEnv *env, const char *name, jobject pack)
{
	jclass type = (*env)->GetObjectClass(env, pack);
	jobject fd = (*env)->GetObjectField(env, pack, (*env)->GetFieldID(env, type, "FD", "Ljava/io/FileDescriptor;"));
	jlong offset = (*env)->GetLongField(env, pack, (*env)->GetFieldID(env, type, "Offset", "J"));
	jlong length = (*env)->GetLongField(env, pack, (*env)->GetFieldID(env, type, "Length", "J"));
	if (fd == NULL) {
		say(env, "nativeInit %s pack unfilled", name);
		return;
	}
	int descriptor = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I"));
	char bytes[32] = "";
	ssize_t count = pread(descriptor, bytes, length < 31 ? length : 31, offset);
	bytes[count > 0 ? count : 0] = 0;
	say(env, "nativeInit %s pack offset %lld length %lld: %s", name, (long long) offset, (long long) length, bytes);
}

NATIVE(nativeInit, jstring language, jstring dataDir, jstring userDataDir, jobject mainPack, jobject localizedPack)
{
	sayString(env, "nativeInit language %s", language, 0);
	sayString(env, "nativeInit data %s", dataDir, 0);
	sayString(env, "nativeInit user data %s", userDataDir, 0);
	sayPack(env, "main", mainPack);
	sayPack(env, "localized", localizedPack);
}

NATIVE(nativeUpdate)
{
	if (!sUpdating)
		say(env, "nativeUpdate");
	sUpdating = 1;
}

NATIVE(nativeShutdown) { say(env, "nativeShutdown"); }
NATIVE(nativeFocusChange) { say(env, "nativeFocusChange"); }
NATIVE(nativePaused) { say(env, "nativePaused"); }
NATIVE(nativeResumed) { say(env, "nativeResumed"); }
NATIVE(nativeResize, jint width, jint height) { say(env, "nativeResize %d %d", width, height); }
NATIVE(nativeOnTouchEvent, jint action, jfloat x, jfloat y) { say(env, "nativeOnTouchEvent %d %g %g", action, x, y); }
NATIVE(nativeOnKeyEvent, jint action, jint keyCode, jint uniChar) { say(env, "nativeOnKeyEvent %d %d %d", action, keyCode, uniChar); }
NATIVE(nativeOnTextEdited, jstring text) { sayString(env, "nativeOnTextEdited %s", text, 0); }
NATIVE(nativeOnPurchaseResponse, jstring id, jint result) { sayString(env, "nativeOnPurchaseResponse %s %ld", id, result); }
NATIVE(nativeOnRestoreTransactionCompleted, jint result) { say(env, "nativeOnRestoreTransactionCompleted %d", result); }
NATIVE(nativeOnPurchaseMoneyPack, jint coins) { say(env, "nativeOnPurchaseMoneyPack %d", coins); }
NATIVE(nativeOnAppStoreMoneyPackPurchased, jint delta) { say(env, "nativeOnAppStoreMoneyPackPurchased %d", delta); }
NATIVE(nativeResponseIsFacebookLogin, jboolean isLogin) { say(env, "nativeResponseIsFacebookLogin %d", isLogin); }
NATIVE(nativeOnFacebookMessagePosted, jint isPosted) { say(env, "nativeOnFacebookMessagePosted %d", isPosted); }
NATIVE(nativeOnFacebookInviteFriendsResponce, jint count) { say(env, "nativeOnFacebookInviteFriendsResponce %d", count); }

NATIVE(nativeOnFacebookLeaderboardResponce, jstring names, jstring scores, jint isDataAvailable)
{
	const char *namesText = (*env)->GetStringUTFChars(env, names, NULL);
	const char *scoresText = (*env)->GetStringUTFChars(env, scores, NULL);
	say(env, "nativeOnFacebookLeaderboardResponce [%s] [%s] %d", namesText, scoresText, isDataAvailable);
	(*env)->ReleaseStringUTFChars(env, names, namesText);
	(*env)->ReleaseStringUTFChars(env, scores, scoresText);
}
