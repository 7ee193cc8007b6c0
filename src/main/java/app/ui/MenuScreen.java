/*
 * Menu screen fragment that shows start, settings and level-total buttons, a horizontally
 * scrolling strip of levels and, once a levels list has been supplied through setLevels, an
 * overlay with a vertically scrolling rate table, the player's name and an on-screen keyboard that
 * edits that name. The host calls onFrame for per-frame easing and sprite updates, onLayout to
 * recompute geometry, and onSelect, onClick and onMove to route touches. Drag state lives in the
 * dragStart and lastTime fields of the two scroll areas: onMove sets and advances them, and
 * onDeselectAll, which onClick calls, clears them so friction takes over in the next layout step.
 * Both scroll areas keep sprites only for the indices in view, creating missing rows and releasing
 * the textures of rows that leave view on each layout.
 */
package app.ui;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MenuScreen extends GameFragment {
    /**
     * Sprites that receive the generic update, layout, highlight and click loops below;
     * LevelsPanel also adds its title here, so the title is handled by these loops.
     */
    public ArrayList<Sprite> buttons = new ArrayList<>();

    private LevelsPanel levelsPanel;

    private ScreenController host;
    /**
     * Taken from the engine in the constructor; every loop over it checks for null first.
     */
    ArrayList<NumberDisplay> extraButtons;
    /**
     * Stays null until onFrame sees a non-null levels list, so every use of it checks for null.
     */
    public Overlay overlay;
    /**
     * Set through setLevels. The last entry is treated as the local player's row, and its rate is
     * compared with the engine's level total to decide whether the overlay runs its update.
     */
    private List<NetworkSettings.SocketClient.GameRate> levels;
    public PaintButton paintButton;

    /**
     * Besides clearing highlights, nulls dragStart and lastTime of both scroll areas so the next
     * onMove starts a fresh drag instead of measuring from a stale point, and so layout treats the
     * area as released and applies friction.
     */
    @Override
    public void onDeselectAll() {
        for (Sprite btn : buttons) btn.setHighlighted(false);
        if (overlay != null) overlay.ratesToggle.setHighlighted(false);
        if (levelsPanel != null && levelsPanel.scrollable.dragStart != null) {
            levelsPanel.scrollable.lastTime = null;
            levelsPanel.scrollable.dragStart = null;
        }
        if (overlay != null && overlay.levelList.dragStart != null) {
            overlay.levelList.lastTime = null;
            overlay.levelList.dragStart = null;
        }
    }

    /**
     * Slides in and out by easing minScale toward state, 0 or 1, and copying it to scale, which
     * BackgroundImage uses for its vertical position; the other overlay parts are placed relative
     * to the background and logo.
     */
    public class Overlay {
        /**
         * Starts at 2, outside the 0..1 range that minScale moves in, so the first update always
         * finds scale different from minScale and runs draw once.
         */
        float scale = 2f;
        /**
         * Eased copy of state that moves by scrollSpeed per update.
         */
        float minScale = 1f;
        float scrollSpeed = 0.1f;
        /**
         * 1 or 0, flipped by RatesToggle.onClick with (state + 1) % 2.
         */
        int state = 1;
        public BackgroundImage backgroundImage = new BackgroundImage();
        public LogoImage logoImage = new LogoImage();
        RatesToggle ratesToggle = new RatesToggle();
        NameLabel nameLabel = new NameLabel();
        LevelList levelList = new LevelList();
        NameField nameField = new NameField();
        public KeyboardPanel keyboardPanel = new KeyboardPanel();

        Overlay() {
        }

        void update() {
            // Compares list references, not contents: a new list passed to setLevels differs from
            // the one LevelList captured, so the old rows release their textures and the list is
            // rebuilt.
            if (levelList != null && levels != levelList.levels) {
                Logger.log("TMP", "levelRates!=loadedLevelRates " + levels + "  " + levelList.levels);
                // the rows of the old list give back their textures
                for (int i = 0; i < levelList.names.size(); i++)
                    if (levelList.names.valueAt(i).frameQuad.texture != null) levelList.names.valueAt(i).frameQuad.texture.release();
                for (int i = 0; i < levelList.medals.size(); i++)
                    if (levelList.medals.valueAt(i).frameQuad.texture != null) levelList.medals.valueAt(i).frameQuad.texture.release();
                for (int i = 0; i < levelList.numbers.size(); i++)
                    if (levelList.numbers.valueAt(i).frameQuad.texture != null) levelList.numbers.valueAt(i).frameQuad.texture.release();
                levelList = null;
            }
            // The new LevelList captures the current levels reference in its field initializer,
            // and layout creates the rows for the indices in view.
            if (levelList == null) {
                levelList = new LevelList();
                levelList.layout();
            }
            // Steps of 0.1 until within 0.1 of state, then snaps; going from 1 to 0 takes about
            // ten updates, the last step snapping the small remainder to exactly 0.
            if (Math.abs(minScale - state) < scrollSpeed) minScale = state;
            else
                minScale += state > minScale ? scrollSpeed : -scrollSpeed;
            // Relayout runs only while the eased value changes, so a resting overlay skips the
            // full draw each frame.
            if (scale != minScale) {
                scale = minScale;
                draw();
            }
            backgroundImage.update();
            if (logoImage != null) logoImage.update();
            ratesToggle.update();
            nameLabel.update();
            levelList.update();
            nameField.update();
            keyboardPanel.update();
        }

        /**
         * Background first and logo second, because the logo reads the background's size and
         * position and the list rows read the logo's; the label, toggle and name field read the
         * background.
         */
        void draw() {
            backgroundImage.updateLayout();
            if (logoImage != null) logoImage.updateLayout();
            ratesToggle.updateLayout();
            nameLabel.updateLayout();
            levelList.layout();
            nameField.updateLayout();
            keyboardPanel.draw();
        }

        /**
         * Vertical list of rows, each made of a medal, a name and a number sprite keyed by row
         * index; position and target are measured in rows and target is kept in 0..maxScroll.
         */
        class LevelList {
            float itemSize;
            /**
             * lastTime and dragStart are set by onMove when a touch starts inside logoImage;
             * dragStart[1] holds the last y seen.
             */
            Long lastTime;
            float[] dragStart;
            /**
             * Recomputed in layout as the number of levels minus the rows that fit.
             */
            int maxScroll = 10;
            /**
             * Starts at -1 so the first update sees it differ from target and runs layout.
             */
            float position = -1;
            float target = 0;
            float velocity = 0.f;
            float maxSpeed = 5f;
            /**
             * Change of velocity, in rows, applied on each layout when the list is not being
             * dragged.
             */
            float friction = 0.006f;
            SparseArray<LevelMedalItem> medals = new SparseArray<>();
            SparseArray<LevelNameItem> names = new SparseArray<>();
            SparseArray<LevelNumberItem> numbers = new SparseArray<>();
            /**
             * Captured at construction; Overlay.update compares it with the screen's current list
             * to detect a replacement.
             */
            List<NetworkSettings.SocketClient.GameRate> levels = MenuScreen.this.levels;

            void update() {
                // True while moving or when resting off a whole row. (position + 0.5) % 1 - 0.5 is
                // the signed distance to the nearest row: 2.3 gives 0.3, which passes the 0.05
                // test; 2.97 gives -0.03, which does not.
                if (position != target || velocity != 0 || Math.abs((position + 0.5f) % 1 - 0.5f) > 0.05f) {
                    // position jumps to target rather than interpolating; the motion comes from
                    // layout moving target through scrollBy by the current velocity each time it
                    // runs.
                    if (target >= 0 && target <= maxScroll) {
                        position = target;
                        layout();
                    }
                }
                for (int i = 0; i < names.size(); i++) names.valueAt(i).update();
                for (int i = 0; i < medals.size(); i++) medals.valueAt(i).update();
                for (int i = 0; i < numbers.size(); i++) numbers.valueAt(i).update();
            }

            class LevelNumberItem extends Sprite {
                TextureManager.Texture texture;
                int index;

                LevelNumberItem(SceneRenderer game, int index) {
                    super(game, null);
                    this.index = index;
                    frontQuad = null;
                    sideQuad = null;
                    frameQuad.color = new float[]{1, 1, 1, 1};
                }

                @Override
                public void onClick() {
                }

                @Override
                public void updateLayout() {
                    // Built once per row; rows scrolled out of view are discarded in layout, and
                    // their textures released, so a row coming back builds a new one.
                    if (texture == null) {
                        float scale0[] = {0};
                        // scale0 is read back after construction as the sprite's scale.
                        texture = GameApp.getEngine().textureManager.new FileTexture("" + MenuScreen.this.levels.get(index).rate, host.game.fontSize, -1, scale0, host.game.fontSize);
                        scale = scale0[0];
                        frameQuad.texture = texture;
                        // Zeroing blue leaves the colour (1, 1, 0, 1), marking the last row, the
                        // local player's.
                        if (index == levels.size() - 1) frameQuad.color[2] = 0f;
                    }
                    width = logoImage.width * 0.15f;
                    height = itemSize;
                    normX = logoImage.normX + logoImage.width * 0.4f;
                    // Rows stack by index offset from position: with logo normY 0.6, logo height
                    // 0.5, itemSize 0.05, index 3 and position 1 this gives 0.6 - 0.25 + 0.025 +
                    // 0.1 = 0.475.
                    normY = logoImage.normY - logoImage.height / 2 + itemSize / 2 + itemSize * (index - position);
                    super.updateLayout();
                }
            }

            class LevelNameItem extends Sprite {
                TextureManager.Texture texture;
                String name;
                int index;

                LevelNameItem(SceneRenderer game, int index) {
                    super(game, null);
                    this.index = index;
                    frontQuad = null;
                    sideQuad = null;
                    frameQuad.color = normalColor = new float[]{1, 1, 1, 1};
                }

                @Override
                public void onClick() {
                }

                @Override
                public void update() {
                    // the last row is the local player, whose name may change while the list is shown
                    if (index == MenuScreen.this.levels.size() - 1) {
                        // A name shorter than two characters is replaced by the enter-name prompt.
                        String nameStr = DeviceInfo.getPlayerName();
                        if (nameStr.length() < 2) {
                            nameStr = GameApp.getAppContext().getString(MenuResIds.enterName);
                        }
                        // The texture is rebuilt only when the text changes, and the old one is
                        // released first, so each change keeps a single texture alive.
                        if (name == null || !name.equals(nameStr)) {
                            if (texture != null) texture.release();
                            float scale0[] = {0};
                            name = nameStr;
                            texture = GameApp.getEngine().textureManager.new FileTexture(name, host.game.fontSize, -1, scale0, host.game.fontSize);
                            scale = scale0[0];
                            frameQuad.texture = texture;
                            // texture is already set here, so updateLayout only refreshes geometry
                            // and builds nothing.
                            updateLayout();
                        }
                    }
                    super.update();
                }

                @Override
                public void updateLayout() {
                    if (texture == null) {
                        float scale0[] = {0};
                        // Reads the list captured by LevelList, while update reads the screen's
                        // current list; the two are the same object until Overlay.update rebuilds
                        // the list.
                        name = levels.get(index).name;
                        if (name.length() < 2) name = GameApp.getAppContext().getString(MenuResIds.enterName);
                        texture = GameApp.getEngine().textureManager.new FileTexture(name, host.game.fontSize, -1, scale0, host.game.fontSize);
                        scale = scale0[0];
                        frameQuad.texture = texture;
                        if (index == levels.size() - 1) frameQuad.color[2] = 0f;
                    }
                    // The name column is centred on the logo and takes 0.6 of its width.
                    width = logoImage.width * 0.6f;
                    height = itemSize;
                    normX = logoImage.normX;
                    normY = logoImage.normY - logoImage.height / 2 + itemSize / 2 + itemSize * (index - position);
                    super.updateLayout();
                }
            }

            /**
             * gameId 1, 2 and 3 pick the gold, silver and bronze images, which fill the row with
             * fillRatio 1; any other value is drawn as its number in text.
             */
            class LevelMedalItem extends Sprite {
                TextureManager.Texture texture;
                int index;

                LevelMedalItem(SceneRenderer game, int index) {
                    super(game, null);
                    this.index = index;
                    frontQuad = null;
                    sideQuad = null;
                    frameQuad.color = normalColor = new float[]{1, 1, 1, 1};
                }

                @Override
                public void onClick() {
                }

                @Override
                public void updateLayout() {
                    if (texture == null) {
                        // scale0 starts at 1, so the image branches keep scale 1, while the text
                        // branch reads back whatever the constructor writes.
                        float scale0[] = {1};
                        if (levels.get(index).gameId == 1) {
                            texture = TextureManager.getTextureById(ResourceIds.gold);
                            fillRatio[1] = 1;
                            fillRatio[0] = 1;
                        } else if (levels.get(index).gameId == 2) {
                            texture = TextureManager.getTextureById(ResourceIds.silver);
                            fillRatio[1] = 1;
                            fillRatio[0] = 1;
                        } else if (levels.get(index).gameId == 3) {
                            texture = TextureManager.getTextureById(ResourceIds.bronze);
                            fillRatio[1] = 1;
                            fillRatio[0] = 1;
                        } else
                            texture = GameApp.getEngine().textureManager.new FileTexture("" + MenuScreen.this.levels.get(index).gameId, host.game.fontSize, -1, scale0, host.game.fontSize);
                        scale = scale0[0];
                        frameQuad.texture = texture;
                        if (index == levels.size() - 1) frameQuad.color[2] = 0f;
                    }
                    // The medal column sits 0.4 logo widths left of centre and takes 0.1 of the
                    // logo width.
                    width = logoImage.width * 0.1f;
                    height = itemSize;
                    normX = logoImage.normX - logoImage.width * 0.4f;
                    normY = logoImage.normY - logoImage.height / 2 + itemSize / 2 + itemSize * (index - position);
                    super.updateLayout();
                }
            }

            /**
             * Example: maxScroll 6, target 5.8 and delta 0.5 give min(max(0, 6.3), 6) = 6.
             */
            void scrollBy(float delta) {
                target = Math.min(Math.max(0, target + delta), maxScroll);
            }

            /**
             * Order: size the rows, apply one friction step, compute the visible index window,
             * drop rows outside it, create missing rows, then lay out every kept row.
             */
            void layout() {
                // Without a list nothing is built; note that maxScroll below reads the screen's
                // list rather than this captured one.
                if (levels == null) return;
                // Rows are 0.1 high when scaleX is above 1, otherwise 0.05.
                itemSize = host.game.scaleX > 1 ? 0.1f : 0.05f;
                // The cast truncates: a logo about 0.35 high with rows 0.05 high fits about 7
                // rows.
                int visibleItems = (int) (logoImage.height / itemSize);
                // Example: 20 levels and 7 visible rows allow scrolling to row 13.
                maxScroll = MenuScreen.this.levels.size() - visibleItems;
                if (dragStart == null) {
                    // not dragged: slow down and settle on a whole row
                    if (Math.abs(velocity) < friction)
                        velocity = (Math.abs(position % 1) < 0.5f ? -Math.abs(position % 1) : (1 - Math.abs(position % 1))) * friction;
                    else
                        velocity += velocity > 0 ? -friction : friction;
                    // Moves target only; update copies target into position on the next frame.
                    scrollBy(velocity);
                }
                // Adding 0.95 rounds up except within 0.05 below a whole row: position 2.3 gives
                // 3, 2.96 gives 3, 2.0 gives 2, so a partly hidden top row is not shown.
                int istart = (int) (Math.max(0, position) + 0.95f);
                // Example: position 2.3 with 7 visible rows gives (int) 8.3 = 8; the index never
                // goes past 20.
                int iend = Math.min(20, (int) (position + visibleItems - 1));
                // Walked from the end, so removing an entry does not shift the entries still to be
                // visited.
                for (int i = names.size() - 1; i >= 0; i--) {
                    if (names.keyAt(i) < istart || names.keyAt(i) > iend) {
                        if (names.get(names.keyAt(i)).frameQuad.texture != null)
                            names.get(names.keyAt(i)).frameQuad.texture.release();
                        names.remove(names.keyAt(i));
                    }
                }
                for (int i = medals.size() - 1; i >= 0; i--) {
                    if (medals.keyAt(i) < istart || medals.keyAt(i) > iend) {
                        if (medals.get(medals.keyAt(i)).frameQuad.texture != null)
                            medals.get(medals.keyAt(i)).frameQuad.texture.release();
                        medals.remove(medals.keyAt(i));
                    }
                }
                for (int i = numbers.size() - 1; i >= 0; i--) {
                    if (numbers.keyAt(i) < istart || numbers.keyAt(i) > iend) {
                        if (numbers.get(numbers.keyAt(i)).frameQuad.texture != null)
                            numbers.get(numbers.keyAt(i)).frameQuad.texture.release();
                        numbers.remove(numbers.keyAt(i));
                    }
                }
                // iend can exceed the list, so each index is checked against the list size before
                // rows are created.
                for (int i = istart; i <= iend; i++) {
                    if (i >= 0 && i < levels.size()) {
                        if(medals.get(i)==null) {
                            LevelMedalItem levelItem = new LevelMedalItem(host.game,i);
                            medals.put(i, levelItem);
                        }
                        if (names.get(i) == null)
                            names.put(i, new LevelNameItem(host.game, i));
                        if (numbers.get(i) == null)
                            numbers.put(i, new LevelNumberItem(host.game, i));
                    }
                }
                // Every kept row, old or new, gets its position recomputed for the current scroll
                // value.
                for (int i = 0; i < names.size(); i++) {
                    names.valueAt(i).updateLayout();
                }
                for (int i = 0; i < medals.size(); i++) {
                    medals.valueAt(i).updateLayout();
                }
                for (int i = 0; i < numbers.size(); i++) {
                    numbers.valueAt(i).updateLayout();
                }
            }
        }


        /**
         * Five rows of keys that edit the name stored under the "login" setting; editPosition is
         * the index of the character left of the cursor, with -1 meaning before the first
         * character.
         */
        public class KeyboardPanel {
            public boolean active = false;
            /**
             * Starts true so the first typed letter is upper case; typing any character turns it
             * off.
             */
            boolean upperCase = true;
            /**
             * KeyButton tells special keys apart by identity (==) with these three fields, so
             * those keys must be built from these fields, not from equal string literals.
             */
            String okLabel = "Ok";
            String backLabel = "back";
            String upLabel = "up";
            /**
             * Each key's row and column must match its place here, because layout takes its width
             * from rows.get(row).size() and its x from column.
             */
            ArrayList<ArrayList<Sprite>> rows = new ArrayList<>();
            int editPosition;

            class KeyButton extends Sprite {
                int row;
                int column;
                String label;
                TextureManager.Texture textureLower, textureUpper;

                KeyButton(String label, int row, int column) {
                    super(host.game, null);
                    this.row = row;
                    this.column = column;
                    this.label = label;
                    frontQuad.texture = TextureManager.getTextureById(ResourceIds.frame1);
                    sideQuad = null;
                    frontQuad.color = new float[]{1, 1, 1, 1};
                    fillRatio[0] = 0.9f;
                    if (label == backLabel || label == upLabel) word = label;
                }

                @Override
                public void onClick() {
                    String playerName = DeviceInfo.getPlayerName();
                    // Clamps the cursor into -1..length - 1 first: for "Bob" an editPosition of 7
                    // becomes 2, and for an empty name it becomes -1.
                    editPosition = Math.max(-1, editPosition);
                    editPosition = Math.min(playerName.length() - 1, editPosition);
                    // Ok closes the keyboard and marks the name field dirty so it redraws without
                    // the cursor bar.
                    if (this.label == okLabel) {
                        active = false;
                        outerOverlay().nameField.dirty = true;
                    } else if (this.label == backLabel) {
                        // Back deletes the character left of the cursor and moves the cursor left:
                        // "Bob" with editPosition 1 becomes "Bb" with editPosition 0; nothing
                        // happens at -1.
                        if (editPosition > -1) {
                            playerName = playerName.substring(0, editPosition) + playerName.substring(editPosition + 1, playerName.length());
                            SettingsPrefs.putString("login", GameApp.getAppContext(), playerName);
                            editPosition--;
                        }
                    } else if (this.label == upLabel) {
                        upperCase = !upperCase;
                    } else {
                        // Names of 16 or more characters accept no more input, so a name can grow
                        // to 16 characters.
                        if (playerName.length() > 15) return;
                        // Inserts after editPosition: "Bob" with editPosition 0 and key "x" in
                        // lower case gives "Bxob", and the cursor moves to 1.
                        playerName = playerName.substring(0, editPosition + 1) + (upperCase ? label.toUpperCase() : label) + playerName.substring(editPosition + 1, playerName.length());
                        SettingsPrefs.putString("login", GameApp.getAppContext(), playerName);
                        outerOverlay().keyboardPanel.editPosition++;
                        upperCase = false;
                    }
                    Logger.log("TMP", "keyBoard.editPosition=" + keyboardPanel.editPosition);
                    // Marks the field dirty so its next update rebuilds the text with the new name
                    // and cursor.
                    nameField.dirty = true;
                }

                @Override
                public void update() {
                    // The case texture is chosen every frame, so toggling upperCase takes effect
                    // without any relayout.
                    frameQuad.texture = upperCase ? textureUpper : textureLower;
                    super.update();
                }

                @Override
                public void updateLayout() {
                    // Both case textures are built once, on first layout; back and up use the same
                    // image for both.
                    if (textureLower == null) {
                        float scale0[] = {1};
                        if (label == backLabel) textureUpper = textureLower = TextureManager.getTextureById(ResourceIds.back);
                        else if (label == upLabel) textureUpper = textureLower = TextureManager.getTextureById(ResourceIds.up);
                        else {
                            textureUpper = GameApp.getEngine().textureManager.new FileTexture(label.toUpperCase(), host.game.fontSize, -1, scale0, host.game.fontSize);
                            textureLower = GameApp.getEngine().textureManager.new FileTexture(label, host.game.fontSize, -1, scale0, host.game.fontSize);
                            // both cases share one texture size so the key does not jump when switching
                            ((TextureManager.FileTexture) textureUpper).powerOfTwoSize = ((TextureManager.FileTexture) textureLower).powerOfTwoSize = Math.max(((TextureManager.FileTexture) textureUpper).powerOfTwoSize, ((TextureManager.FileTexture) textureLower).powerOfTwoSize);
                        }
                        scale = scale0[0];
                        frameQuad.texture = textureLower;
                        // Zeroing blue tints the key label yellow.
                        frameQuad.color[2] = 0f;
                    }
                    // Keys in a row share the full width: a row of 10 keys gives 0.1 each, and
                    // column 3 is centred at 0.05 + 0.3 = 0.35.
                    float buttonWidth = 1f / rows.get(row).size();
                    float buttonHeight = 0.07f;
                    width = buttonWidth;
                    height = buttonHeight;
                    normX = buttonWidth / 2 + buttonWidth * column;
                    // Rows stack down from the top edge: row 4 is centred at 1 - 0.035 - 0.28 =
                    // 0.685.
                    normY = 1 - buttonHeight / 2 - buttonHeight * row;
                    super.updateLayout();
                }
            }

            /**
             * Field initializers for the labels and rows have already run, so the KeyButton
             * constructor can compare against backLabel and upLabel.
             */
            KeyboardPanel() {
                ArrayList<Sprite> arrayList = new ArrayList<>();
                arrayList.add(new KeyButton("!", 0, 0));
                arrayList.add(new KeyButton("@", 0, 1));
                arrayList.add(new KeyButton("^", 0, 2));
                arrayList.add(new KeyButton(".", 0, 3));
                arrayList.add(new KeyButton("_", 0, 4));
                arrayList.add(new KeyButton(",", 0, 5));
                arrayList.add(new KeyButton(okLabel, 0, 6));
                rows.add(arrayList);
                arrayList = new ArrayList<>();
                arrayList.add(new KeyButton(upLabel, 1, 0));
                arrayList.add(new KeyButton("z", 1, 1));
                arrayList.add(new KeyButton("x", 1, 2));
                arrayList.add(new KeyButton("c", 1, 3));
                arrayList.add(new KeyButton("v", 1, 4));
                arrayList.add(new KeyButton("b", 1, 5));
                arrayList.add(new KeyButton("n", 1, 6));
                arrayList.add(new KeyButton("m", 1, 7));
                arrayList.add(new KeyButton(backLabel, 1, 8));
                rows.add(arrayList);
                arrayList = new ArrayList<>();
                arrayList.add(new KeyButton("a", 2, 0));
                arrayList.add(new KeyButton("s", 2, 1));
                arrayList.add(new KeyButton("d", 2, 2));
                arrayList.add(new KeyButton("f", 2, 3));
                arrayList.add(new KeyButton("g", 2, 4));
                arrayList.add(new KeyButton("h", 2, 5));
                arrayList.add(new KeyButton("j", 2, 6));
                arrayList.add(new KeyButton("k", 2, 7));
                arrayList.add(new KeyButton("l", 2, 8));
                rows.add(arrayList);
                arrayList = new ArrayList<>();
                arrayList.add(new KeyButton("q", 3, 0));
                arrayList.add(new KeyButton("w", 3, 1));
                arrayList.add(new KeyButton("e", 3, 2));
                arrayList.add(new KeyButton("r", 3, 3));
                arrayList.add(new KeyButton("t", 3, 4));
                arrayList.add(new KeyButton("y", 3, 5));
                arrayList.add(new KeyButton("u", 3, 6));
                arrayList.add(new KeyButton("i", 3, 7));
                arrayList.add(new KeyButton("o", 3, 8));
                arrayList.add(new KeyButton("p", 3, 9));
                rows.add(arrayList);
                arrayList = new ArrayList<>();
                arrayList.add(new KeyButton("1", 4, 0));
                arrayList.add(new KeyButton("2", 4, 1));
                arrayList.add(new KeyButton("3", 4, 2));
                arrayList.add(new KeyButton("4", 4, 3));
                arrayList.add(new KeyButton("5", 4, 4));
                arrayList.add(new KeyButton("6", 4, 5));
                arrayList.add(new KeyButton("7", 4, 6));
                arrayList.add(new KeyButton("8", 4, 7));
                arrayList.add(new KeyButton("9", 4, 8));
                arrayList.add(new KeyButton("0", 4, 9));
                rows.add(arrayList);
            }

            /**
             * Keys get their per-frame update only while the keyboard is active; onClick likewise
             * routes taps to keys only while active.
             */
            void update() {
                if (!active) return;
                for (ArrayList<Sprite> row : rows) {
                    for (Sprite btn : row) {
                        btn.update();
                    }
                }
            }

            /**
             * Lays out every key whether or not the keyboard is active.
             */
            void draw() {
                for (ArrayList<Sprite> row : rows) {
                    for (Sprite btn : row) {
                        btn.updateLayout();
                    }
                }
            }

            final Overlay outerOverlay() {
                return Overlay.this;
            }
        }

        /**
         * Shows the player name, with a "|" at the cursor while the keyboard is active; dirty
         * requests one relayout on the next update.
         */
        class NameField extends Sprite {
            TextureManager.Texture texture;
            boolean dirty = false;
            String lastText;

            NameField() {
                super(host.game, null);
                frontQuad.texture = TextureManager.getTextureById(ResourceIds.frame1);
                sideQuad = null;
            }

            @Override
            public void onClick() {
                // The active flag is set inside a Runnable posted through runOnUiThread rather
                // than directly on this call.
                GameApp.getEngine().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        keyboardPanel.active = true;
                    }
                });
            }

            /**
             * Maps a touch x to a cursor index: with name "Alice", x 0.05 right of the centre and
             * a drawn width of 0.2, position is 0.5 + 0.25 = 0.75 and editPosition becomes (int)
             * 3.75 = 3, after "Alic".
             */
            void dragTo(float x) {
                // Ignored while the level list is being dragged, so a list drag that passes over
                // the field does not move the cursor.
                if (levelList.dragStart != null) return;
                keyboardPanel.active = true;
                // The drawn text width as a fraction of screen width: lastHeight times screen
                // height times the texture scale, divided by screen width.
                float realWidth = this.lastHeight * outerMenu().host.game.getScreenHeight() * this.scale / host.game.getScreenWidth();
                float position = 0.5f + (x - this.normX) / realWidth;
                keyboardPanel.editPosition = (int) (position * DeviceInfo.getPlayerName().length());
                keyboardPanel.editPosition = Math.max(-1, keyboardPanel.editPosition);
                keyboardPanel.editPosition = Math.min(DeviceInfo.getPlayerName().length() - 1, keyboardPanel.editPosition);
                Logger.log("TMP", "keyBoard.editPosition=" + keyboardPanel.editPosition);
                dirty = true;
            }

            @Override
            public void update() {
                // The relayout happens here, once, rather than in each setter of dirty.
                if (dirty) {
                    updateLayout();
                    dirty = false;
                }
                // Nothing is queued while renderNodes is empty; otherwise each quad is put under
                // the key equal to the current node count.
                if (GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.size() == 0) return;
                if (frontQuad != null) {
                    GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.put(GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.size(), frontQuad);
                }
                if (sideQuad != null) {
                    GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.put(GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.size(), sideQuad);
                }
                if (frameQuad != null) {
                    GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.put(GameApp.getEngine().getGameView().renderer.uiProgram.renderNodes.size(), frameQuad);
                }
            }

            @Override
            public void updateLayout() {
                // Builds the displayed text: "Bob" with editPosition 1 shows "Bo|b", and -1 shows
                // "|Bob"; with the keyboard closed an empty name shows the prompt.
                String nameText = DeviceInfo.getPlayerName();
                if (keyboardPanel.active) {
                    keyboardPanel.editPosition = Math.max(-1, keyboardPanel.editPosition);
                    keyboardPanel.editPosition = Math.min(nameText.length() - 1, keyboardPanel.editPosition);
                    nameText = nameText.substring(0, keyboardPanel.editPosition + 1) + "|" + nameText.substring(keyboardPanel.editPosition + 1, nameText.length());
                } else if (nameText.length() < 1)
                    nameText = GameApp.getAppContext().getString(MenuResIds.enterName);
                // Releases and rebuilds the texture only when the displayed text changes, which
                // includes every cursor move.
                if (!nameText.equals(lastText)) {
                    float[] scale0 = {1};
                    if (texture != null) texture.release();
                    texture = GameApp.getEngine().textureManager.new FileTexture(nameText, host.game.fontSize, -1, scale0, host.game.fontSize);
                    scale = scale0[0];
                    frameQuad.texture = texture;
                    lastText = nameText;
                }
                // Placed right of centre on the background, level with NameLabel, which sits the
                // same distance left of centre.
                width = backgroundImage.width * 0.4f;
                height = backgroundImage.height * 0.1f;
                normX = backgroundImage.normX + backgroundImage.width * 0.2f;
                normY = backgroundImage.normY - backgroundImage.height * 0.3f;
                super.updateLayout();
            }
        }

        /**
         * Static prompt text left of the name field; its texture is built once and tinted by
         * zeroing blue.
         */
        class NameLabel extends Sprite {
            TextureManager.Texture texture;

            NameLabel() {
                super(host.game, null);
                frontQuad = null;
                sideQuad = null;
                fillRatio[1] = 0.9f;
            }

            @Override
            public void onClick() {
            }

            @Override
            public void updateLayout() {
                if (texture == null) {
                    float scale0[] = {0};
                    texture = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.enterName), host.game.fontSize, -1, scale0, host.game.fontSize);
                    scale = scale0[0];
                    frameQuad.texture = texture;
                    frameQuad.color[2] = 0f;
                }
                width = backgroundImage.width * 0.3f;
                height = backgroundImage.height * 0.12f;
                normX = backgroundImage.normX - backgroundImage.width * 0.2f;
                normY = backgroundImage.normY - backgroundImage.height * 0.3f;
                super.updateLayout();
            }
        }

        /**
         * Frame image that hosts the rate list: the list rows are placed from its size and
         * position, and onMove starts a list drag only when a touch begins inside it.
         */
        public class LogoImage extends Sprite {
            LogoImage() {
                super(host.game, null);
                {
                    frontQuad.texture = null;
                    frontQuad.color = normalColor = new float[]{1, 1, 1, 1};
                    sideQuad = null;
                    frameQuad = null;
                }
            }

            @Override
            public void onClick() {

            }

            @Override
            public void updateLayout() {
                // Loaded once; the cast requires getTextureById to return a ResourceTexture, and
                // maxSize limits it to the shorter screen side.
                if (frontQuad.texture == null) {
                    int maxSize = Math.min(host.game.getScreenWidth(), host.game.getScreenHeight());
                    frontQuad.texture = TextureManager.getTextureById(ResourceIds.frame1);

                    ((TextureManager.ResourceTexture) frontQuad.texture).maxSize = maxSize;
                }
                // 0.95 of the background width, 0.7 of its height, centred 0.1 background heights
                // above the background's centre.
                width = backgroundImage.width * 0.95f;
                height = backgroundImage.height * 0.7f;
                normX = backgroundImage.normX;
                normY = backgroundImage.normY + backgroundImage.height * 0.1f;
                super.updateLayout();
            }
        }


        /**
         * Tapping it flips Overlay.state, which starts the slide, closes the keyboard and marks
         * the name field for redraw.
         */
        class RatesToggle extends Sprite {
            TextureManager.Texture texture;

            RatesToggle() {
                super(host.game, null);
                fillRatio[1] = 0.9f;
            }

            @Override
            public void onClick() {
                state = (state + 1) % 2;
                keyboardPanel.active = false;
                nameField.dirty = true;
            }

            @Override
            public void updateLayout() {
                if (texture == null) {
                    float scale0[] = {0};
                    texture = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.gameRates), host.game.fontSize, -1, scale0, host.game.fontSize);
                    scale = scale0[0];
                    frameQuad.texture = texture;
                }
                // Centred horizontally, 0.43 background heights below the background's centre.
                width = backgroundImage.width * 0.6f;
                height = backgroundImage.height * 0.12f;
                normX = backgroundImage.normX;
                normY = backgroundImage.normY - backgroundImage.height * 0.43f;
                super.updateLayout();
            }
        }

        final MenuScreen outerMenu() {
            return MenuScreen.this;
        }


        /**
         * Root of the overlay layout: every other overlay part is positioned from this sprite's
         * size and position.
         */
        private class BackgroundImage extends Sprite {
            BackgroundImage() {
                super(host.game, null);
                {
                    frontQuad.texture = null;
                    frontQuad.color = normalColor = new float[]{1, 1, 1, 1};
                    sideQuad = null;
                    frameQuad = null;
                }
            }

            @Override
            public void onClick() {
            }

            @Override
            public void updateLayout() {
                if (frontQuad.texture == null) {
                    frontQuad.texture = host.background;
                }
                // 0.5 wide when scaleX is above 1, otherwise full width.
                width = host.game.scaleX > 1 ? 0.5f : 1f;
                height = 0.5f;
                normX = 0.5f;
                // Follows Overlay.scale: normY = 0.75 + 0.425 * scale, so scale 1 gives 1.175 and
                // scale 0 gives 0.75.
                normY = 1 - height / 2 + height * 0.85f * Overlay.this.scale;
                super.updateLayout();
            }
        }
    }

    /**
     * Horizontal level strip with a title; tapping the title flips toggleState between 0 and 1,
     * and currentY eases toward it to move the strip and title together.
     */
    private class LevelsPanel {
        float currentY;
        float targetY;
        /**
         * Set by resetLevel so prepare runs a full update once.
         */
        boolean dirty = false;
        float speed = 0.1f;
        int toggleState = 0;
        LevelTitle title;
        private ScrollableLevels scrollable;

        LevelsPanel(SceneRenderer game) {
            title = new LevelTitle(game);
            // The title goes into the screen's buttons, so its clicks, highlight and updates come
            // from those loops.
            buttons.add(title);
            scrollable = new ScrollableLevels(game);
        }

        /**
         * Runs each frame from onFrame: a pending full update, the currentY easing, then the
         * strip's own prepare.
         */
        void prepare() {
            if (dirty) {
                update();
                dirty = false;
            }
            // Steps of 0.1 toward toggleState, then a snap once within 0.1; each change of
            // currentY triggers a full update.
            if (Math.abs(targetY - toggleState) < speed) targetY = toggleState;
            else
                targetY += toggleState > targetY ? speed : -speed;
            if (currentY != targetY) {
                currentY = targetY;
                update();
            }
            scrollable.prepare();
        }

        /**
         * The strip goes first because its update lays out the background, whose height the title
         * then reads.
         */
        void update() {
            scrollable.update();
            title.updateLayout();
        }

        final MenuScreen outerMenu() {
            return MenuScreen.this;
        }

        class LevelTitle extends Sprite {
            TextureManager.Texture label;

            LevelTitle(SceneRenderer game) {
                super(game, null);
            }

            @Override
            public void onClick() {
                toggleState = (toggleState + 1) % 2;
            }

            @Override
            public void update() {
                super.update();
            }

            @Override
            public void updateLayout() {
                if (label == null) {
                    float scale0[] = {0};
                    label = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.level), host.game.fontSize * 2, -1, scale0, host.game.fontSize * 2);
                    scale = scale0[0];
                    frameQuad.texture = label;
                }
                // When scaleX is above 1 the title centre is 0.07 + currentY * 0.17 (the
                // background height); otherwise it is 0.045 + currentY * 0.18.
                if (host.game.scaleX > 1) {
                    width = 0.2f;
                    height = 0.14f;
                    normX = 0.5f;
                    normY = height / 2 + currentY * scrollable.background.height;
                } else {
                    normX = 0.5f;
                    normY = 0.045f + currentY * 0.18f;
                    width = 0.4f;
                    height = 0.09f;
                }
                super.updateLayout();
            }
        }

        /**
         * Horizontal strip of level items keyed by index, kept from three before to three after
         * position and capped at maxIndex + 2; items above maxIndex show a shared lock image.
         */
        private class ScrollableLevels {
            float position = -1;
            float target = 0;
            float velocity = 0.f;
            float maxSpeed = 5f;
            float friction = 0.03f;
            SparseArray<LevelItem> items = new SparseArray<>();
            LevelBackground background;
            Long lastTime;
            float[] dragStart;
            TextureManager.Texture lockTexture;
            /**
             * Refreshed from the engine's unlocked level on each update; target is clamped to
             * 0..maxIndex.
             */
            int maxIndex = 0;

            ScrollableLevels(SceneRenderer game) {
                background = new LevelBackground(game);
                // Starts at the unlocked level with position equal to target, so nothing moves
                // until a drag or a target change.
                target = position = GameApp.getEngine().getUnlockedLevel();
                Logger.logTrace("TMP", "MyScrollable scrollNew=" + target);
            }

            void prepare() {
                // Runs while moving or off a whole level; the same signed-distance test as the
                // overlay list is used.
                if (position != target || velocity != 0 || Math.abs((position + 0.5f) % 1 - 0.5f) > 0.05f) {
                    // snap to the nearest level once the movement has almost stopped
                    if (Math.abs(velocity) < 0.01 && Math.abs((position + 0.5f) % 1 - 0.5f) < 0.05f) {
                        velocity = 0;
                        // Snaps to round(target), not to position, and clears velocity so friction
                        // stops pushing.
                        position = target = Math.round(target);
                    }
                    // position copies target only while it lies in 0..maxIndex, and update then
                    // applies friction and rebuilds the window.
                    if (target >= 0 && target <= maxIndex) {
                        position = target;
                        update();
                    }
                }
                background.update();
                for (int i = 0; i < items.size(); i++) items.valueAt(i).update();
            }

            /**
             * Clamps target into 0..maxIndex, then sets the engine's current level from the
             * rounded position, not the target: a position of 2.6 selects level 3.
             */
            void scrollBy(float delta) {
                levelsPanel.scrollable.target = Math.min(Math.max(0, levelsPanel.scrollable.target + delta), levelsPanel.scrollable.maxIndex);
                int cur = Math.round(position);
                if (GameApp.getEngine().currentLevel != cur) {
                    GameApp.getEngine().currentLevel = cur;
                }
            }

            /**
             * Order: background layout first, because items read its size; then maxIndex, a
             * friction step, the index window, pruning, creation and layout of every kept item.
             */
            void update() {
                Logger.logTrace("TMP", "MyScrollable init scrollNew=" + target);
                Logger.logTrace("TMP", "MyScrollable init scroll=" + position);
                Logger.logTrace("TMP", "MyScrollable init scrollSpeed=" + velocity);
                background.updateLayout();
                maxIndex = GameApp.getEngine().getUnlockedLevel();
                // Friction and the settle push apply only when no drag is in progress, with the
                // same formula as the overlay list but a friction of 0.03.
                if (scrollable.dragStart == null) {
                    if (Math.abs(velocity) < friction)
                        velocity = (Math.abs(position % 1) < 0.5f ? -Math.abs(position % 1) : (1 - Math.abs(position % 1))) * friction;
                    else
                        velocity += velocity > 0 ? -friction : friction;
                    scrollBy(velocity);
                }
                // Example: position 5.4 and maxIndex 6 give istart (int) 2.4 = 2 and iend min(8,
                // 8.4) truncated to 8, so items 2 to 8 exist and 7 and 8 show the lock.
                int istart = (int) Math.max(0, position - 3);
                int iend = (int) Math.min(maxIndex + 2, position + 3);
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.keyAt(i) < istart || items.keyAt(i) > iend) {
                        int key = items.keyAt(i);
                        // Only items up to maxIndex own their icon texture; those above share
                        // lockTexture, which is not released here because other items keep using
                        // it.
                        if (key <= maxIndex)
                            items.get(key).frameQuad.texture.release();
                        items.remove(key);
                    }
                }
                for (int i = istart; i <= iend; i++) {
                    if (items.get(i) == null)
                        items.put(i, new LevelItem(host.game, i));
                }
                for (int i = 0; i < items.size(); i++) {
                    items.valueAt(i).updateLayout();
                }
            }

            /**
             * One level icon over a separator image; tapping it sets the strip's target to this
             * index.
             */
            class LevelItem extends Sprite {
                TextureManager.Texture iconTexture;
                int index;

                LevelItem(SceneRenderer game, int index) {
                    super(game, null);
                    this.index = index;
                    frontQuad.texture = TextureManager.getTextureById(ResourceIds.levels_separator);
                    sideQuad = null;
                    frontQuad.color = normalColor = new float[]{1, 1, 1, 1};
                }

                @Override
                public void onClick() {
                    target = index;
                    Logger.log("TMP", "Click " + (index + 1));
                }


                @Override
                public void updateLayout() {
                    // The number label, index + 1, is built once for unlocked items; locked ones
                    // take the lock image, loaded on first need at 15% of the shorter screen side
                    // and shared by every locked item.
                    if (iconTexture == null) {
                        float scale0[] = {1};
                        if (index <= maxIndex)
                            iconTexture = GameApp.getEngine().textureManager.new FileTexture("" + (index + 1), host.game.fontSize, -1, scale0, host.game.fontSize);
                        else {
                            if (lockTexture == null)
                                lockTexture = TextureManager.getTextureByIdLimited(ResourceIds.zamok, (int) (Math.min(outerLevelsPanel().outerMenu().host.game.getScreenWidth(), host.game.getScreenHeight()) * 0.15f));
                            iconTexture = lockTexture;
                            word = GameApp.getAppContext().getString(MenuResIds.locked);
                        }
                        scale = scale0[0];
                        frameQuad.texture = iconTexture;
                    }
                    // fade out items far from the current position
                    normalColor[3] = frameQuad.color[3] = 1 - Math.abs(index - position) / 2.2f;
                    // Per-level counts read from settings under "bonusesCount_" plus index and
                    // "level_" plus index on every layout.
                    int lvlbonuses = SettingsPrefs.getInt("bonusesCount_" + index, GameApp.getAppContext());
                    int yourbns = SettingsPrefs.getInt("level_" + index, GameApp.getAppContext());
                    // Items at or above maxIndex stay white. Otherwise, with ratio r of collected
                    // to total, red is 1 - (r - 0.5) * 3 and green is (r - 0.5) * 3: r 0.5 gives
                    // red 1 and green 0, r 0.75 gives 0.25 and 0.75. A total of 0 leaves the
                    // colour unchanged.
                    if (index >= maxIndex) {
                        frameQuad.color[0] = frameQuad.color[1] = frameQuad.color[2] = 1;
                    } else if (lvlbonuses != 0) {
                        frameQuad.color[0] = 1 - (yourbns * 1f / lvlbonuses - 0.5f) * 3;
                        frameQuad.color[1] = (yourbns * 1f / lvlbonuses - 0.5f) * 3;
                        frameQuad.color[2] = 0;
                    }
                    float pos;
                    // The item at position is centred at x 0.5 and neighbours sit one width apart:
                    // width 0.1, index 5 and position 4 give 0.6.
                    if (host.game.scaleX > 1) {
                        width = ScrollableLevels.this.background.width / 5;
                        height = ScrollableLevels.this.background.height;
                        normX = (index - position) * width + 0.5f;
                        // Vertical centre follows currentY, with the same formula the background
                        // uses.
                        pos = -height / 2 + currentY * height;
                    } else {
                        width = 0.15f;
                        height = 0.09f;
                        normX = (index - position) * width + 0.5f;
                        pos = -0.045f + currentY * 0.18f;
                    }
                    normY = pos;
                    super.updateLayout();
                }
            }

            /**
             * Strip background drawn from a texture combined from frame2 and its mask, built once;
             * onMove starts a strip drag only when a touch begins inside it.
             */
            class LevelBackground extends Sprite {
                TextureManager.Texture texture;

                LevelBackground(SceneRenderer game) {
                    super(game, null);
                    frontQuad.color = new float[]{1, 1, 1, 1};
                    sideQuad = null;
                    frameQuad = null;
                }

                @Override
                public void onClick() {
                }

                @Override
                public void updateLayout() {
                    if (texture == null) {
                        texture = frontQuad.texture = TextureManager.getCombinedTexture(ResourceIds.frame2, ResourceIds.frame2_mask);
                    }
                    if (host.game.scaleX > 1) {
                        width = 0.5f;
                        height = 0.17f;
                        normX = 0.5f;
                        // When scaleX is above 1: currentY 0 gives -0.085 and currentY 1 gives
                        // 0.085.
                        normY = -height / 2 + currentY * height;
                    } else {
                        normX = 0.5f;
                        normY = -0.045f + currentY * 0.18f;
                        width = 0.8f;
                        height = 0.09f;
                    }
                    super.updateLayout();
                }
            }

            final LevelsPanel outerLevelsPanel() {
                return LevelsPanel.this;
            }
        }

    }

    /**
     * Clears the icon so that item builds a new one on its next layout, and sets dirty so prepare
     * runs that layout; the index must be present in items, since get returns null for an absent
     * key.
     */
    void resetLevel(int levelIndex) {
        if (levelsPanel != null) {
            levelsPanel.scrollable.items.get(levelIndex).iconTexture = null;
            levelsPanel.dirty = true;
        }
    }

    /**
     * Only stores the reference: onFrame creates the overlay on its next run, and an existing
     * overlay rebuilds its list when it sees the new reference.
     */
    void setLevels(List<NetworkSettings.SocketClient.GameRate> levels) {
        this.levels = levels;
    }

    /**
     * Any exception thrown during the frame is reported to the crash reporter rather than thrown.
     */
    @Override
    public void onFrame() {
        try {
            if (extraButtons != null)
                for (NumberDisplay display : extraButtons) display.update();
            if (levelsPanel != null) levelsPanel.prepare();
            // The overlay updates only while the player's row, the last entry, has a rate equal to
            // the engine's level total; an empty list makes get throw, and the catch below reports
            // it.
            if (levels != null && levels.get(levels.size() - 1).rate == GameApp.getEngine().getLevelTotal() && overlay != null)
                overlay.update();
            for (Sprite btn : buttons) btn.update();
            // Created after the update check, so a new overlay first updates on the following
            // frame.
            if (levels != null && overlay == null)
                overlay = new Overlay();
        } catch (Throwable e) {
            GameApp.getEngine().getCrashReporter().reportException(e);
        }
    }

    /**
     * Highlights each button under the point and clears the others; the overlay's rates toggle is
     * handled the same way.
     */
    @Override
    public void onSelect(float x, float y) {
        for (Sprite btn : buttons) {
            btn.setHighlighted(btn.contains(x, y));
        }
        if (overlay != null)
            overlay.ratesToggle.setHighlighted(overlay.ratesToggle.contains(x, y));
    }

    /**
     * Closes the keyboard and marks the name field so it redraws without the cursor bar.
     */
    @Override
    public void onLeave() {
        if (overlay != null) {
            overlay.keyboardPanel.active = false;
            overlay.nameField.dirty = true;
        }
    }

    @Override
    public void onLayout() {
        // Recomputed before any layout, so LevelIndicator lays out with the current total.
        GameApp.getEngine().computeLevelTotal();
        try {
            for (Sprite btn : buttons) btn.updateLayout();
            if (extraButtons != null)
                for (NumberDisplay display : extraButtons) display.updateLayout();
            if (levelsPanel != null)
                levelsPanel.update();
            if (overlay != null) overlay.draw();
        } catch (Throwable e) {
            GameApp.getEngine().getCrashReporter().reportException(e);
        }
    }

    /**
     * A tap goes to buttons and the rates toggle, then ends any drag, then to level items, the
     * name field and, only while the keyboard is active, to its keys.
     */
    @Override
    public void onClick(float x, float y) {
        for (Sprite btn : buttons) {
            if (btn.contains(x, y)) btn.onClick();
        }
        if (overlay != null && overlay.ratesToggle.contains(x, y))
            overlay.ratesToggle.onClick();
        // Ends any drag in progress, so a tap also hands the scroll areas over to friction.
        onDeselectAll();
        // Items are visited from the end, and each one the point lies in gets the click.
        if (levelsPanel != null)
            for (int i = levelsPanel.scrollable.items.size() - 1; i >= 0; i--) {
                LevelsPanel.ScrollableLevels.LevelItem item = levelsPanel.scrollable.items.valueAt(i);
                if (item.contains(x, y)) item.onClick();
            }


        if (overlay != null) {
            if (overlay.nameField.contains(x, y)) overlay.nameField.onClick();
            // The active flag is read here right after nameField.onClick, which sets it through a
            // posted Runnable.
            if (overlay.keyboardPanel.active) {
                for (ArrayList<Sprite> row : overlay.keyboardPanel.rows) {
                    for (Sprite btn : row) {
                        if (btn.contains(x, y)) btn.onClick();
                    }
                }
            }
        }
    }


    @Override
    public void onMove(float x, float y, long time) {
        if (levelsPanel != null) {
            if (levelsPanel.scrollable.dragStart == null) {
                // A strip drag starts only when the first move lands inside the strip background;
                // later moves continue it even outside.
                if (levelsPanel.scrollable.background.contains(x, y)) {
                    levelsPanel.scrollable.dragStart = new float[]{x, y};
                    levelsPanel.scrollable.lastTime = time;
                }
            } else {
                // Each unit of horizontal screen movement scrolls 8 levels, against the finger: a
                // move of +0.05 lowers target by 0.4.
                levelsPanel.scrollable.scrollBy(-(x - levelsPanel.scrollable.dragStart[0]) * 8);
                // At least 1 ms, so two events with the same time do not divide by zero or by a
                // negative.
                long timeDiff = Math.max(1, time - levelsPanel.scrollable.lastTime);
                // Speed from the horizontal step per millisecond, times 90, clamped to maxSpeed: a
                // step of -0.02 over 16 ms gives 0.1125.
                float targetSpeed = -(x - levelsPanel.scrollable.dragStart[0]) * 3 * 30 / timeDiff;
                targetSpeed = Math.max(-levelsPanel.scrollable.maxSpeed, targetSpeed);
                targetSpeed = Math.min(levelsPanel.scrollable.maxSpeed, targetSpeed);
                // Speeding up closes 80% of the gap, slowing down only 10%: from 0 toward 0.1125
                // the velocity becomes 0.09.
                if (Math.abs(targetSpeed) > Math.abs(levelsPanel.scrollable.velocity))
                    levelsPanel.scrollable.velocity += (targetSpeed - levelsPanel.scrollable.velocity) * 0.8f;
                else
                    levelsPanel.scrollable.velocity += (targetSpeed - levelsPanel.scrollable.velocity) * 0.1f;
                // The drag point moves to the latest x, so each event measures only its own step.
                levelsPanel.scrollable.dragStart[0] = x;
                levelsPanel.scrollable.lastTime = time;
            }
        }
        if (overlay != null) {
            if (overlay.levelList.dragStart == null) {
                // A list drag starts only when the touch begins inside the logo frame.
                if (overlay.logoImage.contains(x, y)) {
                    overlay.levelList.dragStart = new float[]{x, y};
                    overlay.levelList.lastTime = time;
                }
            } else {
                // Vertical movement converts to rows via itemSize: a move of 0.1 with rows 0.05
                // high scrolls 2 rows against the finger.
                overlay.levelList.scrollBy(-(y - overlay.levelList.dragStart[1]) / overlay.levelList.itemSize);
                long timeDiff = Math.max(1, time - overlay.levelList.lastTime);
                // Same speed rule as the strip, in rows per millisecond times 30, clamped to the
                // list's maxSpeed.
                float targetSpeed = -(y - overlay.levelList.dragStart[1]) / overlay.levelList.itemSize * 30 / timeDiff;
                targetSpeed = Math.max(-overlay.levelList.maxSpeed, targetSpeed);
                targetSpeed = Math.min(overlay.levelList.maxSpeed, targetSpeed);
                if (Math.abs(targetSpeed) > Math.abs(overlay.levelList.velocity))
                    overlay.levelList.velocity += (targetSpeed - overlay.levelList.velocity) * 0.8f;
                else
                    overlay.levelList.velocity += (targetSpeed - overlay.levelList.velocity) * 0.1f;
                overlay.levelList.dragStart[1] = y;
                overlay.levelList.lastTime = time;
            }
            // Moving over the name field places the cursor; dragTo does nothing while a list drag
            // is active.
            if(overlay.nameField.contains(x, y)) overlay.nameField.dragTo(x);
        }
    }

    /**
     * Builds the start, settings and level-total buttons into buttons, takes the extra displays
     * from the engine and creates the level strip.
     */
    public MenuScreen(ScreenController host) {
        this.host = host;
        createStartButton();
        createSettingsButton();
        LevelIndicator levelIndicator = new LevelIndicator();
        buttons.add(levelIndicator);
        extraButtons = GameApp.getEngine().getSecondaryNumberDisplays();
        createLevelsPanel();
    }


    /**
     * Recomputes the level total; if no list is set or the player's row no longer matches the
     * total, all selection is cleared through the screen controller.
     */
    @Override
    public void onEnter() {
        GameApp.getEngine().computeLevelTotal();
        if (levels == null || levels.get(levels.size() - 1).rate != GameApp.getEngine().getLevelTotal())
            GameApp.getEngine().getGameView().renderer.screenController.deselectAll();
        // Moves the strip target one level forward, clamped to maxIndex, and syncs the engine's
        // current level from the rounded position.
        if (levelsPanel != null) levelsPanel.scrollable.scrollBy(1);
        GameApp.getEngine().setLevel(GameApp.getEngine().getUnlockedLevel());
    }

    /**
     * Back goes to the exit fragment.
     */
    @Override
    public void onBackPressed() {
        host.setNextFragment(host.exitFragment);
    }

    @Override
    void reportShown() {
        Logger.logTrace("TMP", "nextFragment= Menu");
        GameApp.getEngine().getCrashReporter().reportMessage("Menu");
    }

    /**
     * Button that switches to the editor fragment.
     */
    public class PaintButton extends Sprite {
        private SceneRenderer game;

        private PaintButton(SceneRenderer game) {
            super(game, null);
            this.game = game;
            word = GameApp.getAppContext().getString(MenuResIds.paint);
        }

        @Override
        public void onClick() {
            Logger.log("TMP", "PaintButton click");
            host.setNextFragment(host.editorFragment);
        }

        @Override
        public void updateLayout() {
            // Loaded once, limited to 20% of the shorter screen side; the cast requires a
            // ResourceTexture.
            if (frameQuad.texture == null) {
                int maxSize = (int) (Math.min(host.game.getScreenWidth(), host.game.getScreenHeight()) * 0.2f);
                Logger.log("TMP", "PaintButton maxSize=" + maxSize);
                frameQuad.texture = TextureManager.getTextureById(ResourceIds.paint_button);
                ((TextureManager.ResourceTexture) frameQuad.texture).maxSize = maxSize;
            }
            // Fixed placement in screen fractions: near the bottom-left, right of the settings
            // button.
            if (game.scaleX > 1) {
                normX = 0.17999999f;
                normY = 0.1f;
                width = 0.12f;
                height = 0.2f;
            } else {
                normX = 0.22500001f;
                normY = 0.045f;
                width = 0.15f;
                height = 0.09f;
            }
            super.updateLayout();
        }

    }

    public void createLevelsPanel() {
        levelsPanel = new LevelsPanel(host.game);
    }

    /**
     * Adds the paint button to buttons so it joins the shared update, layout and click loops.
     */
    void createPaintButton() {
        paintButton = new PaintButton(host.game);
        buttons.add(paintButton);
    }

    public void createSettingsButton() {
        SettingsButton settingsButton = new SettingsButton(host.game);
        buttons.add(settingsButton);
    }

    /**
     * Button that switches to the settings fragment; its image is loaded once at 20% of the
     * shorter screen side.
     */
    private class SettingsButton extends Sprite {
        private SceneRenderer game;

        private SettingsButton(SceneRenderer game) {
            super(game, null);
            this.game = game;
            word = GameApp.getAppContext().getString(MenuResIds.settings);
        }

        @Override
        public void onClick() {
            Logger.log("TMP", "SettingsButton click");
            host.setNextFragment(host.settingsFragment);
        }

        @Override
        public void updateLayout() {
            if (frameQuad.texture == null) {
                int maxSize = (int) (Math.min(host.game.getScreenWidth(), host.game.getScreenHeight()) * 0.2f);
                Logger.log("TMP", "settingsMessage maxSize=" + maxSize);
                frameQuad.texture = TextureManager.getTextureById(ResourceIds.settings);
                ((TextureManager.ResourceTexture) frameQuad.texture).maxSize = maxSize;
            }
            if (game.scaleX > 1) {
                normX = 0.06f;
                normY = 0.1f;
                width = 0.12f;
                height = 0.2f;
            } else {
                normX = 0.075f;
                normY = 0.045f;
                width = 0.15f;
                height = 0.09f;
            }
            super.updateLayout();
        }
    }

    public void createStartButton() {
        StartButton startButton = new StartButton(host.game);
        buttons.add(startButton);
    }

    /**
     * Pulsing start button: a tap stops any strip glide, switches to the play fragment and
     * restarts the level.
     */
    private class StartButton extends Sprite {

        TextureManager.Texture label;
        /**
         * Periods in milliseconds per radian; a full pulse takes 2π × 500 ≈ 3142 ms.
         */
        float periodHigh = 500;
        float periodLow = 500;
        private SceneRenderer game;

        private StartButton(SceneRenderer game) {
            super(game, null);
            this.game = game;
            frontQuad.texture = host.game.button0Fon;
            sideQuad.texture = host.game.button0Decor;
        }

        @Override
        public void onClick() {
            if (levelsPanel != null) levelsPanel.scrollable.velocity = 0;
            host.setNextFragment(host.playFragment);
            GameApp.getEngine().restartLevel();
            Logger.log("TMP", "StartButton click");
        }

        /**
         * Lays out every frame, because the pulsing size changes with the clock.
         */
        @Override
        public void update() {
            updateLayout();
            super.update();
        }

        @Override
        public void updateLayout() {
            if (label == null) {
                float scale0[] = {0};
                label = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.startButton), host.game.fontSize * 2, -1, scale0, host.game.fontSize * 2);
                scale = scale0[0];
                frameQuad.texture = label;
            }
            float wpulsationRatio = 1.f;
            float hpulsationRatio = 1.f;
            normX = 0.5f;
            normY = 0.4f;
            // the button pulsates over time
            if (game.scaleX > 1) {
                // Taking the time modulo one full period keeps the sine argument within 0..2π, so
                // precision does not degrade as the clock grows; width swings between 0.18 and
                // 0.22.
                width = (float) (0.2f + 0.02 * wpulsationRatio * Math.sin((System.currentTimeMillis() % (periodHigh * 2 * Math.PI)) / periodHigh));
                height = (float) (0.2f + 0.02 * hpulsationRatio * Math.sin((System.currentTimeMillis() % (periodLow * 2 * Math.PI)) / periodLow));
            } else {
                // Otherwise width swings between 0.47 and 0.53 and height between 0.09 and 0.11.
                width = (float) (0.5f + 0.03 * wpulsationRatio * Math.sin((System.currentTimeMillis() % (periodHigh * 2 * Math.PI)) / periodHigh));
                height = (float) (0.1f + 0.01 * hpulsationRatio * Math.sin((System.currentTimeMillis() % (periodLow * 2 * Math.PI)) / periodLow));
            }
            super.updateLayout();
        }
    }


    /**
     * Shows the engine's level total as text, over a front quad with alpha 0.5.
     */
    private class LevelIndicator extends Sprite {
        String text;
        private TextureManager.Texture texture;
        private String lastText;

        private LevelIndicator() {
            super(host.game, null);
            frontQuad.color = normalColor = new float[]{1, 1, 1, 0.5f};
        }

        @Override
        public void onClick() {
            Logger.log("TMP", "StartButton click");
        }

        @Override
        public void update() {
            // Rebuilds only after a first layout has set lastText and when the total's text has
            // changed since.
            if (lastText != null && !lastText.equals(GameApp.getEngine().getLevelTotal() + "")) updateLayout();
            super.update();
        }

        @Override
        public void updateLayout() {
            text = GameApp.getEngine().getLevelTotal() + "";
            // The text texture is released and rebuilt only when the number changes.
            if (!text.equals(lastText)) {
                if (texture != null) texture.release();
                float[] scale0 = {0};
                texture = GameApp.getEngine().textureManager.new FileTexture(text, host.game.fontSize * 2, -1, scale0, host.game.fontSize * 2);
                scale = scale0[0];
                frameQuad.texture = texture;
                lastText = text;
            }
            if (host.game.scaleX > 1) {
                normX = 0.88f;
                normY = 0.1f;
                width = 0.24f;
                height = 0.2f;
            } else {
                normX = 0.85f;
                normY = 0.045f;
                width = 0.3f;
                height = 0.09f;
            }
            super.updateLayout();
        }

    }

}
