/*
 * Builds collision data for a 32x32 sprite, plus a texture either way. With outline false it makes
 * a filled mask of opaque pixels, and with outline true a list of opaque edge pixels. overlaps()
 * checks this sprite's outline points against the other sprite's filled mask, so the caller needs
 * one sprite of each kind.
 */
package dorverex.pixel1;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.ui.GameApp;
import app.ui.TextureManager;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class SpriteMask {
    boolean[][] mask;
    TextureManager.Texture texture;
    ArrayList<int[]> points = new ArrayList<int[]>();
    static SpriteMask create(int res, boolean outline) {
        Bitmap bmp = GameApp.getEngine().bitmapCache.getCachedBitmap(GameApp.getEngine(), res, 32, 32);
        SpriteMask mask = new SpriteMask();
        // Outline masks leave mask null and fill only points.
        if (!outline) {
            mask.mask = new boolean[32][32];
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                int color = bmp.getPixel(i, j);
                int alpha = Color.alpha(color);
                if (!outline)
                    mask.mask[i][j] = alpha > 128;
                // Opaque means alpha over 128 and open means under 128, so alpha 128 is neither.
                // The i == 31 and j == 31 tests come first so the neighbour reads stay inside the
                // bitmap.
                if (alpha > 128 && outline && (
                    i == 31 || j == 31 || // последний пиксель справа или снизу
                    Color.alpha(bmp.getPixel(i + 1, j)) < 128 || Color.alpha(bmp.getPixel(i, j + 1)) < 128
                )) {
                    mask.points.add(new int[] {i, j});
                }
            }
        }
        mask.texture =
            GameApp.getEngine().textureManager.new DirectBitmapTexture(
                bmp,
                true,
                GL10.GL_NEAREST,
                GL10.GL_NEAREST,
                GL10.GL_REPEAT,
                GL10.GL_REPEAT
            );
        return mask;
    }
    boolean overlaps(SpriteMask other, float x1, float y1, float scale, float x2, float y2) {
        // координаты центров моделей в пикселях текстуры
        float[] pixelScale = new float[] { scale / 32 / GameScene.aspect, scale / 32 };
        int[] center1 = toCell(x1, y1, pixelScale), center2 = toCell(x2, y2, pixelScale);
        for (int[] point : this.points) {
            // относительные координаты точки этой модельки (минус это инверсия Y)
            int px = center1[0] - center2[0] + point[0], py = -(center1[1] - center2[1]) + point[1];
            // если точка пересэкается с чужой маской, то модели пересеклись
            if (px >= 0 && px < 32 && py >= 0 && py < 32 && other.mask[px][py])
                return true;
        }
        return false;
    }
    /**
     * Truncates toward zero, so with 0.01 per texel both x=-0.005 and x=0.005 map to cell 0.
     */
    int[] toCell(float x, float y, float[] pixelScale) {
        return new int[] { (int)(x / pixelScale[0]), (int)(y / pixelScale[1]) };
    }
}
