/*
 * Draws the game from the side. Each frame it draws a track strip, then one tinted scenery quad
 * for every line held in linesByGroup, then, only when the level state is a PixelGame, the runner
 * at the ticker's position and each obstacle. Every x position is taken relative to eyeY and
 * scaled by unit, and onSceneUpdate moves the engine's eye to the same eyeY. Face culling is
 * switched off in onBeginFrame and back on in onEndFrame around this drawing. Player.hits compares
 * the runner's mask with the obstacle mask at the ticker's position.
 */
package dorverex.pixel1;

import android.opengl.GLES20;

import app.ui.GameApp;
import app.ui.RenderNode;
import app.ui.SceneRenderer;
import app.ui.SceneRenderer2;
import app.ui.TextureManager;

import java.util.ArrayList;

/**
 * Вид сбоку: дорожка, пейзаж по линиям, игрок и препятствия.
 */
class GameScene extends SceneRenderer2 {
    // ширина клетки маски к её высоте: спрайты квадратные
    static float aspect = 1;
    // размер спрайта в единицах дорожки и масштаб дорожки на экране
    static final float size = 0.1f;
    static final float unit = 0.5f;
    Player player;
    SpriteMask obstacleMask;
    RenderNode track;
    RenderNode obstacle;

    GameScene(SceneRenderer engine) {
        super(engine);
        player = new Player();
        obstacleMask = SpriteMask.create(R.drawable.obstacle, false);
        obstacle = new RenderNode(engine.plane, 0, obstacleMask.texture, new float[16]);
        track = new RenderNode(engine.plane, 0, TextureManager.getTextureById(R.drawable.track), new float[16]);
    }

    class Player {
        SpriteMask mask = SpriteMask.create(R.drawable.player, true);
        RenderNode node = new RenderNode(engine.plane, 0, mask.texture, new float[16]);

        boolean hits(PixelGame.Obstacle obstacle) {
            PixelGame.GameTicker ticker = (PixelGame.GameTicker) GameApp.getEngine().getLevelState().renderer;
            // The ticker's Y is used as the track position and its Z as the height, the same pair
            // drawLayers passes to draw. The obstacle is tested at height 0.
            return mask.overlaps(obstacleMask, ticker.position.getY(), ticker.position.getZ(), size, obstacle.position, 0);
        }
    }

    @Override
    public void createLine(int line) {
        Scenery scenery = Scenery.all.get(Math.floorMod(line / 10, Scenery.all.size()));
        RenderNode node = new RenderNode(engine.plane, 0, TextureManager.getTextureById(R.drawable.scenery), new float[16]);
        // The tint depends on the scenery's ordinal. Ordinal 0 gives (1, 1, 0.5, 1) and ordinal 2
        // gives (1, 0.7, 0.7, 1).
        node.color = new float[]{1, 1 - 0.15f * scenery.ordinal(), 0.5f + 0.1f * scenery.ordinal(), 1};
        ArrayList<RenderNode> nodes = new ArrayList<>();
        nodes.add(node);
        linesByGroup.put(line, nodes);
    }

    @Override
    public void removeLine(int line) {
        // A line with no stored nodes yields an empty list, so nothing is released for it.
        for (RenderNode node : linesByGroup.get(line, new ArrayList<RenderNode>())) {
            node.texture.release();
        }
    }

    @Override
    public void drawLayers(ArrayList<Object[]> responsetimes) {
        track.setTransform(0, -0.6f, 0, 2, 0.1f, 1, 0, 0, 0);
        engine.uiProgram.accepts(track);
        for (int i = 0; i < linesByGroup.size(); i++) {
            // Only the first node of each line is drawn.
            RenderNode node = linesByGroup.valueAt(i).get(0);
            node.setTransform((linesByGroup.keyAt(i) - eyeY) * unit - 0.5f, 0.2f, 0, unit, unit, 1, 0, 0, 0);
            engine.uiProgram.accepts(node);
        }
        // The track and scenery are still drawn when the state is not a PixelGame; only the runner
        // and obstacles need one.
        if (!(state instanceof PixelGame)) {
            return;
        }
        PixelGame game = (PixelGame) state;
        PixelGame.GameTicker ticker = (PixelGame.GameTicker) game.renderer;
        draw(player.node, ticker.position.getY(), ticker.position.getZ());
        for (PixelGame.Obstacle ob : game.obstacles) {
            draw(obstacle, ob.position, 0);
        }
    }

    void draw(RenderNode node, float position, float height) {
        // A sprite at eyeY and height 0 lands at x −0.5, y −0.4, with width and height 0.1 × 0.5 =
        // 0.05 when aspect is 1.
        node.setTransform((position - eyeY) * unit - 0.5f, height * unit - 0.4f, 0, size * unit * aspect, size * unit, 1, 0, 0, 0);
        engine.uiProgram.accepts(node);
    }

    @Override
    public void onEndFrame() {
        // Culling, turned off in onBeginFrame, is turned back on once this scene's flat quads are
        // drawn.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void onLevelStart() {
        // a new run: SceneRenderer2 has cleared the lines, which are built again around the runner
    }

    @Override
    public void onBeginFrame() {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void onSceneUpdate() {
        // The camera follows the same eyeY that draw and drawLayers subtract from positions.
        engine.eye.setY(eyeY);
    }
}
