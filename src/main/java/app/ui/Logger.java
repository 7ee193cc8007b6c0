/*
 * Static logging helpers that all forward to the engine's crash reporter. log, logDebug and
 * logTrace send a tagged message, logError logs an exception with tag and message joined, and
 * logThrowable reports one.
 */
package app.ui;

public class Logger {
    public static void log(String tag, String msg) {
       GameApp.getEngine().getCrashReporter().logMessage(tag,msg);
    }
    public static void logError(String TAG, String message, Throwable e) {
        GameApp.getEngine().getCrashReporter().logException(e,TAG + " msg:"
                + message);

    }

    public static void logThrowable(Throwable e) {
        GameApp.getEngine().getCrashReporter().reportException(e);
    }
    public static void logDebug(String TAG,String message)
    {
        GameApp.getEngine().getCrashReporter().logMessage(TAG,message);

    }
    public static void logTrace(String tag, String msg) {
        GameApp.getEngine().getCrashReporter().logMessage(tag,msg);
    }
}
