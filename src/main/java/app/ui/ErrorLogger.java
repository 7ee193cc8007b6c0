/*
 * Turns throwables into text reports and writes them, with optional titles, to the Android error
 * log under one fixed tag. The report methods forward straight to the log methods.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorLogger {
    /**
     * Builds a header line, then the app version when the package lookup succeeds, then the stack
     * trace.
     */
    public String describeError(final Throwable throwable) {
        final StringBuilder sb = new StringBuilder();
        String info = null;
        sb.append("Exception|Error in  \n");
        try {
            final PackageInfo pInfo = GameApp.getAppContext().getPackageManager().getPackageInfo(GameApp.getAppContext().getPackageName(), 0);
            final String version = pInfo.versionName;
            info = "Version:  " + version;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (info != null) {
            sb.append("appVersion:" + info + "\n");
        }
        if (throwable != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            final String string = sw.toString();
            // The trace is cut to start at the first nested cause. With no cause, indexOf gives -1
            // and the max keeps the whole trace.
            int firstIndex = string.indexOf("Caused by");
            firstIndex = Math.max(0, firstIndex);
            sb.append(sw.toString().substring(firstIndex));
        }
        return sb.toString();
    }

    public void flush() {
    }

    public void logMessage(final String message) {
        Log.e("mylog", "mylog:" + message);
    }

    public void logMessage(final String title, final String message) {
        Log.e("mylog", "mylog:" + title + message);
    }

    public void logException(final Throwable ex, final String title) {
        final String errorMessage = describeError(ex);
        logMessage(title + "  " + errorMessage);
    }

    public void reportMessage(final String msg) {
        logMessage(msg);
    }

    public void reportMessage(final String title, final String msg) {
        logMessage(title, msg);
    }

    public void reportException(final Throwable throwable) {
        // The current thread's name serves as the title.
        logException(throwable, Thread.currentThread().getName());
    }
}
