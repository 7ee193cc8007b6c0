/*
 * Robolectric tests of engine pieces, mostly inside a started GameHost. They cover volume keys,
 * the sound pool's priority rule, SQLite model loading, per-frame submission of menu sprites to
 * the UI shader, vector math, texture caching and failed loads, and routing of log lines and
 * uncaught errors to logcat under the mylog tag.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.view.KeyEvent;

import dorverex.pixel1.Launch;
import dorverex.pixel1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void volumeKeysStepTheMusicStreamByATenthWithinItsBounds() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Starting one step below the maximum, the first volume-up reaches the maximum and the
            // second must not pass it.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
            host.key(KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            host.key(KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // At stream volume 0, the controller's systemVolume must read 0 as well.
            assertEquals(0f, AudioController.systemVolume, 0f);
        }
    }

    @Test
    public void aFullSoundPoolReplacesItsLowestPriorityStreamUnlessItOutranksTheNewOne() throws Exception {
        try (GameHost host = Launch.start()) {
            SoundPlayer player = AudioController.getSoundPlayer();
            int sound = player.loadSound(R.raw.trigger, 1, 60000);
            // Playbacks already made before this test are counted, so only the plays below are
            // measured.
            int played = shadowOf(player.getSoundPool()).getResourcePlaybacks(R.raw.trigger).size();
            // Five plays at priority 10 fill the pool. A play at priority 3 adds no playback,
            // since every running stream outranks it. Another priority-10 play does replace a
            // stream, so the count reaches played + 6.
            for (int i = 0; i < 5; i++)
                player.play(sound, 1, 10);
            player.play(sound, 1, 3);
            assertEquals(played + 5, shadowOf(player.getSoundPool()).getResourcePlaybacks(R.raw.trigger).size());
            player.play(sound, 1, 10);
            assertEquals(played + 6, shadowOf(player.getSoundPool()).getResourcePlaybacks(R.raw.trigger).size());
        }
    }

    @Test
    public void sqliteModelsLoadFromTheAssetsScaledAndInNumberedFrames() throws Exception {
        try (GameHost host = Launch.start()) {
            ModelLoader loader = new ModelLoader();
            Model3D quad = new Model3D(loader, "models.db", "quad", -1);
            Model3D walk = new Model3D(loader, "models.db", "walk", 0);
            loader.loadModel(quad);
            loader.loadModel(walk);
            assertTrue(quad.isLoaded);
            assertEquals(6, quad.meshes.get(0).vertexCount);
            // The quad's first vertex coordinate reads −2 and the second walk frame's reads −1,
            // which checks the coordinates as loaded and scaled.
            assertEquals(-2f, ((ClientBuffers) quad.meshes.get(0)).vertexBuffer.get(0), 0f);
            assertTrue(walk.isLoaded);
            // The walk model, opened with frame argument 0, yields one mesh per numbered frame.
            assertEquals(2, walk.meshes.size());
            assertEquals(-1f, ((ClientBuffers) walk.meshes.get(1)).vertexBuffer.get(0), 0f);
        }
    }

    @Test
    public void theMenuFrameSubmitsItsSpritesToTheUiProgramDrawingThePlane() throws Exception {
        try (GameHost host = Launch.start()) {
            host.open();
            // The shared plane is held in a VBO of 6 vertices, two triangles of 3.
            assertTrue(host.renderer.plane.meshes.get(0) instanceof VboBuffers);
            assertEquals(6, host.renderer.plane.meshes.get(0).vertexCount);
            ShaderProgram ui = (ShaderProgram) host.renderer.uiProgram;
            assertTrue(ui.vertexShader.buildSource().contains("u_NodeColor"));
            assertTrue(ui.fragmentShader.buildSource().contains("texture2D"));
            host.renderer.screenController.switchFragment();
            MenuScreen menu = (MenuScreen) host.screen();
            // After the switch, the menu has submitted at least one render node per button, and
            // the start button's frame quad must be among them.
            assertTrue(host.renderer.uiProgram.renderNodes.size() >= menu.buttons.size());
            boolean startButton = false;
            for (int i = 0; i < host.renderer.uiProgram.renderNodes.size(); i++)
                startButton |= host.renderer.uiProgram.renderNodes.valueAt(i) == menu.buttons.get(0).frameQuad;
            assertTrue(startButton);
            host.frame();
            // Submissions last only one frame: after host.frame(), the list is empty again.
            assertEquals(0, host.renderer.uiProgram.renderNodes.size());
        }
    }

    @Test
    public void theCrossProductFollowsTheRightHandRule() {
        assertEquals(new Vector3(0, 0, 1), new Vector3(1, 0, 0).cross(new Vector3(0, 1, 0)));
    }

    @Test
    public void aMissingModelTableLeavesTheModelUnloadedAndItsDescriptionFollowsTheLoad() throws Exception {
        try (GameHost host = Launch.start()) {
            ModelLoader loader = new ModelLoader();
            Model3D missing = new Model3D(loader, "models.db", "none", -1);
            loader.loadModel(missing);
            assertFalse(missing.isLoaded);
            Model3D quad = new Model3D(loader, "models.db", "quad", -1);
            // toString shows the load state at the time it is called, so it changes once the load
            // completes.
            assertTrue(quad.toString().contains("isLoaded=false"));
            loader.loadModel(quad);
            assertTrue(quad.toString().contains("isLoaded=true"));
        }
    }

    @Test
    public void aTextureSampledAfterAMaskReadsItsOwnUnit() throws Exception {
        try (GameHost host = Launch.start()) {
            ShaderProgram program = new ShaderProgram(false);
            program.addColorMask(new float[]{0}, 1, VertexAttribute.model, null);
            program.addTexCoordSample(VertexAttribute.model, null);
            // After a colour mask takes one texture unit, the sample must read texture1 and
            // textureCoordinate1.
            assertEquals("texture2D(texture1, textureCoordinate1)", program.fragmentShader.output.value);
        }
    }

    @Test
    public void textTexturesAreCachedByEachOfTheirParameters() throws Exception {
        try (GameHost host = Launch.start()) {
            float[] scale = {0};
            // Text, size and the last parameter differ between the two calls, so the cache must
            // return different objects.
            assertNotSame(TextureManager.getFileTexture("Level 1", 23, -1, scale, 23), TextureManager.getFileTexture("Level 12", 3, -1, scale, 23));
        }
    }

    @Test
    public void aTextureReleasedUnloadedStartsNoLoadAndAFailedLoadIsNotStartedAgain() throws Exception {
        try (GameHost host = Launch.start()) {
            TextureManager.ResourceTexture unused = host.activity.textureManager.new ResourceTexture(R.drawable.player, GLES20.GL_LINEAR, GLES20.GL_LINEAR, 32, GLES20.GL_REPEAT, GLES20.GL_REPEAT);
            unused.release();
            // Releasing before any load must leave no pending bitmap behind.
            assertNull(unused.pendingBitmap);
            int[] started = {0};
            TextureManager.BitmapTexture failing = host.activity.textureManager.new BitmapTexture(GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_REPEAT, GLES20.GL_REPEAT) {
                @Override
                Future<Bitmap> createBitmapFuture() {
                    // The counter records how many times a load is started. The future fails at
                    // once with OutOfMemoryError.
                    started[0]++;
                    CompletableFuture<Bitmap> load = new CompletableFuture<>();
                    load.completeExceptionally(new OutOfMemoryError());
                    return load;
                }
            };
            for (int i = 0; i < 3; i++)
                assertNull(failing.getTextureId());
            // Three requests all return null, but the failed load was started only once.
            assertEquals(1, started[0]);
        }
    }

    @Test
    public void vectorsAreEqualOnlyToEqualVectorsAndHashAlike() {
        assertFalse(new Vector3(1, 2, 3).equals(null));
        assertFalse(new Vector3(1, 2, 3).equals("X:1.0 Y:2.0 Z:3.0"));
        assertTrue(new HashSet<>(Arrays.asList(new Vector3(1, 2, 3))).contains(new Vector3(1, 2, 3)));
    }

    @Test
    public void logLinesAndErrorsReachLogcatThroughTheOneReporter() throws Exception {
        try (GameHost host = Launch.start()) {
            Logger.log("Tag", "line");
            Logger.logThrowable(new IllegalStateException("caught"));
            // The uncaught error is passed straight to the default handler the engine installed,
            // so it must reach the same log as the caught one.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("uncaught"));
            String log = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mylog"))
                log += item.msg + "\n";
            // The tag and the message appear joined with no separator after mylog:.
            assertTrue(log.contains("mylog:Tagline"));
            assertTrue(log.contains("IllegalStateException: caught"));
            assertTrue(log.contains("IllegalStateException: uncaught"));
        }
    }
}
