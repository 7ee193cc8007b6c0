/*
 * Turns touch gestures into actions on the game view's screen controller. Touch down and move
 * select the element under the pointer, tap clicks it and release deselects everything, while the
 * other gesture callbacks do nothing. A touch down during play also restarts the ticker's
 * progress, which drives the player's height in PixelGame.
 */
package dorverex.pixel1;

import app.ui.GameApp;
import app.ui.GestureTouchListener;
import app.ui.PlayFragment;

class InputHandler extends GestureTouchListener {
    @Override
    public void onScale(float factor) {
    }
    @Override
    public void onSwipeVertical(boolean bottomUp) {
    }
    @Override
    public void onSwipeHorizontal(boolean leftRight) {
    }
    @Override
    public void onVerticalMove(boolean bottomUp, float distance) {
    }
    @Override
    public void onHorizontalMove(boolean leftRight, float distance) {
    }
    /**
     * Both halves go to methods that are empty in this class, so a diagonal swipe has no effect
     * here.
     */
    @Override
    public void onDiagonalSwipe(boolean leftRight, boolean bottomUp) {
        onSwipeVertical(bottomUp);
        onSwipeHorizontal(leftRight);
    }
    @Override
    public void onPointerDown(float x, float y) {
    }
    @Override
    public void onPointerUp(float x, float y) {
    }
    @Override
    public void onTouchDown(float x, float y) {
        GameApp.getEngine().getGameView().renderer.screenController.select(x, y);

        // Coordinates are divided by screen size to get 0..1 values, e.g. x=540 on a 1080-wide
        // screen gives 0.5. Touches inside the first swipe button of a PlayFragment stop here and
        // leave progress alone.
        if (GameApp.getEngine().getGameView().renderer.screenController.currentFragment instanceof PlayFragment && ((PlayFragment)GameApp.getEngine().getGameView().renderer.screenController.currentFragment).swipeButtons.get(0).contains(x / GameApp.getEngine().getGameView().renderer.getScreenWidth(), y / GameApp.getEngine().getGameView().renderer.getScreenHeight()))
            return;

        PixelGame game = (PixelGame)GameApp.getEngine().getLevelState();
        // Progress restarts only once it has been clamped to exactly 1, so touches made partway
        // through an arc are ignored.
        if (game.isPlaying() && ((PixelGame.GameTicker)game.renderer).progress == 1) {
            ((PixelGame.GameTicker)game.renderer).progress = 0;
        }
    }
    @Override
    public void onTouchMove(float x, float y) {
        GameApp.getEngine().getGameView().renderer.screenController.move(x, y);
        GameApp.getEngine().getGameView().renderer.screenController.select(x, y);
    }
    @Override
    public void onMove(float dx, float dy) {
    }
    @Override
    public void onRelease(float x, float y) {
        // Release clears every selection made by touch down and move.
        GameApp.getEngine().getGameView().renderer.screenController.deselectAll();
    }
    @Override
    public void onTap(float x, float y) {
        GameApp.getEngine().getGameView().renderer.screenController.click(x, y);
    }
    @Override
    public void onDrag(float x, float y, float dx, float dy) {
    }
}
