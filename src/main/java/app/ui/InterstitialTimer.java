/*
 * Fragment that fades in a full-screen quad. On the fade's last tick it loads the unlocked level
 * and shows an interstitial ad if one is ready; otherwise it asks for feedback or returns to the
 * menu. onEnter resets the tick count, so each visit replays the sequence, and after closeTicks
 * more frames the screen goes back to the menu.
 */
package app.ui;

class InterstitialTimer extends GameFragment {
    private ShirmaScene scene;

    private int tickCount;
    private int adThreshold = 30;
    private int closeTicks = 90;
    private ScreenController host;

    @Override
    public void onDeselectAll() {
    }

    @Override
    public void onClick(float x, float y) {
    }

	@Override
    public void onMove(float x, float y, long offsetMs) {
    }

    @Override
    public void onFrame() {
        // The comparison uses the value before the increment, so the fade runs while the new count
        // is 1 to 31; at count 15 the alpha is 1 - min(0.98, 0.5) = 0.5, and at 30 it reaches 1.
        if (tickCount++ <= adThreshold) {
            scene.frontQuad.color[3] = 1.0f - Math.min(0.98f, (1.0f - (tickCount * 1.0f / adThreshold)));
            if (tickCount == adThreshold) {
                GameApp.getEngine().setLevel(GameApp.getEngine().getUnlockedLevel());
                boolean canShowInterstitialAd = GameApp.getEngine().getAdControl().isAdReady();
                if (canShowInterstitialAd) {
                    Logger.logDebug("TMP", "canShowInterstitialAd");
                    GameApp.getEngine().getAdControl().showAd();
                } else if (!DeviceInfo.shouldAskFeedback()) {
                    host.setNextFragment(host.menuFragment);
                }
            }
        }
        // With the defaults the menu is chosen again on every frame from tick 120 on.
        if (tickCount >= adThreshold + closeTicks) {
            host.setNextFragment(host.menuFragment);
        }
        scene.update();
    }

    @Override
    public void onSelect(float x, float y) {
    }

    @Override
    public void onLeave() {
    }

    @Override
    public void onLayout() {
        scene.updateLayout();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onEnter() {
        tickCount = 0;
    }

    InterstitialTimer(ScreenController controller) {
        host = controller;
        scene = new ShirmaScene();
    }

    @Override
    void reportShown() {
        Logger.logTrace("TMP", "nextFragment= ShowAds");
        GameApp.getEngine().getCrashReporter().reportMessage("ShowAds");
    }

    private class ShirmaScene extends Sprite {

        ShirmaScene() {
            super(host.game, null);
            frontQuad.color = new float[] { 1, 1, 1, 0};
            frontQuad.texture = TextureManager.getTextureById(ResourceIds.shirma);
            sideQuad = null;
            frameQuad = null;
            frontQuad.frame1 = 5;
            width = 1;
            height = 1;
            normX = 0.5f;
            normY = 0.5f;
        }
        @Override
        public void onClick() {
        }
    }

}
