/*
 * Stand-in for the native part of the management service's system log handler: the product's
 * library that carries SystemEventLogHandler.nativeLogMessage is not part of this code base.
 * This small replacement (libSystemEventLog.so) does the real work on Linux with syslog(3):
 * each line goes to the system log under the ident "ManagementServer", facility LOG_DAEMON,
 * at the priority that matches the handler's level code.
 *
 * Built by the Maven build (pom.xml, maven-antrun-plugin, compile phase) with the machine's gcc
 * into target/native; bin/management-server puts that folder on java.library.path, and
 * SystemEventLogHandler loads it with System.loadLibrary("SystemEventLog").
 */
#include <jni.h>
#include <syslog.h>

/* The level codes of SystemEventLogHandler. */
#define LEVEL_OFF     0
#define LEVEL_INFO    1
#define LEVEL_WARNING 2
#define LEVEL_SEVERE  3

static int opened;

JNIEXPORT void JNICALL
Java_com_pelravex_attomgtd_logging_SystemEventLogHandler_nativeLogMessage(JNIEnv *env, jclass cls,
                                                                         jint level, jstring message)
{
    int priority;
    const char *text;

    (void) cls;
    switch (level) {
    case LEVEL_OFF:
        return;
    case LEVEL_INFO:
        priority = LOG_INFO;
        break;
    case LEVEL_WARNING:
        priority = LOG_WARNING;
        break;
    default:
        priority = LOG_ERR;
        break;
    }
    if (message == NULL)
        return;
    text = (*env)->GetStringUTFChars(env, message, NULL);
    if (text == NULL)
        return; /* OutOfMemoryError is pending */
    if (!opened) {
        openlog("ManagementServer", LOG_PID, LOG_DAEMON);
        opened = 1;
    }
    syslog(priority, "%s", text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}
