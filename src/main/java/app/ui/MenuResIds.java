/*
 * Copies string resource ids from R into public static final ints under the same names, so other
 * code in app.ui can refer to menu and dialog texts through this class. SettingsScreen reads
 * privacy from here to label its consent row.
 */
package app.ui;

public final class MenuResIds {
	public static final int Close = R.string.Close;
	public static final int admob_policy = R.string.admob_policy;
	public static final int enterName = R.string.enterName;
	public static final int exit = R.string.exit;
	public static final int feedback = R.string.feedback;
	public static final int feedback3 = R.string.feedback3;
	public static final int gameRates = R.string.gameRates;
	public static final int level = R.string.level;
	public static final int locked = R.string.locked;
	public static final int paint = R.string.paint;
	public static final int privacy = R.string.privacy;
	public static final int resume = R.string.resume;
	public static final int settings = R.string.settings;
	public static final int startButton = R.string.startButton;
	public static final int thisIsAds = R.string.thisIsAds;
	public static final int tryNewGame = R.string.tryNewGame;
}
