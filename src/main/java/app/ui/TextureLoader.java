/*
 * Uploads a Bitmap into a new GL 2D texture with the given filters and wrap modes, optional
 * recycling and mipmaps, and reports GL errors; both methods need a current GL context on the
 * calling thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

class TextureLoader {
    static int uploadBitmap(Bitmap bitmap, int filterMode, int zoomMode, boolean recycle, int s, int t)
    {
        // Starts at -2 so that a handle glGenTextures leaves unwritten stays negative and is
        // logged below; GL never names a texture 0, so 0 skips all setup.
        int[] textureHandle = {-2};

        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0)
        {
            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filterMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, zoomMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, s);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, t);

            // A null or recycled bitmap still leaves an allocated, configured texture whose id is
            // returned, but with no image.
            if (bitmap==null)
            {
                Logger.logDebug("GLES","bitmap==null");
            }
            else if (bitmap.isRecycled()) {
                Logger.logDebug("GLES","bitmap isRecycled");
            }
            else {
                // Load the bitmap into the bound texture.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                // texImage2D has copied the pixels into GL, so the bitmap can be freed here; with
                // recycle true, callers must not use it afterwards.
                if (recycle)
                    bitmap.recycle();

                // Mipmap filters need generated mipmaps
                if (filterMode == GLES20.GL_LINEAR_MIPMAP_LINEAR || filterMode == GLES20.GL_LINEAR_MIPMAP_NEAREST)
                {
                    // Mipmaps are built from level 0, so this must follow texImage2D.
                    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                }

            }
        }

        if (textureHandle[0]<0)
            Logger.log("TMP", "texture not loaded "+" id="+textureHandle[0]);

        return textureHandle[0];

    }

    /**
     * Reads one GL error flag; it returns true when none was set, and otherwise logs the code and
     * a fresh Exception's stack trace and returns false.
     */
    static boolean checkGlError()
    {
        int error = GLES20.glGetError();
        if ( error != GLES20.GL_NO_ERROR ) {
            Logger.log("GLES", "GLES error:" + error);
            Logger.logThrowable(new Exception("GLES"));
            return false;
        }
        return true;
    }

}
