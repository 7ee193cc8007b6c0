/*
 * Keeps the application Context and an engine reference in static fields so any class can reach
 * them; each stays null until onCreate or setEngine sets it.
 */
package app.ui;

import android.app.Application;
import android.content.Context;

public class GameApp extends Application {

    private static Context appContext;
    private static DeviceInfo engine;

    public static Context getAppContext()
    {
        return appContext;
    }
    static void setEngine(DeviceInfo renderer) {engine = renderer;}
    public static DeviceInfo getEngine() {return engine;}

    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static boolean vrMode = false;


}
