/*
 * Draws a positive number, optionally followed by "/" and a second number, as a row of digit quads
 * inside one cell. The constructor makes a text texture for each digit plus the separator.
 * updateLayout splits the numbers into texture indices, gives every digit a shared height and
 * builds the quads. update rebuilds the quads when value changes and queues them after the
 * sprite's own quads.
 */
package app.ui;

import android.util.SparseArray;

import java.util.ArrayList;

public class NumberDisplay extends Sprite {
    public boolean mirrored;
    public int value;
    /**
     * Shown after a "/" when positive. Null or zero hides it.
     */
    public Integer leadingValue;
    /**
     * Cell position: cells of one width sit side by side from the left edge, or from the right
     * when mirrored.
     */
    int index;
    ArrayList<TextureManager.Texture> digitFrames;
    /**
     * One-element arrays passed with each texture. Element 0 is the aspect value handed to
     * computeSize, and index 10 belongs to "/".
     */
    ArrayList<float[]> digitSizes;
    ArrayList<RenderNode> digitQuads;
    private int lastValue;

    public NumberDisplay(final SceneRenderer scene1, final TextureManager.Texture fonTexture, final int index1) {
        super(scene1, fonTexture);
        this.mirrored = false;
        this.digitFrames = new ArrayList();
        this.digitSizes = new ArrayList(10);
        this.digitQuads = new ArrayList();
        this.index = index1;
        if (this.digitFrames.isEmpty()) {
            for (int i = 0; i < 10; ++i) {
                final float[] sizes = {1.0f};
                this.digitFrames.add(TextureManager.getFileTexture("" + i, scene1.fontSize * 2, -1, sizes, scene1.fontSize * 2));
                this.digitSizes.add(sizes);
            }
            final float[] sizes = {1.0f};
            this.digitFrames.add(TextureManager.getFileTexture("/", scene1.fontSize * 2, -1, sizes, scene1.fontSize * 2));
            this.digitSizes.add(sizes);
        }
        this.frontQuad.texture = scene1.button0Fon;
        this.sideQuad = null;
        // Digits may fill the whole cell instead of the default padded share.
        this.fillRatio[1] = 1.0f;
        this.fillRatio[0] = 1.0f;
    }

    @Override
    public void onClick() {
    }

    @Override
    public void update() {
        // A value of zero or less draws nothing at all, not even the background.
        if (this.value > 0) {
            super.update();
            if (this.lastValue != this.value) {
                this.updateLayout();
            }
            for (final RenderNode q : this.digitQuads) {
                final SparseArray<RenderNode> renderNodes = this.scene.uiProgram.renderNodes;
                renderNodes.put(renderNodes.size(), q);
            }
        }
    }

    @Override
    public void updateLayout() {
        if (this.scene.scaleX > 1.0f) {
            this.width = 0.12f;
            this.height = 0.2f;
        }
        else {
            this.width = 0.15f;
            this.height = 0.09f;
        }
        // Index 0 with width 0.15 is centred at 0.075, or at 0.925 when mirrored.
        this.normX = this.mirrored ? (1.0f - (this.width / 2.0f + this.width * this.index)) : (this.width / 2.0f + this.width * this.index);
        this.normY = this.height / 2.0f;
        super.updateLayout();
        this.lastValue = this.value;

        final ArrayList<Integer> digits = new ArrayList();

        // Index 10 is the "/" separator between the leading value and the value
        if ((this.leadingValue != null) && (this.leadingValue > 0)) {
            for (int lx = this.leadingValue; lx > 0; lx /= 10) {
                digits.add(0, lx % 10);
            }
            digits.add(0, 10);
        }

        // Both loops insert at the front, so value 305 with leading value 12 yields 3,0,5,10,1,2,
        // drawn as "305/12".
        for (int l = this.lastValue; l > 0; l /= 10) {
            digits.add(0, l % 10);
        }

        this.digitQuads.clear();

        float minHeight = this.height;
        // The first pass finds the smallest height any digit would get, so all digits share one
        // height.
        for (int i = 0; i < digits.size(); ++i) {
            final int digit = digits.get(i);
            final float[] drawSize = this.computeSize(this.width / digits.size() * this.fillRatio[0], this.height * this.fillRatio[1], 1, this.digitSizes.get(digit)[0]);
            if (drawSize[1] < minHeight) {
                minHeight = drawSize[1];
            }
        }

        for (int i = 0; i < digits.size(); ++i) {
            final int digit = digits.get(i);
            // Each digit gets an equal slice of the width. With two digits in width 0.12, the
            // centres sit 0.03 left and right of normX before mapping to the -1..1 range.
            final float dX = (this.normX + (-digits.size() / 2.0f + 0.5f + i) * (this.width / digits.size())) * 2.0f - 1.0f;
            final float dWidth = this.width / digits.size();
            final float[] drawSize = this.computeSize(dWidth * this.fillRatio[0], minHeight * this.fillRatio[1], 1, this.digitSizes.get(digit)[0]);
            final RenderNode q = new RenderNode(this.scene.plane, 0, this.digitFrames.get(digit), dX, -this.normY * 2.0f + 1.0f, 0.0f, drawSize[0] * 2.0f, drawSize[1] * 2.0f, 1.0f, 0.0f, 0.0f, 0.0f);
            this.digitQuads.add(q);
        }
    }
}
