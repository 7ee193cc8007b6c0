/*
 * Robolectric tests that drive the pixel frame editor through taps at screen fractions and through
 * Android dialogs. The helpers open a 16-pixel canvas named cat and map a pixel to the tap point
 * at its centre. The tests cover painting, undo and erase, saving frames as PNG files and opening
 * them again, storage permission, failed saves, deleting the frame the preview is on, importing
 * gallery images, and tool labels.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import dorverex.pixel1.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FrameEditorTest {

    @Before
    public void storageAllowed() {
        // Storage is granted before every test; one test then withdraws read access on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the editor and a new 16 pixel canvas in the folder "cat". */
    static FrameEditor newCanvas(GameHost host) {
        host.open();
        // The tap on the menu opens the editor. The second tap opens the name dialog for a new
        // canvas.
        host.tapAt(0.225f, 0.045f);
        FrameEditor editor = (FrameEditor) host.screen();
        host.tapAt(0.85f, 0.25f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("cat");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two frames let the editor build the new canvas before it is checked.
        host.frames(2);
        assertEquals(16, editor.frameSize);
        return editor;
    }

    /** Touches the canvas at pixel x, y of the 16 pixel frame. */
    static void paint(GameHost host, int x, int y) {
        // The canvas spans 0.734 by 0.5 around (0.5, 0.75). Pixel 8, 8 maps to (0.5 + 0.5 / 16 ×
        // 0.734, 0.75 + 0.5 / 16 × 0.5) = (0.5229, 0.7656).
        host.tapAt(0.5f + (x + 0.5f - 8) / 16 * 0.734f, 0.75f + (y + 0.5f - 8) / 16 * 0.5f);
    }

    /**
     * Counts pixels with a nonzero colour value, so fully transparent black counts as empty.
     */
    static int painted(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0) count++;
        return count;
    }

    @Test
    public void paintsUndoesAndErasesPixels() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            paint(host, 2, 3);
            paint(host, 8, 8);
            paint(host, 13, 10);
            Bitmap frame = editor.frames.get(0).bitmap;
            assertEquals(3, painted(frame));
            // Undo removes the most recent pixel, at 13, 10.
            host.tapAt(0.75f, 0.35f);
            assertEquals(2, painted(frame));
            assertEquals(0, frame.getPixel(13, 10));
            // This switches the tool to erase, so the next tap at 8, 8 clears that cell and leaves
            // the count at 1.
            host.tapAt(0.75f, 0.45f);
            paint(host, 8, 8);
            assertEquals(1, painted(frame));
            // The pixel painted at 2, 3 holds editor.eraseColor, which is the value painting
            // writes.
            assertEquals(editor.eraseColor, frame.getPixel(2, 3));
        }
    }

    @Test
    public void savedFramesOpenAgainWithTheirPixels() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            paint(host, 2, 3);
            paint(host, 8, 8);
            host.tapAt(0.75f, 0.15f);
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            // The chosen item adds a second frame, so two files are saved.
            shadowOf(add).clickOnItem(2);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.frames(2);
            // The save button writes the frames into a folder named cat, first as Image-0.png.
            host.tapAt(0.83f, 0.05f);
            File[] saved = new File(editor.folder, "cat").listFiles();
            assertEquals(2, saved.length);
            Bitmap first = BitmapFactory.decodeStream(new FileInputStream(new File(editor.folder, "cat/Image-0.png")));
            assertEquals(16, first.getWidth());
            assertEquals(2, painted(first));

            // Going back to the menu and into the editor again leaves no frames until a folder is
            // opened.
            host.tapAt(0.16f, 0.05f);
            host.tapAt(0.225f, 0.045f);
            assertEquals(0, editor.frames.size());
            host.tapAt(0.5f, 0.05f);
            AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(open).clickOnItem(0);
            open.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.frames(2);
            assertEquals(2, editor.frames.size());
            assertEquals("cat", editor.folderName);
            // The two pixels were painted on the first frame only, so the total across both frames
            // is 2.
            assertEquals(2, painted(editor.frames.get(0).bitmap) + painted(editor.frames.get(1).bitmap));
        }
    }

    @Test
    public void withoutReadPermissionSaveStillWritesAndOpenAsksForIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        try (GameHost host = Launch.start()) {
            newCanvas(host);
            host.tapAt(0.83f, 0.05f);
            // The save still succeeds without read permission.
            assertEquals("Save 1 frames - ok", ShadowToast.getTextOfLatestToast());
            host.tapAt(0.16f, 0.05f);
            host.tapAt(0.225f, 0.045f);
            host.tapAt(0.5f, 0.05f);
            // Opening asks for write permission first, and nothing may log a NullPointerException
            // on the way.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mylog"))
                assertFalse(item.msg.contains("NullPointerException"));
        }
    }

    @Test
    public void aSaveThatCannotWriteTheFramesSaysSo() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            editor.folder.mkdirs();
            // A plain file named cat takes the folder's place, so writing the frames must fail.
            Files.write(new File(editor.folder, "cat").toPath(), new byte[]{1});
            host.tapAt(0.83f, 0.05f);
            assertEquals("Save 1 frames - failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deletingTheFrameThePreviewShowsMovesThePreviewOn() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            for (float addButton : new float[]{0.75f, 0.83f}) {
                host.tapAt(addButton, 0.15f);
                AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
                // frames.size() + 1 is used as the item index for each new frame, and the two add
                // buttons give two more frames.
                shadowOf(add).clickOnItem(editor.frames.size() + 1);
                add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                host.frames(2);
            }
            FrameEditor.PreviewButton preview = null;
            for (Sprite control : editor.controls)
                if (control instanceof FrameEditor.PreviewButton) preview = (FrameEditor.PreviewButton) control;
            // Frames are advanced, up to 40 of them, until the preview reaches frame 2.
            for (int i = 0; i < 40 && preview.frameNo != 2; i++)
                host.frame();
            host.tapAt(0.875f, 0.25f);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.frames(2);
            assertEquals(2, editor.frames.size());
            // After frame 2 is deleted, the preview must point at one of the two frames left.
            assertTrue(preview.frameNo < 2);
        }
    }

    @Test
    public void aGalleryImageBecomesANewFrameOfTheFrameSize() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            Uri image = Uri.parse("content://gallery/image/1");
            shadowOf(host.activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
            // Request code 111 is the gallery result. A 40 × 24 image becomes a second frame,
            // scaled to 16 × 16, mutable and selected.
            host.activity.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(image));
            assertEquals(2, editor.frames.size());
            assertEquals(1, editor.selectedIndex);
            assertEquals(16, editor.frames.get(1).bitmap.getWidth());
            assertEquals(16, editor.frames.get(1).bitmap.getHeight());
            assertTrue(editor.frames.get(1).bitmap.isMutable());
        }
    }

    @Test
    public void theToolButtonShowsEachLabelAtItsOwnWidth() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            FrameEditor.ToolButton tool = null;
            for (Sprite control : editor.controls)
                if (control instanceof FrameEditor.ToolButton) tool = (FrameEditor.ToolButton) control;
            // The draw and erase labels keep different width weights. After the switch to erase,
            // the label sprite and scale must be the erase ones.
            assertTrue(tool.drawWeights[0] != tool.eraseWeights[0]);
            host.tapAt(0.75f, 0.45f);
            host.frame();
            assertTrue(tool.frameQuad.texture == tool.eraseSprite);
            assertEquals(tool.eraseWeights[0], tool.scale, 0f);
        }
    }

    @Test
    public void undoGivesAGalleryPixelItsColourBackAndAFileThatIsNoImageIsRefused() throws Exception {
        try (GameHost host = Launch.start()) {
            FrameEditor editor = newCanvas(host);
            Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            red.setPixel(8, 8, Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
            Uri image = Uri.parse("content://gallery/image/2");
            shadowOf(host.activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
            host.activity.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(image));
            host.frames(2);
            Bitmap frame = editor.frames.get(1).bitmap;
            paint(host, 8, 8);
            // Painting over the imported red pixel writes editor.eraseColor. Undo must then bring
            // back the red it replaced.
            assertEquals(editor.eraseColor, frame.getPixel(8, 8));
            host.tapAt(0.75f, 0.35f);
            assertEquals(Color.RED, frame.getPixel(8, 8));

            Uri text = Uri.parse("content://gallery/text/3");
            shadowOf(host.activity.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("no image".getBytes()));
            host.activity.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(text));
            // A stream that is not an image adds no frame and shows the cannot-open toast instead.
            assertEquals(2, editor.frames.size());
            assertEquals("cant open image :( ", ShadowToast.getTextOfLatestToast());
        }
    }
}
