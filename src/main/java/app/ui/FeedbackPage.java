/*
 * Shows a feedback prompt: a kitten picture with two text labels laid out against it, plus a close
 * button and a feedback button side by side. Highlighting and the generic click loop cover only
 * the two buttons in widgets; the kitten is hit-tested separately in onClick, and the labels take
 * no clicks. The kitten and the feedback button both open the app's store page through openMarket,
 * which is throttled to one launch per two seconds and prefers the Play Store app over the web
 * page. The close button, the feedback button and back all return to the menu fragment.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class FeedbackPage extends GameFragment
{
    /**
     * Controller that owns this page; its game field supplies textures, font size, scaleX and
     * screen size to every button.
     */
    private ScreenController  game;
    /**
     * Only closeButton and askButton are added, so only they get highlighting and the click loop.
     */
    private ArrayList<Sprite> widgets = new ArrayList();
    private KittenButton   kittenButton;
    private FeedbackButton feedbackButton; 
    private Feedback3Button  feedback3Button; 
    
    private CloseButton closeButton;
    private AskButton   askButton;
    /**
     * Time of the last store launch attempt; calls within 2000 ms of it are dropped.
     */
    private long lastMarketTime;

    FeedbackPage(ScreenController game)
    {
        this.game = game;
        kittenButton = new KittenButton();
        feedbackButton = new FeedbackButton();
        feedback3Button = new Feedback3Button();
        
        closeButton = new CloseButton();
        askButton = new AskButton();        
        widgets.add(closeButton);
        widgets.add(askButton);
    }
    
    /**
     * The timestamp is set before launching, so even a failed attempt blocks retries; taps at t
     * and t+1500 ms open the store once, and a third tap at t+2100 ms opens it again.
     */
    private void openMarket()
    {
        if ((System.currentTimeMillis()-lastMarketTime) < 2000) return;
        // Any failure here is sent to the crash reporter instead of being thrown to the touch
        // handler.
        try 
        {
            lastMarketTime = System.currentTimeMillis();
            GameApp.getEngine().getCrashReporter().reportMessage("Feedback", "go to market");
            Context context = GameApp.getEngine();
            String appPackageName = GameApp.getAppContext().getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            PackageManager packageManager = context.getPackageManager();
            // Lists the activities that can handle the market URI; the loop below uses only the
            // one from the com.android.vending package.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0); 
            boolean started = false;
            // prefer the Play Store app, fall back to the web page
            for (ResolveInfo info : list)
            {
                if (!info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) continue;

                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // Targets that activity directly and starts it in a new task, clearing any
                // activities above it if that task already exists.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                context.startActivity(intent);
                started = true;
                break;
            }

            // If no listed activity belongs to the Play Store app, the https store page is opened
            // instead, which a browser can handle.
            if (!started)
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName));
                context.startActivity(intent);                    
            }
            
        } 
        catch (Throwable th) {GameApp.getEngine().getCrashReporter().reportException(th);}        
    }
    
    @Override public void onDeselectAll()
    {
        for (Sprite widget : widgets) widget.setHighlighted(false);
    }
    
    /**
     * Every widget under the point gets its click, then the kitten is checked, and all highlights
     * are cleared afterwards; the two labels are never tested.
     */
    @Override public void onClick(float posX, float posY)
    {
        for (Sprite widget : widgets)
            if (widget.contains(posX, posY)) widget.onClick();
        if (kittenButton.contains(posX, posY)) kittenButton.onClick();

        onDeselectAll();
    }
    
    @Override public void onMove(float posX, float posY,long touchTime)
    {
    }
    
    /**
     * Updates all five sprites each frame; the close and feedback buttons redo their layout inside
     * update.
     */
    @Override public void onFrame()
    {
        kittenButton.update(); feedbackButton.update(); feedback3Button.update();
        closeButton.update(); askButton.update();
    }

    /**
     * Highlights exactly the widgets that contain the point and clears the rest.
     */
    @Override public void onSelect(float posX, float posY)
    {
        for (Sprite widget : widgets) widget.setHighlighted(widget.contains(posX, posY));
    }

    @Override public void onLeave() {}

    /**
     * The kitten must be laid out first, because both labels read its normX, normY, width and
     * height.
     */
    @Override public void onLayout()
    {
        kittenButton.updateLayout(); feedbackButton.updateLayout(); feedback3Button.updateLayout();
        closeButton.updateLayout(); askButton.updateLayout();
    }
    
    @Override void reportShown()
    {
        Logger.logTrace("TMP", "nextFragment= AskFeedback");        
        GameApp.getEngine().getCrashReporter().reportMessage("AskFeedback");        
    }

        @Override public void onEnter() {}

    /**
     * The close button and the feedback button also end here.
     */
    @Override public void onBackPressed()
    {
        game.setNextFragment(game.menuFragment);
    }
    
    
    private class CloseButton extends Sprite
    {
        /**
         * Label texture built on the first layout and reused afterwards.
         */
        TextureManager.Texture sprite;
        
        private CloseButton()
        {
            super(game.game, null);
            frontQuad.texture = game.game.button0Fon;
            sideQuad.texture  = game.game.button0Decor;
        }

        @Override public void onClick()
        {
            onBackPressed();
        }

        @Override public void update(){updateLayout(); super.update();}

        @Override public void updateLayout() 
        {
            // The one-element array is passed to FileTexture and its first element is then copied
            // into this.scale.
            if (sprite==null) 
            {
                float scale[]={0};                
                sprite=GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.Close), game.game.fontSize*2, -1, scale, game.game.fontSize*2);                
                this.scale = scale[0];
                frameQuad.texture = sprite;
            }
            // The two buttons are offset half a width either side of 0.5: width 0.2 puts close at
            // normX 0.4 and the feedback button at 0.6, while width 0.5 gives 0.25 and 0.75.
            if (game.game.scaleX>1) {width=0.2f; height=0.2f; normY = 0.85f; normX = 0.5f-width/2;}
            else               {width=0.5f; height=0.1f; normY = 0.6f; normX = 0.5f-width/2;}
            super.updateLayout();
        }
    }

    private class AskButton extends Sprite
    {
        TextureManager.Texture sprite;
        float tint[] = new float[]{0, 1, 0, 0.5f};
        
        private AskButton()
        {
            super(game.game, null);
            frontQuad.texture = game.game.button0Fon;
            sideQuad.texture  = game.game.button0Decor;
            // frontQuad.color and normalColor share the tint array, so changing its entries
            // changes both.
            frontQuad.color = normalColor = tint;
        }

        @Override public void onClick()
        {
            // Opens the store, then leaves this page for the menu.
            openMarket();
            onBackPressed();
        }

        @Override public void update(){updateLayout(); super.update();}

        @Override public void updateLayout() 
        {
            if (sprite==null) 
            {
                float scale[]={0};                
                sprite=GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.feedback), game.game.fontSize*2, -1, scale, game.game.fontSize*2);                
                this.scale = scale[0];
                frameQuad.texture = sprite;
            }
            if (game.game.scaleX>1) {width=0.2f; height=0.2f; normY = 0.85f; normX = 0.5f+width/2;}
            else               {width=0.5f; height=0.1f; normY = 0.6f; normX = 0.5f+width/2;}
            super.updateLayout();
        }
    }

    private class KittenButton extends Sprite
    {
        KittenButton()
        {
            super(game.game, null);
            // Drops the front and side quads, leaving frameQuad to carry the kitten texture.
            frontQuad = null; sideQuad = null;
            fillRatio[1] = 1;
        }

        @Override public void onClick()
        {
            openMarket();
        }

        @Override public void updateLayout() 
        {
            // The texture is combined and sized only once, while frameQuad has none.
            if (frameQuad.texture==null) 
            {
                // This first dim is only logged; the loop below starts again from 512.
                int dim = (int) (Math.min(game.game.getScreenWidth(), game.game.getScreenHeight())*0.5f);
                Logger.log("TMP", "kitten maxSize="+dim);                
                frameQuad.texture = TextureManager.getCombinedTexture(ResourceIds.kitten, ResourceIds.kitten_mask);
                // halve the texture size until it fits half the screen, but not below 64
                dim = 512;
                while (dim>64 && (dim>(int)(Math.min(game.game.getScreenWidth(), game.game.getScreenHeight())*0.5f))) dim /= 2;
                // A shorter side of 1080 gives a limit of 540, so 512 stays; 480 gives 240 and
                // halving stops at 128; 100 gives 50, but halving stops at the floor of 64.
                frameQuad.texture.width=dim; frameQuad.texture.height=dim;                
            }
            normX = 0.5f;
            if (game.game.scaleX>1) {normY =0.375f; height=0.75f;} 
            else {normY =0.3f; height=0.5f;}
            // Width is height times screen height over screen width; for height 0.5 on a 1080 by
            // 1920 screen that is about 0.889, and 0.889 of 1080 and 0.5 of 1920 are both 960
            // pixels.
            width = height * game.game.getScreenHeight()/game.game.getScreenWidth();

            super.updateLayout();
        }
    }

    private class FeedbackButton extends Sprite
    {
        FeedbackButton()
        {
            super(game.game, null);
            frontQuad = null; sideQuad = null;
            fillRatio[1] = 1; fillRatio[0] = 1;
            frameQuad.color = new float[]{0.66796875f, 0.05078125f, 0.6015625f, 1.0f};
        }

        @Override public void onClick()
        {
        }

        @Override public void updateLayout() 
        {
            if (frameQuad.texture==null) 
            {
                float scale[]={1};                
                frameQuad.texture=GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.feedback), game.game.fontSize*2, -1, scale, game.game.fontSize*2);                
                this.scale = scale[0];
            }
            // Uses the kitten's normX, offsets normY by 0.3 of its height, and takes half its
            // width and a tenth of its height; kitten normY 0.3 and height 0.5 give normY 0.15.
            normX = kittenButton.normX;
            normY = kittenButton.normY - kittenButton.height*0.3f;
            width = kittenButton.width*0.5f; height = kittenButton.height*0.1f;
            super.updateLayout();
        }
    }

    private class Feedback3Button extends Sprite
    {
        Feedback3Button()
        {
            super(game.game, null);
            frontQuad = null; sideQuad = null;
            fillRatio[1] = 1; fillRatio[0] = 1;
            frameQuad.color = new float[]{0.66796875f, 0.05078125f, 0.6015625f, 1.0f};
        }

        @Override public void onClick()
        {
        }

        @Override public void updateLayout() 
        {
            if (frameQuad.texture==null) 
            {
                float scale[]={1};                
                frameQuad.texture=GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.feedback3), game.game.fontSize*2, -1, scale, game.game.fontSize*2);                
                this.scale = scale[0];
            }
            normX = kittenButton.normX;
            // Same scheme with an offset of 0.2 of the kitten's height, so kitten normY 0.3 and
            // height 0.5 give 0.2, which is 0.05 away from the other label.
            normY = kittenButton.normY - kittenButton.height*0.2f;
            width = kittenButton.width*0.5f; height = kittenButton.height*0.1f;
            super.updateLayout();
        }
    }

}
