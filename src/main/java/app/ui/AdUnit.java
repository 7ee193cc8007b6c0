package app.ui;

import java.util.concurrent.Future;

/**
 * Рекламный блок; регистрируется в {@link AdControl} под своим id.
 */
public abstract class AdUnit {
    public String name;
    public boolean loaded;
    public boolean personalized;
    int loads;
    int sourceId;

    /**
     * Registering in the constructor makes every unit reachable from AdControl by its id as soon
     * as it exists, before initialize runs.
     */
    public AdUnit(int id) {
        GameApp.getEngine().getAdControl().adUnits.put(id, this);
    }

    public abstract void initialize();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract Future load();

    public abstract boolean show();

    public abstract void applyConsent(boolean personalized);

    void onVisibilityChanged(boolean visible) {
        // an interstitial has nothing on screen to show or hide
    }
}
