/*
 * Builds a column of settings rows: one row for each entry in the engine's control map, followed
 * by a privacy row. Select highlights whichever row lies under the touch. Click runs the row under
 * the point and then clears every highlight, and back returns to the menu fragment. A control row
 * stores its ControlType on the engine and in preferences, then lays the whole list out again so
 * the on/off marks follow the choice. The privacy row builds and shows the consent form.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Map;

/**
 * Настройки: тип управления, форма согласия, назад в меню.
 */
class SettingsScreen extends GameFragment {
	ArrayList<Sprite> items = new ArrayList<>();
	private ScreenController screen;

	SettingsScreen(ScreenController screen) {
		this.screen = screen;
		for (Map.Entry<String, DeviceInfo.ControlType> entry : GameApp.getEngine().getControlMap().entrySet()) {
			// Taking items.size() before each add numbers the rows 0, 1, 2 in the map's iteration
			// order. The privacy row then takes the next index.
			items.add(new ControlButton(entry.getKey(), entry.getValue(), items.size()));
		}
		items.add(new PrivacyButton(items.size()));
	}

	@Override
	public void onDeselectAll() {
		for (Sprite item : items)
			item.setHighlighted(false);
	}

	@Override
	public void onClick(float x, float y) {
		for (Sprite item : items)
			if (item.contains(x, y))
				item.onClick();
		// Highlights are cleared after any click, whether or not a row was hit.
		onDeselectAll();
	}

	@Override
	public void onMove(float x, float y, long time) {
	}

	@Override
	public void onFrame() {
		for (Sprite item : items)
			item.update();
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
		for (Sprite item : items)
			item.updateLayout();
	}

	@Override
	public void onBackPressed() {
		screen.setNextFragment(screen.menuFragment);
	}

	@Override
	public void onEnter() {
	}

	private abstract class SettingsItem extends Sprite {
		TextureManager.Texture label;
		private int row;

		SettingsItem(int row) {
			super(screen.game, null);
			this.row = row;
			sideQuad = null;
		}

		abstract String text();

		@Override
		public void updateLayout() {
			// The label texture is built only on the first layout. scale is read back from sc
			// afterwards, so it stays 0 unless the texture constructor wrote into the array.
			if (label == null) {
				float[] sc = new float[]{0};
				label = GameApp.getEngine().textureManager.new FileTexture(text(), screen.game.fontSize * 2, -1, sc, screen.game.fontSize * 2);
				scale = sc[0];
				frameQuad.texture = label;
			}
			normX = 0.5f;
			// Rows go 0.15 apart starting at 0.2. With three control rows, the privacy row is row
			// 3 at 0.2 + 0.45 = 0.65.
			normY = 0.2f + 0.15f * row;
			width = 0.5f;
			height = 0.1f;
			super.updateLayout();
		}
	}

	private class ControlButton extends SettingsItem {
		private String name;
		private DeviceInfo.ControlType type;

		ControlButton(String name, DeviceInfo.ControlType type, int row) {
			super(row);
			this.name = name;
			this.type = type;
		}

		@Override
		String text() {
			return name;
		}

		@Override
		public void onClick() {
			GameApp.getEngine().controlType = type;
			SettingsPrefs.putString("controlType", GameApp.getAppContext(), type.name());
			// onLayout lays out every row, so each ControlButton picks its texture again, and only
			// the button whose type is now current shows on.
			onLayout();
		}

		@Override
		public void updateLayout() {
			// The texture is chosen on every layout, so it always reflects the engine's current
			// control type.
			frontQuad.texture = TextureManager.getTextureById(GameApp.getEngine().controlType == type ? ResourceIds.on : ResourceIds.off);
			super.updateLayout();
		}
	}

	private class PrivacyButton extends SettingsItem {
		PrivacyButton(int row) {
			super(row);
			frontQuad.texture = screen.game.button0Fon;
		}

		@Override
		String text() {
			return GameApp.getAppContext().getString(MenuResIds.privacy);
		}

		@Override
		public void onClick() {
			GameApp.getEngine().consentManager.createForm();
			GameApp.getEngine().consentManager.showForm();
		}
	}
}
