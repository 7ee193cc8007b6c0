/*
 * Abstract sprite placed in screen fractions: a centre from 0 to 1 maps to device coordinates with
 * y flipped. draw() picks the drawn size, either as given or fitted by fitSize with scale, then
 * sets its RenderNode transform. contains() tests against that drawn size, so it is false until
 * draw() has run. register() adds the node to the display's UI program.
 */
package app.ui;

public abstract class  Sprite2 {

    public abstract void update();

    SceneRenderer display;
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    public float drawWidth;
    public float drawHeight;
    public float rotation;
    public float scale;


    public boolean contains(float x, float y)
    {
        return Math.abs(x-centerX)<drawWidth/2 && Math.abs(y-centerY)<drawHeight/2;
    }

    /**
     * Converts the box to pixels to get its aspect, then shrinks to fit. Example: on a 1000x500
     * screen with maxWidth and maxHeight 0.5, ratio 1 and size 2, w is 500, h 250, k 0.5, wmax
     * 2/2*0.5=0.5 (not over maxWidth), hmax 0.5, then wmax becomes 0.25, giving {0.25, 0.5}.
     */
    public float[] fitSize(float maxWidth, float maxHeight, int ratio, float size)
    {
        float w = display.getScreenWidth() * maxWidth;
        float h = display.getScreenHeight() * maxHeight;
        float k = ratio/size;

        float wmax = size/(w/h)*maxWidth;
        float hmax = maxHeight;

        if (wmax>maxWidth)
        {
            float shrink = maxWidth/wmax;
            hmax = hmax*shrink;
            wmax = wmax*shrink;
        }

        if (hmax>maxHeight)
        {
            float shrink = maxHeight/hmax;
            wmax = wmax*shrink;
            hmax = hmax*shrink;
        }

        wmax*=k;

        return new float[]{wmax,hmax};
    }

    RenderNode layer;
    boolean visible;
    boolean fit;

    public void register()
    {
        if (layer!=null)
        {
            // Keys the node by the current size, so each call adds it at the next integer key, and
            // calling twice adds it twice.
            display.uiProgram.renderNodes.put(display.uiProgram.renderNodes.size(), layer);
        }

    }

    public void draw()
    {
        if (fit)
        {
            float fitDimension[] = fitSize(width, height, 1, scale);

            drawWidth = fitDimension[0];
            drawHeight= fitDimension[1];
        }
        else {
            drawWidth = width;
            drawHeight = height;
        }

        // For example, centerX 0.25 and centerY 0.25 give x -0.5 and y 0.5; the sizes double
        // because device coordinates span 2 units.
        layer.setTransform(
                centerX*2-1,
                1-centerY*2,
                0,
                drawWidth*2,
                drawHeight*2,
                1,0,0,
                rotation);
    }
}
