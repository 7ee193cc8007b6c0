/*
 * Drives each frame around a sliding window of integer Y lines near the camera. When the level
 * state object changes, all line data is cleared and the window resets. The camera then follows
 * the level renderer. Lines that left the window are removed, and lines that entered it are
 * created, both in the subclass and in every layer. The layers are then updated and drawn, and the
 * window is recorded for the next frame. When responsetimes is not null, a labelled timestamp is
 * appended after each stage.
 */
package app.ui;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

public abstract class SceneRenderer2 implements ResultCallback {
	public float eyeX;
	public float eyeY;
	public Random random = new Random();
	public HudLayer overlay;
	public int frameId;
	protected SceneRenderer engine;
	public TransparentLayer overlayLayer;
	/**
	 * An empty window (0 to −1) makes the first frame create every needed line and remove none.
	 */
	public int firstVisible = 0, lastVisible = -1;
	/**
	 * На сколько линий ниже камеры объекты остаются активными.
	 */
	public float visibleRadius = 6f;
	public LevelState state;
	public SparseArray<ArrayList<RenderNode>> linesByGroup = new SparseArray<>();
	/**
	 * Слои, обрабатываемые каждым кадром.
	 */
	public ArrayList<ModelBatch> layers = new ArrayList<>();

	public SceneRenderer2(SceneRenderer engine) {
		super();
		this.engine = engine;
	}

	public abstract void createLine(int frame);

	public abstract void removeLine(int frame);

	@Override
	public void onResult(ArrayList<Object[]> responsetimes, int seqId, long start) {
		this.frameId = seqId;
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		onBeginFrame();

		// The comparison is by identity, so a new LevelState object, even one for the same level
		// number, clears all per-line data and the window.
		if (state != GameApp.getEngine().getLevelState()) {
			state = GameApp.getEngine().getLevelState();
			linesByGroup.clear();
			if (overlayLayer != null) {
				overlayLayer.clear();
			}
			Iterator<ModelBatch> iterator = layers.iterator();
			while (iterator.hasNext()) {
				iterator.next().clear();
			}
			firstVisible = 0;
			lastVisible = -1;
			onLevelStart();
		}
		// Before any level exists, state is null and the eye keeps its last coordinates.
		if (state != null) {
			updateCamera();
		}
		setupViewport();
		onSceneUpdate();
		engine.updateCamera();
		if (responsetimes != null) {
			responsetimes.add(new Object[]{"setEye", System.currentTimeMillis()});
		}

		if (overlay != null) {
			overlay.show();
		}

		if (responsetimes != null) {
			responsetimes.add(new Object[]{" viewCorners.update()", System.currentTimeMillis()});
		}
		int firstNeededLine = (int) (engine.eye.getY() - visibleRadius);
		int lastNeededLine = (int) (engine.eye.getY() + engine.getZoom());
		try {
			// Walks the previous window. An exception is reported and ends this removal pass.
			for (int g = firstVisible; g <= lastVisible; ++g) {
				if (g < firstNeededLine || g > lastNeededLine) {
					removeLine(g);
					linesByGroup.remove(g);
					for (ModelBatch handle : layers) {
						handle.removeLine(g);

					}
				}
			}
		} catch (Exception e) {
			GameApp.getEngine().getCrashReporter().reportException(e);
		}

		if (responsetimes != null) {
			responsetimes.add(new Object[]{"Prepare", System.currentTimeMillis()});
		}
		// Only lines outside the previous window are created, so a line is built once while it
		// stays visible. Failures are logged per layer, so the other layers still get the line.
		for (int g = firstNeededLine; g <= lastNeededLine; ++g) {
			if (g < firstVisible || g > lastVisible) {
				for (ModelBatch handle : layers) {
					try {
						handle.createLine(g);
					} catch (Throwable e) {
						GameApp.getEngine().getCrashReporter().logException(e, "createLine in " + handle.toString());
					}
				}
				createLine(g);
			}
		}
		if (responsetimes != null) {
			responsetimes.add(new Object[]{"CreateLine", System.currentTimeMillis()});
		}
		for (ModelBatch handle : layers) {
			try {
				handle.update();
			} catch (Throwable e) {
				GameApp.getEngine().getCrashReporter().logException(e, "update in " + handle.toString());
			}
		}
		if (responsetimes != null) {
			responsetimes.add(new Object[]{"Update", System.currentTimeMillis()});
		}
		drawLayers(responsetimes);
		if (responsetimes != null) {
			responsetimes.add(new Object[]{"drawSameModels(times) ends", System.currentTimeMillis()});
		}
		// The window is saved after drawing, so the next frame compares against this one.
		firstVisible = firstNeededLine;
		lastVisible = lastNeededLine;
		onEndFrame();
		if (responsetimes != null) {
			responsetimes.add(new Object[]{"draw() ends", System.currentTimeMillis()});
		}
	}

	public abstract void drawLayers(ArrayList<Object[]> responsetimes);

	/**
	 * Вызывается после того, как нарисованы все объекты сцены.
	 */
	public abstract void onEndFrame();

	/**
	 * Вызывается при смене уровня.
	 */
	public abstract void onLevelStart();

	/**
	 * Вызывается в начале onResult.
	 */
	public abstract void onBeginFrame();

	/**
	 * Вызывается после обновления камеры, но до расчета видимой области.
	 */
	public abstract void onSceneUpdate();

	public void updateCamera() {
		eyeX = state.renderer.posX;
		eyeY = state.renderer.posY;
	}

	public void setupViewport() {
		// Normalizing keeps only the direction. With the eye at (0,0) it is about (−0.905, 0.302,
		// 0.302), and offsets in the thousands make small eye moves change it little.
		engine.matrices.position.set(eyeX - 3000, eyeY + 1000, 1000);
		engine.matrices.position.normalize();
	}

	public abstract class ModelBatch {
		/**
		 * opaque holds a list of nodes per line number, while transparent holds a single node per
		 * line.
		 */
		public SparseArray<ArrayList<RenderNode>> opaque;
		public SparseArray<RenderNode> transparent;

		public abstract GlDrawable getProgram();

		public abstract void createLine(int g);

		/**
		 * Lines are removed from both maps by number, so createLine in a subclass must store its
		 * entries under the same key.
		 */
		public void removeLine(int g) {
			transparent.remove(g);
			opaque.remove(g);
		}

		public void update() {

		}

		public void clear() {
			transparent.clear();
			opaque.clear();
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder("SameModelsByOne.");
			if (getProgram() != null) {
				result.append("\nprogram=");
				result.append(getProgram().name);
			}
			if (transparent.size() > 0) {
				result.append("\nnoTransparent=");
				result.append(transparent.valueAt(0).toString());
			}
			return result.toString();
		}
	}

	public class DistanceComparator implements Comparator<float[]> {
		public int centerY = 0;

		@Override
		public int compare(float[] littleobject, float[] bigobject) {
			// Orders points by how far their Y value (index 1) lies from centerY, nearest first.
			// With centerY 5, Y 7 (distance 2) sorts before Y 1 (distance 4).
			float dlo = Math.abs(centerY - littleobject[1]);
			float dbo = Math.abs(centerY - bigobject[1]);
			if (dlo == dbo)
				return 0;
			else {
				return dlo > dbo ? 1 : -1;
			}
		}
	}

	public class HudLayer {
		public void show() {
			throw null;
		}
	}

	public class TransparentLayer extends ModelBatch {

		@Override
		public GlDrawable getProgram() {
			return null;
		}

		@Override
		public void createLine(int g) {

		}

		@Override
		public void clear() {
			throw null;
		}
	}
}
