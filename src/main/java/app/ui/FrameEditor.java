/*
 * A pixel-art frame editor screen, built as a fragment whose inner Sprite subclasses are the
 * on-screen controls; each control adds itself to `controls` when constructed. onEnter shows only
 * Close, Open, Save and one size-picker button per entry of `sizes`. loadFrames then adds the
 * frame thumbnails and the editing controls, reached from a size pick or from opening a saved
 * folder. onLayout and onFrame fan out to every control's updateLayout and update, and touch input
 * is routed to `canvas` for painting or to any control under the point for clicks. Everything
 * reads the shared `frames`, `selectedIndex`, `frameSize` and `brushColor`.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES32;
import android.os.Environment;
import android.text.InputType;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameEditor extends GameFragment {

/**
 * Deletes the selected frame after a confirmation dialog, and is hidden and unclickable while
 * fewer than two frames exist, so at least one frame always remains.
 */
class DeleteButton extends Sprite {

	DeleteButton() {
		super(host.game, null);
		controls.add(this);
	}

	@Override
	public void onClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GameApp.getEngine());
		builder.setTitle("Delete frame?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface p1, int p2) {

				// Thumbnails are bound to positions, not frames, so after a removal the last
				// position no longer exists and its button is dropped; the others rebind through
				// updateLayout reading frames.get(frameIndex).
				for (int i=0;i < controls.size();i++) {
					Sprite sprite = controls.get(i);
					if (sprite instanceof FrameButton) {
						if (((FrameButton)sprite).frameIndex == frames.size() - 1) {
							controls.remove(i);
							break;
						}
					}
				}

				// Example: with 3 frames and selectedIndex 2, frame 2 is removed, the size becomes
				// 2 and selectedIndex is clamped to 1.
				frames.remove(selectedIndex);
				if (selectedIndex >= frames.size()) selectedIndex--;
				onLayout();
			}
			
		
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1, int p2) {
				}


			});

		GameApp.getEngine().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					builder.show();
				}

			});
	}

	@Override
	public boolean contains(float x, float y) {
		if (frames.size() < 2) return false;
		return super.contains(x, y);
	}


	@Override
	public void update() {
		if (frames.size() < 2) return;

		super.update();
	}

	@Override
	public void updateLayout() {
		if (frameQuad.texture == null) {
			float[] scale = new float[]{0};
			frameQuad.texture = TextureManager.getFileTexture("Del", host.game.fontSize, -1, scale, host.game.fontSize);
			this.scale = scale[0];
		}
		// Tool, Undo and Delete share one column and differ only in the height multiplier (1, 3,
		// 5); in landscape with height 0.2 that puts their centres at 0.9, 0.7 and 0.5.
		if (host.game.scaleX > 1) {
			width=0.2f;
			height=0.2f;
			normX=0.5f - width / 2;
			normY=1 - 5 * height / 2;
		} else {
			width = 1f / (frames.size() + 1);
			height = 0.1f;
			normX=1 - width / 2;
			normY=0.5f - 5 * height / 2;
		}
		super.updateLayout();
	}



}
/**
 * Reverts the most recent pixel change of the selected frame; it is drawn only while that frame
 * has undo history, and undo() returns on an empty stack, so clicking the hidden button does
 * nothing.
 */
class UndoButton extends Sprite {

	UndoButton() {
		super(host.game, null);
		controls.add(this);
	}

	@Override
	public void onClick() {

		(frames.get(selectedIndex)).undo();

	}

	@Override
	public void update() {
		if (frames.get(selectedIndex).undoStack.isEmpty()) return;
		super.update();
	}

	@Override
	public void updateLayout() {
		if (frameQuad.texture == null) {
			float[] scale = new float[]{0};
			frameQuad.texture = TextureManager.getFileTexture("Undo", host.game.fontSize, -1, scale, host.game.fontSize);
			this.scale = scale[0];
		}
		if (host.game.scaleX > 1) {
			width=0.2f;
			height=0.2f;
			normX=0.5f - width / 2;
			normY=1 - 3 * height / 2;
		} else {
			width = 1f / (frames.size() + 1);
			height = 0.1f;
			normX=1 - width / 2;
			normY=0.5f - 3 * height / 2;
		}
		super.updateLayout();
	}


}
/**
 * Toggles the brush between ink (`eraseColor`) and 0; both label textures are built once here and
 * swapped in update rather than rebuilt.
 */
class ToolButton extends Sprite {
	TextureManager.Texture drawSprite;
	TextureManager.Texture eraseSprite;
	float drawWeights[] = new float[]{1};
	float eraseWeights[] = new float[]{1};

	ToolButton() {
		super(host.game, null);
		drawSprite = TextureManager.getFileTexture("Draw", scene.fontSize, -1, drawWeights, scene.fontSize);
		eraseSprite = TextureManager.getFileTexture("Erase", scene.fontSize, -1, eraseWeights, scene.fontSize);
		controls.add(this);
	}

	@Override
	public void onClick() {
		// Any brush value other than ink switches to ink, so the toggle always settles on one of
		// the two values.
		brushColor = brushColor==eraseColor ? 0: eraseColor;
	}

	@Override
	public void update() {
		if (frames.isEmpty()) return;
		// The label is "Draw" while the brush holds the ink colour and "Erase" while it holds 0,
		// with the matching scale from the weights filled in by getFileTexture.
		frameQuad.texture = brushColor==eraseColor ? drawSprite : eraseSprite;
		scale =  brushColor==eraseColor ? drawWeights[0] : eraseWeights[0];
		super.update();
	}

	@Override
	public void updateLayout() {
		if (frameQuad.texture == null) { 
			frameQuad.texture = brushColor==eraseColor ? drawSprite : eraseSprite;
			scale =  brushColor==eraseColor ? drawWeights[0] : eraseWeights[0];
		}
		if (host.game.scaleX > 1) {
			width=0.2f;
			height=0.2f;
			normX=0.5f - width / 2;
			normY=1 - height / 2;
		} else {
			width = 1f / (frames.size() + 1);
			height = 0.1f;
			normX=1 - width / 2;
			normY=0.5f - height / 2;
		}
		super.updateLayout();
	}


}
/**
 * Adds a frame, either a copy of an existing one or a blank one, or starts an image picker; the
 * new frame becomes the selection.
 */
class AddButton extends Sprite {

	AddButton() {
		super(host.game, null);
		controls.add(this);
	}

	@Override
	public void onClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GameApp.getEngine());
		builder.setTitle("Select frame");

		final int selection[] = {-1};

		// Choices are the existing frames, then "Open File", then "Empty"; with 2 frames the array
		// has 4 entries, where 2 opens a file and 3 adds a blank frame.
		final String items[] = new String[frames.size() + 2];
		for (int i=0;i < frames.size();i++) {
			items[i] = "Frame " + (i + 1);
		}
		items[items.length - 2] = "Open File";
		items[items.length - 1] = "Empty";

		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1, int p2) {
					selection[0] = p2;
				}


			});
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1, int p2) {
					// selection stays -1 if the user presses ok without choosing, and then nothing
					// happens.
					if (selection[0] >= 0) {
						if (selection[0] == items.length - 1) {
							frames.add(new Frame(frameSize));
							new FrameButton(frames.size() - 1);
						} else {
							// The picker is started with request code 111 and the handler returns
							// early, so neither frames nor the selection change here.
							if (selection[0] == items.length - 2) {
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								GameApp.getEngine().startActivityForResult(Intent.createChooser(intent, "Select Folder"), 111);
								return;
							}
							// The copy is mutable and independent, so painting it leaves the
							// source frame unchanged; the Bitmap constructor also builds its
							// texture at once.
							frames.add(new Frame(frames.get(selection[0]).bitmap.copy(frames.get(selection[0]).bitmap.getConfig(), true)));
							new FrameButton(frames.size() - 1);
						}

						selectedIndex = frames.size() - 1;
						onLayout();
					}
				}

			});
		GameApp.getEngine().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					builder.show();
				}

			});
	}

	@Override
	public void update() {
		if (frames.isEmpty()) return;
		super.update();
	}

	@Override
	public void updateLayout() {
		if (frameQuad.texture == null) {
			float scale[] = {0};
			frameQuad.texture = TextureManager.getFileTexture("+", host.game.fontSize, -1, scale, host.game.fontSize);
			this.scale = scale[0];
		}

		if (host.game.scaleX > 1) {
			// The plus sign takes the slot after the last thumbnail; with 3 frames in portrait the
			// width is 0.25 and its centre is 0.125 + 0.75 = 0.875.
			width=0.5f / (frames.size() + 1);
			height=0.2f;
			normX=width / 2 + width * frames.size();
			normY=0.3f;
		} else {
			width=1f / (frames.size() + 1);
			height=0.1f;
			normX=width / 2 + width * frames.size();
			normY=0.1f + height / 2;
		}
		super.updateLayout();
	}
}
/**
 * Thumbnail for the frame at `frameIndex`; clicking it selects that frame, and it is highlighted
 * while selected.
 */
class FrameButton extends Sprite {

	int frameIndex;
	RenderNode thumbnail ; 

	FrameButton(int frame) {
		super(host.game, null);
		frameIndex = frame;
		controls.add(this);
		thumbnail  = new RenderNode(scene.plane, 0, icon, frameQuad.modelMatrix);
	}

	@Override
	public void onClick() {
		selectedIndex = frameIndex;
		onLayout();
	}

	@Override
	public void update() {
		SparseArray<RenderNode> nodes = scene.uiProgram.renderNodes;
		// Appends the thumbnail node after whatever entries the render list already holds this
		// frame.
		nodes.put(nodes.size(),thumbnail ); 
		super.update();
	}

	@Override
	public void updateLayout() {
		frameQuad.texture = frames.get(frameIndex).sprite;
		if (host.game.scaleX > 1) {
			width=0.5f / (frames.size() + 1);
			height=0.2f;
			// Example: 3 frames in portrait give width 0.25, so index 2 is centred at 0.125 + 0.5
			// = 0.625.
			normX=width / 2 + width * frameIndex;
			normY=0.3f;
		} else {
			width=1f / (frames.size() + 1);
			height=0.1f;
			normX=width / 2 + width * frameIndex;
			normY=0.1f + height / 2;
		}

		setHighlighted(selectedIndex == frameIndex);
		super.updateLayout();
	}
}
/**
 * Drawing surface that shows the selected frame; painting goes through paintAt from onSelect, so
 * its onClick is empty.
 */
class CanvasButton extends Sprite {

	RenderNode canvasSprite;

	CanvasButton() {
		super(host.game, null);
		controls.add(this);
		frontQuad = sideQuad = null;
		fillRatio[1] = fillRatio[0] = 1;
		canvasSprite  = new RenderNode(null, 0, icon, frameQuad.modelMatrix);
	}

	@Override
	public void onClick() {

	}


	@Override
	public boolean contains(float x, float y) {
		// Hit-tests against the drawn size rather than the layout box, so only touches over the
		// visible image paint.
		return Math.abs(x - normX) < drawSize[0] / 2f && Math.abs(y - normY) < drawSize[1] / 2f;
	}



	@Override
	public void update() {
		SparseArray<RenderNode> nodes = scene.uiProgram.renderNodes;
		nodes.put(nodes.size(),canvasSprite); 
		super.update();
	}
    // maps the touch point to a pixel of the selected frame
    void paintAt(float touchN, float touchY) {
		// Example with frameSize 16: a touch at the centre gives 0 + 8 - 0.5 = 7.5, which rounds
		// to pixel 8; the right edge gives 8 + 8 - 0.5 = 15.5, which rounds to 16 and is clamped
		// to 15.
		float xx = ((touchN - normX)) / drawSize[0] * frameSize + frameSize / 2f - 0.5f;
		float yy = ((touchY - normY)) / drawSize[1] * frameSize + frameSize / 2f - 0.5f;
		// The clamp keeps edge touches and rounding overshoot inside 0..frameSize-1, so getPixel
		// and setPixel stay in bounds.
		int x = Math.max(0, Math.min(frameSize - 1, Math.round(xx)));
		int y = Math.max(0, Math.min(frameSize - 1, Math.round(yy)));
		Logger.logTrace("paint", "x=" + x + "  y=" + y + "  xx=" + xx + "  yy=" + yy);

		frames.get(selectedIndex).paintPixel(x, y);

	}

	@Override
	public void updateLayout() {
		frameQuad.texture = frames.get(selectedIndex).sprite;
		if (host.game.scaleX > 1) {
			width=0.5f;
			height=1;
			normX=0.5f + width / 2;
			normY=0.5f;
		} else {
			width=1;
			height=0.5f;
			normX=0.5f;
			normY=0.5f + height / 2;
		}
		super.updateLayout();
	}

}
/**
 * Animated preview that cycles through all frames in order, using `previewStep` rendered frames
 * per image.
 */
class PreviewButton extends Sprite {

	int frameNo=0;
	RenderNode previewSprite;

	PreviewButton() {
		super(host.game, null);
		controls.add(this);
		fillRatio[1] = fillRatio[0] = 1;
		frontQuad = sideQuad = null;
		fillRatio[1] = fillRatio[0] = 1;
		previewSprite  = new RenderNode(scene.plane, 0, icon, frameQuad.modelMatrix);
	}

	@Override
	public void onClick() {

	}


	@Override
	public void update() {		
		// frameNo also wraps when a deletion leaves it out of range; with 2 frames left and
		// frameNo 2 it becomes (2 + 1) % 2 = 1.
		if (scene.frameCount % previewStep == 0 || frameNo >= frames.size()) {

			frameNo = (frameNo + 1) % frames.size();

		}
		frameQuad.texture = frames.get(frameNo).sprite;
		SparseArray<RenderNode> nodes = scene.uiProgram.renderNodes;
		nodes.put(nodes.size(),previewSprite); 
		super.update();
	}


	@Override
	public void updateLayout() {
		if (host.game.scaleX > 1) {
			width=0.3f;
			height=0.5f;
			normX=width * 0.5f;
			normY=0.75f;
		} else {
			width=0.5f;
			height=0.3f;
			normX=width * 0.5f;
			normY=0.35f;
		}
		super.updateLayout();
	}

}
@Override
public void onBackPressed() {
	host.setNextFragment(host.menuFragment);
}
@Override
public void onEnter() {
	// Resets the editor to the start state: both lists are emptied before the start buttons are
	// created, so no old frames or controls survive.
	controls.clear(); frames.clear();
	//Close
	new CloseButton();
	//open
	new OpenButton();
	//save
	new SaveButton();
	
	for (int i=0;i < sizes.length;i++) {
		new SourceButton(i);
	}
	// Default save folder name, a random number from 0 to 999999, used until the user names the
	// folder or opens a saved one.
	folderName = "" + new Random().nextInt(1000000);
	onLayout();
}
@Override
public void onLayout() {
	// Layout is recomputed for every control because most widths depend on frames.size() and the
	// highlight depends on selectedIndex.
	for (Sprite c:controls) {
		c.updateLayout();
	}
}

@Override
public void onLeave() {
}

@Override
public void onMove(float xTouch, float yTouch, long time) {
}

@Override
public void onDeselectAll() {
}

@Override
public void onFrame() {
	// Iterating the copy-on-write list works on a snapshot, so controls added or removed during
	// the pass do not disturb it.
	for (Sprite c:controls) {
		c.update();
	}		
}

@Override
public void onSelect(float xTouch, float yTouch) {
	// canvas is null until loadFrames runs, so touches before any frames exist are ignored here.
	if (canvas != null && canvas.contains(xTouch, yTouch)) {
		canvas.paintAt(xTouch, yTouch);
	}
}

@Override
public void onClick(float xTouch, float yTouch) {
	// Every control under the point gets the click, not just the first; controls that should not
	// react override contains to return false.
	for (Sprite sprite:controls) {
		if (sprite.contains(xTouch, yTouch)) {
			sprite.onClick();
		}
	}
}




/**
 * One animation frame: a mutable bitmap holding the pixels, a GL texture made from it, and a
 * per-pixel undo history.
 */
class Frame {

	Frame(int size) {
		bitmap = GameApp.getEngine().bitmapCache.newBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Takes the bitmap as given and builds its texture at once, whereas the size constructor
	 * leaves `sprite` null until the first paint or undo.
	 */
	Frame(Bitmap copy) {
		bitmap = copy;

		sprite = GameApp.getEngine().textureManager.new DirectBitmapTexture(copy, false, GLES32.GL_NEAREST, GLES32.GL_NEAREST, GLES32.GL_CLAMP_TO_EDGE, GLES32.GL_CLAMP_TO_EDGE);
	}

	Bitmap bitmap;
	TextureManager.Texture sprite;
	/**
	 * Each entry is {x, y, previous colour} for one changed pixel, most recent last.
	 */
	CopyOnWriteArrayList<int[]> undoStack = new CopyOnWriteArrayList<>();

	public void undo() {
		if (undoStack.isEmpty()) return;
		// Pops the latest entry, restores that pixel, then rebuilds the texture and the layout so
		// thumbnails and canvas show the change.
		int[] u = undoStack.get(undoStack.size() - 1);
		undoStack.remove(undoStack.size() - 1);
		bitmap.setPixel(u[0], u[1], u[2]);
		if (sprite != null) sprite.release();
		sprite = GameApp.getEngine().textureManager.new DirectBitmapTexture(bitmap, false, GLES32.GL_NEAREST, GLES32.GL_NEAREST, GLES32.GL_CLAMP_TO_EDGE, GLES32.GL_CLAMP_TO_EDGE);
		onLayout();
	}
	void paintPixel(int x, int y) {

		// Only real changes are recorded, so repeated touches on a pixel that already has the
		// brush colour add no undo entries.
		if (bitmap.getPixel(x, y) != brushColor) {
			undoStack.add(new int[]{x, y, bitmap.getPixel(x, y)});
			bitmap.setPixel(x, y, brushColor);
			// The texture is released and rebuilt from the bitmap on every pixel change.
			if (sprite != null) sprite.release();
			sprite = GameApp.getEngine().textureManager.new DirectBitmapTexture(bitmap, false, GLES32.GL_NEAREST, GLES32.GL_NEAREST, GLES32.GL_CLAMP_TO_EDGE, GLES32.GL_CLAMP_TO_EDGE);
			onLayout();
		}
	}
}
class OpenButton extends Sprite {
	private OpenButton() {
		super(host.game, null);
		controls.add(this);
	}

	TextureManager.Texture sprite; 

	@Override
	public void onClick() {
		// listSubfolders returns null when there is no read permission or no base folder, and then
		// the click does nothing.
		final File files[] = listSubfolders(folder);
		if (files == null) return;
		String s[] = new String[files.length];
		for (int i=0;i < files.length;i++) {
			s[i] = files[i].getName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(GameApp.getEngine());
		builder.setTitle("Select");
		final int selected[] = {-1};
		builder.setSingleChoiceItems(s, -1, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1, int p2) {
					Logger.logTrace("folder", s[p2]);
					selected[0] = p2;
				}
			});
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1, int p2) {

					if (selected[0] >= 0) {
						File f = files[selected[0]];

						// Files are read in the order File.listFiles returns them, and each
						// readable image becomes one frame.
						File list[] = listFiles(f);
						ArrayList<Frame> res = new ArrayList<>();
						int frameSize=32;
						for (File s:list) {
							try {
								FileInputStream in = new FileInputStream(s);
								Bitmap bitmap = BitmapFactory.decodeStream(in);
								in.close();
								// Decoded bitmaps can be immutable, and paintPixel needs setPixel,
								// so a mutable copy replaces the original, which is recycled.
								if (!bitmap.isMutable()) {
									Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);
									bitmap.recycle();
									bitmap = bitmap2;
								}	
								res.add(new Frame(bitmap));
								// The frame size comes from the last image that loads, and stays
								// 32 if none does.
								frameSize = bitmap.getHeight();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// onEnter clears frames and controls and picks a random folder name, so it
						// must run before folderName is set and before loadFrames adds the loaded
						// frames.
						onEnter();
						folderName = f.getName();
						selectedIndex = 0;
						loadFrames(frameSize, res);
					}
				}


			});
		GameApp.getEngine().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					builder.show();
				}

			});
	}

	@Override
	public void updateLayout() {
		if (sprite == null) {
			float scale[] = {0};
			frameQuad.texture = sprite = GameApp.getEngine().textureManager.new FileTexture("Open", host.game.fontSize * 2, -1, scale, host.game.fontSize * 2);
			this.scale = scale[0];
		}

		if (host.game.scaleX > 1) {
			width=1f / 6f;
			height=0.2f;
			normX=width / 2 + width;
			normY=height / 2;
		} else {
			width=0.33333333f;
			height=0.1f;
			normX=width / 2 + width;
			normY=height / 2;
		}
		super.updateLayout();
	}
}
class SaveButton extends Sprite {
	private SaveButton() {
		super(host.game, null);
		controls.add(this);
	}

	TextureManager.Texture sprite;

	@Override
	public void onClick() {


		// The target is folder/folderName, created if missing; any existing files in it are
		// deleted first so no frames from an older, longer save remain.
		File destfolder = ensureSubdir(folder, folderName);

		File list[] = listFiles(destfolder);
		if (list != null) for (File f:list)f.delete();
		
		boolean saved = true;
		// Each frame is written as Image-<index>.png, and a single failure turns the overall
		// result to "failed".
		for (int i=0;i < frames.size();i++) 
			saved &= saveFrame(frames.get(i).bitmap, i);
		final String result = saved ? "ok" : "failed";

		GameApp.getEngine().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(GameApp.getEngine(), "Save " + frames.size() + " frames - " + result, Toast.LENGTH_SHORT).show();
				}
			});

	}

	@Override
	public boolean contains(float x, float y) {
		if (frames.isEmpty()) return false;
		return super.contains(x, y);
	}

	@Override
	public void update() {
		if (frames.isEmpty()) return;
		super.update();
	}

	/**
	 * Writes one bitmap as a lossless PNG and returns false on any exception.
	 */
	private boolean saveFrame(Bitmap bitmap, int i) {
		File destfolder = ensureSubdir(folder, folderName);
		
		String s = "Image-" + i + ".png";
		File f2 = new File(destfolder, s);
		if (f2.exists()) f2.delete();


		// requestPermissions does not block, so the write below is attempted in the same call
		// whatever the answer.
		if (GameApp.getEngine().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String[] PERMISSIONS_STORAGE = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
			int REQUEST_EXTERNAL_STORAGE = 1;
			ActivityCompat.requestPermissions(GameApp.getEngine(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}

		try {
			f2.createNewFile();
			FileOutputStream out = new FileOutputStream(f2);
			(bitmap).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void updateLayout() {
		if (sprite == null) {
			float scale[] = {0};
			frameQuad.texture = sprite = GameApp.getEngine().textureManager.new FileTexture("Save", host.game.fontSize * 2, -1, scale, host.game.fontSize * 2);
			this.scale = scale[0];
		}

		if (host.game.scaleX > 1) {
			width=1f / 6f;
			height=0.2f;
			normX=width / 2 + width * 2;
			normY=height / 2;
		} else {
			width=0.33333333f;
			height=0.1f;
			normX=width / 2 + width * 2;
			normY=height / 2;
		}
		super.updateLayout();
	}


}
/**
 * Size picker for a new project, one per entry of `sizes`; it is shown and clickable only while no
 * frames exist.
 */
class SourceButton extends Sprite {
	int index;

	SourceButton(int index) {
		super(host.game, null);
		this.index = index;
		controls.add(this);
	}

	@Override
	public void onClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GameApp.getEngine());
		builder.setTitle("enter any folder name");

		final EditText input = new EditText(GameApp.getEngine());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		builder.setView(input);

		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() { 

				@Override
				public void onClick(DialogInterface dialog, int which) { 
					folderName = input.getText().toString();
					ArrayList<Frame> res = new ArrayList<>();
					// Starts a project with one blank frame of the chosen size, saved later under
					// the entered name.
					res.add(new Frame(sizes[index]));
					loadFrames(sizes[index], res);
				} 
			});

		GameApp.getEngine().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					builder.show();
				}

			});
	}

	@Override
	public boolean contains(float x, float y) {
		if (!frames.isEmpty()) return false;
		return super.contains(x, y);
	}

	@Override
	public void update() {
		if (frames.isEmpty()) super.update();
	}

	@Override
	public void updateLayout() {
		if (frameQuad.texture == null) {
			float[] scale = new float[]{0};
			frameQuad.texture = TextureManager.getFileTexture("" + sizes[index], host.game.fontSize, -1, scale, host.game.fontSize);
			this.scale = scale[0];
		}

		if (host.game.scaleX > 1) {
			// Landscape spreads the pickers across a row (a third each for three sizes); portrait
			// stacks them in a right-hand column.
			width=1f / sizes.length;
			height=0.5f;
			normX=width / 2 + width * index;
			normY=0.5f;
		} else {
			width=0.3f;
			height=1f / sizes.length;
			normX=1 - width / 2;
			normY=height / 2 + index * height;
		}
		super.updateLayout();
	}



}
/**
 * Leaves the editor through the same path as the back key.
 */
class CloseButton extends Sprite {

	private CloseButton() {
		super(host.game, null);
		controls.add(this);
	}

	TextureManager.Texture sprite;

	@Override
	public void onClick() {
		onBackPressed();
	}

	@Override
	public void updateLayout() {
		if (sprite == null) {
			float scale[] = {0};
			frameQuad.texture = sprite = GameApp.getEngine().textureManager.new FileTexture(GameApp.getAppContext().getString(MenuResIds.Close), host.game.fontSize * 2, -1, scale, host.game.fontSize * 2);
			this.scale = scale[0];
		}

		if (host.game.scaleX > 1) {
			width=1f / 6f;
			height=0.2f;
			normX=width / 2;
			normY=height / 2;
		} else {
			width=0.33333333f;
			height=0.1f;
			normX=width / 2;
			normY=height / 2;
		}
		super.updateLayout();
	}


}
/**
 * Switches from the start screen to editing: the thumbnails are created in order so each gets its
 * list position, then the editing controls and the canvas, and finally one layout pass once
 * frames.size() is final.
 */
void loadFrames(final int frameSize, ArrayList<Frame> res) {
	this.frameSize = frameSize;
	selectedIndex=0;

	for (Frame s:res) {
		frames.add(s);
		new FrameButton(frames.size() - 1);
	}

	new AddButton();
	new PreviewButton();
	new ToolButton();
	new UndoButton();
	new DeleteButton();
	canvas = new CanvasButton();
	onLayout();
}



/**
 * Returns the path even if mkdirs fails, since its result is not checked.
 */
File ensureSubdir(File folder, String name) {
	File f = new File(folder.getPath() + "/" + name);
	f.mkdirs();
return f;
}
/**
 * Returns the folder's entries, or null when the folder is null or read permission is missing, in
 * which case a storage permission request is started.
 */
public File[] listFiles(File folder) {
	if (GameApp.getEngine().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){ 
		if (folder != null) {
			return folder.listFiles();
		}
	} else {
		String[] PERMISSIONS_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
		int REQUEST_EXTERNAL_STORAGE = 1;
		ActivityCompat.requestPermissions(GameApp.getEngine(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
	}
	return null;		
}
/**
 * Lists only subdirectories with at least one entry, so empty save folders are not offered; it
 * returns null under the same conditions as listFiles.
 */
public File[] listSubfolders(File folder) {
	if (GameApp.getEngine().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){ 
		if (folder != null) {
			return folder.listFiles(new FileFilter(){

				@Override
				public boolean accept(File p1) {
					File[] children = listFiles(p1);
					if (children == null || children.length == 0) return false;
					return p1.isDirectory();
				}
			});
		}
	} else {
		String[] PERMISSIONS_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
		int REQUEST_EXTERNAL_STORAGE = 1;
		ActivityCompat.requestPermissions(GameApp.getEngine(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
	}
	return null;		
}

public FrameEditor(ScreenController host) {
	this.host = host;
	controls = new CopyOnWriteArrayList<>();
	frames = new ArrayList<>();
	// Frame sizes offered by the size pickers; each is the side of a square frame in pixels.
	sizes = new int[]{16, 32, 64};
	// the ink: ToolButton toggles the brush between it and transparent
	eraseColor = 0xff000000;
	brushColor = eraseColor;
	previewStep = 10;
	icon = TextureManager.getTextureById(ResourceIds.transp);
	// Base folder for saves; each project is a subfolder of it named by `folderName`.
	folder = new File(Environment.getExternalStorageDirectory(), "Pixel1");
}

int eraseColor;
int previewStep;
ScreenController host;
CopyOnWriteArrayList<Sprite> controls;
ArrayList<Frame> frames;
/**
 * Index into `frames` of the frame being edited; it is kept in range on deletion and reset to 0 on
 * load.
 */
int selectedIndex;
public int[] sizes;
/**
 * Side length in pixels of every frame, used by paintAt to map touches to pixels and by AddButton
 * for blank frames.
 */
int frameSize;
int brushColor;
CanvasButton canvas;
TextureManager.Texture icon;
String folderName;
File folder;

}
