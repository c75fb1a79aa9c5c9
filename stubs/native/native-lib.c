/*
 * Stand-in for com.brimeto.Keystore's native library "native-lib". The real library hides its
 * values; this one holds none: each native getter returns the Java system property
 * "keystore.<getter name without get>" (for example keystore.BunnyUrl) that the run sets, so the
 * app's URLs point at the stand-in servers on this machine. Unset properties give null.
 */
#include <jni.h>

static jstring setting(JNIEnv *env, const char *key)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, key));
}

#define GETTER0(name) \
JNIEXPORT jstring JNICALL Java_com_brimeto_Keystore_get##name(JNIEnv *env, jclass clazz) \
{ return setting(env, "keystore." #name); }

#define GETTER2(name) \
JNIEXPORT jstring JNICALL Java_com_brimeto_Keystore_get##name(JNIEnv *env, jclass clazz, jstring host, jboolean debug) \
{ return setting(env, "keystore." #name); }

GETTER0(VkontakteAppId)
GETTER0(FacebookAppId)
GETTER0(TwitterConsumerKey)
GETTER0(TwitterConsumerSecret)
GETTER0(GCMSenderId)
GETTER0(GoogleTagContainerId)
GETTER0(YoutubeApiKey)
GETTER0(AppsFlyerApiKey)
GETTER0(MasterPassword)
GETTER0(BunnySource)
GETTER0(BunnyInitiatedSourcePhone)
GETTER0(BunnyInitiatedSourceTablet)
GETTER0(BunnyRonCallingService)
GETTER0(BunnyRonCallingMethod)

GETTER2(OAuthSecretCombination)
GETTER2(BunnyApiKey)
GETTER2(BunnyUrl)
GETTER2(MotivUrl)
