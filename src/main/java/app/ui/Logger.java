package app.ui;

public class Logger {
    public static void log(String tag, String msg) {
       GameApp.getEngine().getReporter().log(tag,msg);
    }
    public static void logError(String TAG, String message, Throwable e) {
        GameApp.getEngine().getReporter().reportError(e,TAG + " msg:"
                + message);

    }

    public static void logThrowable(Throwable e) {
        GameApp.getEngine().getReporter().reportException(e);
    }
    public static void logDebug(String TAG,String message)
    {
        GameApp.getEngine().getReporter().log(TAG,message);

    }
    public static void logTrace(String tag, String msg) {
        GameApp.getEngine().getReporter().log(tag,msg);
    }
}
