/*
 * Shows a progress bar until the scene's mesh loader reports idle, then asks the screen controller
 * to switch to the menu fragment. Touches, selection and the back key do nothing here.
 */
package app.ui;

/**
 * Первый экран: полоса загрузки моделей, затем меню.
 */
class LoadingScreen extends GameFragment {
	private ScreenController screen;
	LoadingLabel loadingLabel;

	LoadingScreen(ScreenController screen) {
		this.screen = screen;
		loadingLabel = new LoadingLabel();
	}

	@Override
	public void onDeselectAll() {
	}

	@Override
	public void onClick(float x, float y) {
	}

	@Override
	public void onMove(float x, float y, long time) {
	}

	@Override
	public void onFrame() {
		// The switch is requested again on every frame while the loader stays idle. The label is
		// still updated after the request.
		if (screen.game.meshLoader.isIdle()) {
			screen.setNextFragment(screen.menuFragment);
		}
		loadingLabel.update();
	}

	@Override
	public void onSelect(float x, float y) {
	}

	@Override
	public void onLeave() {
	}

	@Override
	public void onLayout() {
		loadingLabel.updateLayout();
	}

	@Override
	public void onBackPressed() {
		// back waits until the models have loaded
	}

	@Override
	public void onEnter() {
	}

	class LoadingLabel extends Sprite {
		private float progress;

		private LoadingLabel() {
			super(screen.game, null);
			frontQuad.texture = screen.game.button0Fon;
			// Only the front quad is kept, and it carries the button background texture.
			sideQuad = null;
			frameQuad = null;
		}

		void setProgress(float progress) {
			this.progress = progress;
			updateLayout();
		}

		@Override
		public void onClick() {
		}

		@Override
		public void updateLayout() {
			width = progress;
			height = 0.05f;
			// The centre is kept at half the width, so the bar grows from the left edge. For
			// example, progress 0.6 gives width 0.6 at normX 0.3.
			normX = progress / 2;
			normY = 0.5f;
			super.updateLayout();
		}
	}
}
