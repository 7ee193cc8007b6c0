/*
 * Pause screen with a single pulsing resume button. Selecting highlights the button when the
 * pointer is over it. A click on it switches to the play screen, and back switches to the menu. On
 * the first layout the button's texture is built from the localized resume string. Its size then
 * oscillates with wall-clock time on every update.
 */
package app.ui;

class PauseFragment extends GameFragment {
	private StartButton startButton;
	private ScreenController screen;

	PauseFragment(ScreenController screen) {
		this.screen = screen;
		startButton = new StartButton();
	}

	@Override
	public void onDeselectAll() {
		startButton.setHighlighted(false);
	}

	@Override
	public void onClick(float x, float y) {
		if (startButton.contains(x, y)) {
			startButton.onClick();
		}
		// The highlight is cleared after every click, whether or not the button was hit.
		onDeselectAll();
	}

	@Override
	public void onMove(float x, float y, long time) {

	}

	@Override
	public void onFrame() {
		startButton.update();
	}

	@Override
	public void onSelect(float x, float y) {
		startButton.setHighlighted(startButton.contains(x, y));
	}

	@Override
	public void onLeave() {

	}

	@Override
	public void onLayout() {
		startButton.updateLayout();
	}

	@Override
	public void onBackPressed() {
		screen.setNextFragment(screen.menuFragment);
	}

	@Override
	void reportShown() {
		Logger.logTrace("TMP", "nextFragment= Pause");
		GameApp.getEngine().getCrashReporter().reportMessage("Pause");
	}

	@Override
	public void onEnter() {

	}

	private class StartButton extends Sprite {
		float pulseX = 500f, pulseY = 500f;

		private StartButton() {
			super(screen.game, null);
			frontQuad.texture = screen.game.button0Fon;
			sideQuad.texture = screen.game.button0Decor;
		}

		TextureManager.Texture resumeButton;

		@Override
		public void onClick() {
			screen.setNextFragment(screen.playFragment);
			Logger.log("TMP", "StartButton click");
		}

		@Override
		public void update() {
			updateLayout();
			// The layout is refreshed before the base update, so the pulsing size takes effect in
			// the same frame.
			super.update();
		}

		@Override
		public void updateLayout() {
			// The texture is built once. realScale is passed as a one-element array and read back
			// after the call to set scale.
			if (resumeButton == null) {
				float[] realScale = new float[]{0};
				resumeButton = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.resume), screen.game.fontSize * 2, -1, realScale, screen.game.fontSize * 2);
				scale = realScale[0];
				frameQuad.texture = resumeButton;
			}
			normX = 0.5f;
			// When scaleX is above 1 the button is small and centred; otherwise it is wider and
			// flatter and sits at normY 0.4.
			if (screen.game.scaleX > 1.0f) {
				normY = 0.5f;
				// The time modulo 2π·pulseX, divided by pulseX, is a phase in radians. With pulseX
				// 500 one cycle lasts about 3142 ms, and the width swings between 0.18 and 0.22.
				width = (float) (0.2f + 0.02 * Math.sin(System.currentTimeMillis() % (pulseX * 2 * Math.PI) / pulseX));
				height = (float) (0.2f + 0.02 * Math.sin(System.currentTimeMillis() % (pulseY * 2 * Math.PI) / pulseY));
			} else {

				normY = 0.4f;
				width = (float) (0.5 + 0.03 * Math.sin(System.currentTimeMillis() % (pulseX * 2 * Math.PI) / pulseX));
				height = (float) (0.1f + 0.01 * Math.sin(System.currentTimeMillis() % (pulseY * 2 * Math.PI) / pulseY));
			}
			super.updateLayout();
		}
	}
}
