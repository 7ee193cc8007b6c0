/*
 * Builds the exit screen: Resume and Exit buttons and, once the promo is ready, a promo image with
 * an ad label, a "try new game" caption and a tappable banner behind them that opens the store
 * page of the promoted package. Taps and highlighting go through the items list, and the banner is
 * checked on its own. The layout of most items is worked out from adImage, so it must be laid out
 * first. With no promo texture, the two buttons drop to mid-screen and the ad items skip their
 * layout. A second back press within one second of entering closes the app.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.ui.TextureManager.Texture;

import java.util.ArrayList;
import java.util.List;

class ExitScreen extends GameFragment {
    private ArrayList<Sprite> items = new ArrayList<Sprite>();
    private ExitItem exitButton;
    private ResumeItem resumeButton;
    private AdNoticeItem adLabel;
    private NewGameItem newGameButton;
    private AdImageItem adImage;
    private AdBannerItem adBanner;
    private ScreenController manager;
    /**
     * One array serves as both the front colour and the normal colour of ResumeItem, so a change
     * to its contents shows in both.
     */
    private float[] tintColor = new float[]{0, 1, 0, .5f};
    /**
     * Set in onEnter and read by onBackPressed for the one-second double-back check.
     */
    private long lastBackTime;
    /**
     * Start of the two-second window in which openStore ignores further banner taps.
     */
    private long lastAdClickTime;

    ExitScreen(ScreenController manager) {
        this.manager = manager;
        newGameButton = new NewGameItem();
        adImage = new AdImageItem();
        adBanner = new AdBannerItem();

        items.add(newGameButton);
        exitButton = new ExitItem();
        items.add(exitButton);
        resumeButton = new ResumeItem();
        items.add(resumeButton);

        adLabel = new AdNoticeItem();
        items.add(adLabel);
    }

    /**
     * Both the Exit button and a quick back press end up here.
     */
    private void exitApp() {
        GameApp.getEngine().finish();
    }

    private void openStore() {
        // Throttle: a tap less than 2000 ms after the last accepted one is dropped, so a double
        // tap opens the store only once.
        if ((System.currentTimeMillis() - lastAdClickTime) < 2 * 1000)
            return;
        try {
            // Stamped before the launch, so a failed attempt also starts the two-second window.
            lastAdClickTime = System.currentTimeMillis();
            GameApp.getEngine().getCrashReporter().logMessage("ExitApp", "My Ad click. " + GameApp.getEngine().getAdControl().promo.promotedPackage);
            Context myContext = GameApp.getEngine();
            String appname = GameApp.getEngine().getAdControl().promo.promotedPackage;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appname));
            PackageManager manager = myContext.getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
            boolean found = false;
            // Among the activities that can handle the market URI, only the Play Store package is
            // picked and launched directly, with task-reset flags added.
            for (ResolveInfo info : infos) {
                String packageName = info.activityInfo.applicationInfo.packageName;
                if (packageName.equals("com.android.vending")) {
                    ActivityInfo acti = info.activityInfo;
                    ComponentName name = new ComponentName(acti.applicationInfo.packageName, acti.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(name);
                    myContext.startActivity(intent);
                    found = true;
                    break;
                }
            }
            // With no Play Store handler, the same package id is opened as a web URL instead.
            if (!found)
                myContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appname)));
        } catch (Throwable ex) {
            // Any failure, including a missing promo or no activity for the web URL, is reported
            // rather than thrown into the game loop.
            GameApp.getEngine().getCrashReporter().reportException(ex);
        }
    }

    @Override
    public void onDeselectAll() {
        for (Sprite item : items)
            item.setHighlighted(false);
    }

    @Override
    public void onClick(float x, float y) {
        // adBanner is not in items, so it is hit-tested on its own after the list; adImage takes
        // no taps at all.
        for (Sprite item : items)
            if (item.contains(x, y))
                item.onClick();
        if (adBanner.contains(x, y))
            adBanner.onClick();
        // Highlights are cleared after every click, whether or not an item was hit.
        onDeselectAll();
    }

    @Override
    public void onMove(float x, float y, long time) {
    }

    @Override
    public void onFrame() {
        // adImage is not updated here; newGameButton and adLabel update it, but only once it has a
        // texture.
        adBanner.update();
        newGameButton.update();
        exitButton.update();
        resumeButton.update();
        adLabel.update();
    }

    @Override
    public void onSelect(float x, float y) {
        for (Sprite item : items)
            item.setHighlighted(item.contains(x, y));
    }

    @Override
    public void onLeave() {
    }

    @Override
    public void onLayout() {
        // adImage goes first because the other items read its texture, position and size, and
        // adBanner comes after newGameButton because it reads that item's normY and lastHeight.
        adImage.updateLayout();
        newGameButton.updateLayout();
        adBanner.updateLayout();
        exitButton.updateLayout();
        resumeButton.updateLayout();
        adLabel.updateLayout();
    }

    @Override
    public void onBackPressed() {
        // Example: entered at 10000 ms, back at 10600 ms gives a gap of 600, under 1000, so the
        // app closes; a press at 11500 ms returns to the menu.
        if ((System.currentTimeMillis() - lastBackTime) < 1 * 1000)
            exitApp();
        else
            manager.setNextFragment(manager.menuFragment);
    }

    @Override
    void reportShown() {
        Logger.logTrace("TMP", "nextFragment= ExitApp");
        GameApp.getEngine().getCrashReporter().reportMessage("ExitApp");
    }

    @Override
    public void onEnter() {
        // Entry itself counts as the first back press, so a quick second press leaves the app.
        lastBackTime = System.currentTimeMillis();
    }

    private class ResumeItem extends Sprite {   // Resume game
        Texture drawable;

        private ResumeItem() {
            super(manager.game, null);
            frontQuad.texture = manager.game.button0Fon;
            sideQuad.texture = manager.game.button0Decor;
            // Only this button gets the shared tint; ExitItem keeps the default colours.
            frontQuad.color = normalColor = tintColor;
        }

        @Override
        public void onClick() {
            manager.setNextFragment(manager.menuFragment);
        }

        @Override
        public void update() {
            // Layout runs every frame, so a change in scaleX or in the promo texture shows up at
            // once.
            updateLayout();
            super.update();
        }

        @Override
        public void updateLayout() {
            // The label texture is built once; sc is an out-parameter that receives the scale to
            // use.
            if (drawable == null) {
                float[] sc = new float[]{0};
                drawable = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.resume), manager.game.fontSize * 2, Color.WHITE, sc, manager.game.fontSize * 2);
                scale = sc[0];
                frameQuad.texture = drawable;
            }
            // Wide screens (scaleX > 1) get a 0.2 square, so normX = 0.5 + 0.1 = 0.6; otherwise
            // width 0.5 puts normX at 0.75, to the right of the centre line.
            if (manager.game.scaleX > 1) {
                normX = 0.5f;
                width = .2f;
                height = .2f;
                normX += width / 2;
                normY = .85f;
            } else {
                normX = 0.5f;
                width = .5f;
                height = .1f;
                normX += width / 2;
                normY = .7f;
            }
            // With no promo image the button is centred vertically.
            if (adImage.drawable == null)
                normY = 0.5f;
            super.updateLayout();
        }
    }

    private class ExitItem extends Sprite {   // Exit game
        Texture drawable;

        private ExitItem() {
            super(manager.game, null);
            frontQuad.texture = manager.game.button0Fon;
            sideQuad.texture = manager.game.button0Decor;
        }

        @Override
        public void onClick() {
            exitApp();
        }

        @Override
        public void update() {
            updateLayout();
            super.update();
        }

        @Override
        public void updateLayout() {
            if (drawable == null) {
                float[] sc = new float[]{0};
                // -1 is the int value of Color.WHITE.
                drawable = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.exit), manager.game.fontSize * 2, -1, sc, manager.game.fontSize * 2);
                scale = sc[0];
                frameQuad.texture = drawable;
            }
            // Mirrors ResumeItem to the left: normX is 0.4 on wide screens and 0.25 on narrow
            // ones.
            if (manager.game.scaleX > 1) {
                normX = 0.5f;
                width = .2f;
                height = .2f;
                normX -= width / 2;
                normY = .85f;
            } else {
                normX = 0.5f;
                width = .5f;
                height = .1f;
                normX -= width / 2;
                normY = .7f;
            }
            if (adImage.drawable == null)
                normY = 0.5f;
            super.updateLayout();
        }
    }

    private class AdImageItem extends Sprite {
        Bitmap adBitmap;
        Texture drawable;

        private AdImageItem() {
            super(ExitScreen.this.manager.game, null);
            frontQuad = null;
            sideQuad = null;
            fillRatio[0] = fillRatio[1] = 1.0f;
        }

        @Override
        public void onClick() {
        }

        @Override
        public void update() {
            // Not drawn until a promo bitmap has been turned into a texture.
            if (drawable == null) return;
            super.update();
        }

        @Override
        public void updateLayout() {
            // Until the promo is ready, drawable stays null, which the other items use as their
            // "no ad" signal.
            if (!GameApp.getEngine().getAdControl().promo.isReady()) return;
            // The texture is rebuilt only when the promo hands over a different Bitmap object.
            if (adBitmap != GameApp.getEngine().getAdControl().promo.image) {
                adBitmap = GameApp.getEngine().getAdControl().promo.image;
                drawable = GameApp.getEngine().textureManager.new DirectBitmapTexture(adBitmap);
                frameQuad.texture = drawable;
            }
            if (manager.game.scaleX > 1) {
                normX = 0.5f;
                normY = 0.5f;
                width = .3f;
                height = .4f;
            } else {
                normX = 0.5f;
                normY = .47f;
                width = .5f;
                height = .25f;
            }
            super.updateLayout();
        }
    }

    private class AdBannerItem extends Sprite {
        AdBannerItem() {
            super(manager.game, null);
            frontQuad.texture = null;
            frontQuad.color = new float[]{1, 1, 1, 1};
            sideQuad = null;
            frameQuad = null;
        }

        @Override
        public void onClick() {
            // Taps are ignored until the promo image is loaded.
            if (adImage.drawable == null) return;
            openStore();
        }

        @Override
        public void updateLayout() {
            // Filled in lazily with the controller's background texture, since the constructor
            // leaves it null.
            if (frontQuad.texture == null)
                frontQuad.texture = manager.background;
            // Until the ad shows, the banner keeps its previous layout.
            if (adImage.drawable == null) return;
            width = adImage.width;
            normX = 0.5f;
            // The banner runs from half the caption's last height below the caption's centre up to
            // 0.6 of the image height past the image's centre. Narrow example, with lastHeight at
            // 0.05: start 0.3 - 0.025 = 0.275, end 0.47 + 0.15 = 0.62, height 0.345, centre
            // 0.4475.
            normY = newGameButton.normY - newGameButton.lastHeight * 0.5f;
            height = adImage.normY + adImage.height * 0.6f - normY;
            normY += height / 2;
            super.updateLayout();
        }
    }

    private class AdNoticeItem extends Sprite {
        Texture drawable;

        private AdNoticeItem() {
            super(manager.game, null);
            frontQuad = null;
            sideQuad = null;
            fillRatio[0] = fillRatio[1] = 1.0f;
        }

        @Override
        public void onClick() {
        }

        @Override
        public void update() {
            // Also updates adImage, which onFrame does not update itself.
            if (adImage.drawable == null) return;
            adImage.update();
            super.update();
        }

        @Override
        public void updateLayout() {
            if (drawable == null) {
                float[] sc = new float[]{0};
                // The texture is made even before the ad is ready, but positioning waits for it.
                drawable = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.thisIsAds), manager.game.fontSize, Color.BLUE, sc, manager.game.fontSize);
                scale = sc[0];
                frameQuad.texture = drawable;
            }
            if (adImage.drawable == null) return;
            // Placed toward one corner of the image at a fifth of its size. Narrow example: normX
            // 0.5 - 0.175 = 0.325, normY 0.47 + 0.1 = 0.57, width 0.1, height 0.05.
            normX = adImage.normX - adImage.width * 0.35f;
            normY = adImage.normY + adImage.height * 0.4f;
            width = adImage.width * 0.2f;
            height = adImage.height * .2f;
            super.updateLayout();
        }
    }

    private class NewGameItem extends Sprite {
        Texture drawable;

        private NewGameItem() {
            super(manager.game, null);
            frontQuad = null;
            sideQuad = null;
            fillRatio[0] = fillRatio[1] = 1.0f;
        }

        /**
         * A caption only, with no click action.
         */
        @Override
        public void onClick() {
        }

        @Override
        public void update() {
            // Updates adImage as well, so adImage.update runs twice per frame, here and in
            // adLabel.
            if (adImage.drawable == null) return;
            adImage.update();
            super.update();
        }

        @Override
        public void updateLayout() {
            if (drawable == null) {
                float[] sc = new float[]{0};
                drawable = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.tryNewGame), manager.game.fontSize, Color.WHITE, sc, manager.game.fontSize);
                scale = sc[0];
                frameQuad.texture = drawable;
            }
            if (adImage.drawable == null) return;
            // Its normY and lastHeight set the lower end of adBanner, which is laid out after it.
            if (manager.game.scaleX > 1) {
                normX = 0.5f;
                normY = 0.2f;
                width = .25f;
                height = .1f;
            } else {
                normX = 0.5f;
                normY = .3f;
                width = .4f;
                height = .05f;
            }
            super.updateLayout();
        }
    }
}
