/*
 * In-game overlay screen. The constructor fetches the number displays and sprites from the engine,
 * and the buttons list starts empty. Each frame draws the visible Sprite2 buttons and updates the
 * displays. It updates the sprites only when the control type includes buttons, then registers
 * every Sprite2. A click calls update on any Sprite2 it hits and onClick on any Sprite it hits.
 */
package app.ui;

import java.util.ArrayList;

public class PlayFragment extends GameFragment {
	public ArrayList<NumberDisplay> fragmentButtons;
	public ArrayList<Sprite> swipeButtons;
	public ArrayList<Sprite2> buttons = new ArrayList<>();
	private ScreenController screen;

	PlayFragment(ScreenController screen) {
		this.screen = screen;
		fragmentButtons = GameApp.getEngine().getNumberDisplays();
		swipeButtons = GameApp.getEngine().getSprites();
	}

	@Override
	public void onDeselectAll() {

	}

	@Override
	public void onClick(float x, float y) {
		for (Sprite2 btn : buttons) {
			if (btn.contains(x, y)) {
				btn.update();
			}
		}
		// The engine may supply no sprite list, so every use of it is null-checked.
		if (swipeButtons != null) {
			for (Sprite btn : swipeButtons) {
				if (btn.contains(x, y)) {
					btn.onClick();
				}
			}
		}
	}

	@Override
	public void onMove(float x, float y, long time) {

	}

	@Override
	public void onFrame() {
		for (Sprite2 btn : buttons) {
			if (btn.visible) {
				btn.draw();
			}
		}
		if (fragmentButtons != null) {
			for (NumberDisplay btn : fragmentButtons) {
				btn.update();
			}
		}
		// With swipe-only control the sprites are not updated here, but onClick above still passes
		// clicks to them.
		if (swipeButtons != null && (GameApp.getEngine().controlType == DeviceInfo.ControlType.buttons || GameApp.getEngine().controlType == DeviceInfo.ControlType.buttonsAndSwipes)) {
			for (Sprite btn : swipeButtons) {
				btn.update();
			}
		}
		// Registration runs after drawing, for every button, including hidden ones.
		for (Sprite2 btn : buttons) {
			btn.register();
		}
	}

	@Override
	public void onSelect(float x, float y) {
	}

	@Override
	public void onLeave() {

	}

	@Override
	public void onLayout() {
		if (fragmentButtons != null) {
			for (NumberDisplay btn : fragmentButtons) {
				btn.updateLayout();
			}
		}
		if (swipeButtons != null) {
			for (Sprite btn : swipeButtons) {
				btn.updateLayout();
			}
		}
		// The layout pass draws the Sprite2 buttons instead of laying them out.
		for (Sprite2 btn : buttons) {
			btn.draw();
		}
	}

	@Override
	public void onBackPressed() {
		screen.setNextFragment(screen.menuFragment);
	}

	@Override
	void reportShown() {
		Logger.logTrace("TMP", "nextFragment= Play");
		GameApp.getEngine().getCrashReporter().reportMessage("Play level" + GameApp.getEngine().getLevelState().level);
	}

	@Override
	public void onEnter() {

	}

}
