/*
 * Base for on-screen UI elements laid out in normalized screen units, 0 to 1 with y growing
 * downward, around a centre point normX, normY. Each sprite owns up to four quads: a background, a
 * decoration, an image and an optional word. updateLayout positions them and render sizes the
 * image with computeSize. update fades the background colour and appends the quads to the scene's
 * UI draw list each call. Subclasses supply onClick.
 */
package app.ui;

import android.util.SparseArray;

public abstract class Sprite {
    public volatile float normY;
    public RenderNode frameQuad;
    public volatile float width;
    public SceneRenderer scene;
    public RenderNode sideQuad;
    public float lastHeight;
    public volatile float normX;
    public float[] normalColor;
    public volatile float height;
    public float[] targetColor;
    public float[] highlightColor;
    public RenderNode frontQuad;
    /**
     * Aspect value of the image, passed to computeSize. Above 1 it also picks a power-of-two size
     * for textures that are not file textures.
     */
    public float scale;
    /**
     * Fractions of width and height the image may fill: 0.8 and 0.6 unless a subclass changes
     * them.
     */
    public float[] fillRatio;
    public float[] drawSize;
    // a word over the image, for a button that shows by its image alone
    public String word;
    RenderNode wordQuad;
    float wordScale;

    public Sprite(final SceneRenderer scenerenderer, final TextureManager.Texture texture) {
        this.normalColor = GameApp.getEngine().getGameView().renderer.magentaColor;
        this.highlightColor = GameApp.getEngine().getGameView().renderer.yellowColor;
        this.scale = 1.0f;
        this.fillRatio = new float[]{0.8f, 0.6f};
        this.scene = scenerenderer;
        final float[] m = new float[16];
        (this.frontQuad = new RenderNode(scenerenderer.plane, 0, scenerenderer.button1Fon, m)).color = this.normalColor.clone();
        this.sideQuad = new RenderNode(scenerenderer.plane, 0, scenerenderer.button1Decor, m);
        this.frameQuad = new RenderNode(scenerenderer.plane, 0, texture, new float[16]);
    }

    public abstract void onClick();

    public void render(final RenderNode renderNode) {
        final float paddedWidth = this.width * this.fillRatio[0];
        final float paddedHeight = this.height * this.fillRatio[1];
        int textureMipLevel = 1;
        // File textures carry their own power-of-two size. Otherwise scale 3 picks 4, and a scale
        // above 32 finds no match and keeps 1.
        if (this.frameQuad.texture instanceof TextureManager.FileTexture) {
            textureMipLevel = ((TextureManager.FileTexture) this.frameQuad.texture).powerOfTwoSize;
        } else {
            if (this.scale > 1.0f) {
                for (int i = 0; i < 6; ++i) {
                    final int mipSize = (int) Math.round(Math.pow(2.0, i));
                    if (this.scale <= mipSize) {
                        textureMipLevel = mipSize;
                        break;
                    }
                }
            }
        }
        this.drawSize = this.computeSize(paddedWidth, paddedHeight, textureMipLevel, this.scale);
        // Normalized coordinates map to the -1..1 range: normX 0.25 becomes -0.5, and normY 0.25
        // becomes 0.5.
        final float ndcX = this.normX * 2.0f - 1.0f;
        final float ndcY = -this.normY * 2.0f + 1.0f;
        renderNode.setTransform(ndcX, ndcY, 0.0f, this.drawSize[0] * 2.0f, this.drawSize[1] * 2.0f, 1.0f, 0.0f, 0.0f, 0.0f);
        this.lastHeight = paddedHeight;
    }

    public void setHighlighted(final boolean highlighted) {
        if (this.frontQuad != null) {
            if (highlighted) {
                // Only sets the target; update carries out the fade.
                this.targetColor = this.highlightColor;
            } else {
                this.targetColor = this.normalColor;
            }
        }
    }

    public boolean contains(final float x, final float y) {
        // Hit test in normalized units with strict edges, so a point exactly on the border misses.
        return Math.abs(x - this.normX) < this.width / 2.0f && Math.abs(y - this.normY) < this.height / 2.0f;
    }

    /**
     * Fits a box of aspect padding into baseWidth by baseHeight on the real screen, then
     * multiplies the width by mipLevel over padding. On a 1000 by 500 screen with base 0.2 by 0.1
     * and padding 1, the box is 200 by 50 pixels and scaledWidth is 0.2 / 4 = 0.05, while the
     * height stays 0.1. With mipLevel 1 the result is 0.05 by 0.1, a 50 pixel square.
     */
    public float[] computeSize(final float baseWidth, final float baseHeight, final int mipLevel, final float padding) {
        final float screenWidth = baseWidth * this.scene.getScreenWidth();
        final float screenHeight = baseHeight * this.scene.getScreenHeight();
        final float paddingScaledWidth = mipLevel / padding;

        // Scale width based on aspect ratio difference
        float scaledWidth = (padding / (screenWidth / screenHeight)) * baseWidth;
        float drawHeight;

        // Limit width if too big
        if (scaledWidth > baseWidth) {
            final float shrinkFactor = baseWidth / scaledWidth;
            drawHeight = baseHeight * shrinkFactor;
            scaledWidth *= shrinkFactor;
        } else {
            drawHeight = baseHeight;
        }

        // Limit drawHeight if too big
        if (drawHeight > baseHeight) {
            final float shrinkFactor = baseHeight / drawHeight;
            drawHeight *= shrinkFactor;
            scaledWidth *= shrinkFactor;
        }

        final float outputWidth = scaledWidth * paddingScaledWidth;
        return new float[]{outputWidth, drawHeight};
    }

    public void update() {
        if (this.targetColor != null) {
            boolean reached = true;
            for (int i = 0; i < 4; ++i) {
                // Moves each channel 0.3 per call and snaps once within 0.3, so going from 0 to 1
                // runs 0.3, 0.6, 0.9, 1.0 over four calls. The target clears when all four
                // channels arrive.
                if (Math.abs(this.targetColor[i] - this.frontQuad.color[i]) > 0.3) {
                    reached = false;
                    this.frontQuad.color[i] += Math.signum(this.targetColor[i] - this.frontQuad.color[i]) * 0.3f;
                } else {
                    this.frontQuad.color[i] = this.targetColor[i];
                }
            }
            if (reached) {
                this.targetColor = null;
            }
        }
        if (this.frontQuad != null) {
            // Each quad goes in at key size(), after the entries already in the list.
            final SparseArray<RenderNode> renderNodes = this.scene.uiProgram.renderNodes;
            renderNodes.put(renderNodes.size(), this.frontQuad);
        }
        if (this.sideQuad != null) {
            final SparseArray<RenderNode> renderNodes = this.scene.uiProgram.renderNodes;
            renderNodes.put(renderNodes.size(), this.sideQuad);
        }
        if (this.frameQuad != null) {
            final SparseArray<RenderNode> renderNodes = this.scene.uiProgram.renderNodes;
            renderNodes.put(renderNodes.size(), this.frameQuad);
        }
        if (this.wordQuad != null) {
            final SparseArray<RenderNode> renderNodes = this.scene.uiProgram.renderNodes;
            renderNodes.put(renderNodes.size(), this.wordQuad);
        }
    }

    public void updateLayout() {
        if (this.frontQuad != null) {
            // The background always spans the full width and height.
            this.frontQuad.setTransform(this.normX * 2.0f - 1.0f, -this.normY * 2.0f + 1.0f, 0.0f, this.width * 2.0f, this.height * 2.0f, 1.0f, 0.0f, 0.0f, 0.0f);
        }
        if (this.frameQuad == null) {
            return;
        }
        if (this.word != null) {
            // The word texture is built on the first layout with a word set and reused afterwards.
            // The word quad shares the image quad's colour array.
            if (this.wordQuad == null) {
                final float[] aspect = {1};
                this.wordQuad = new RenderNode(this.scene.plane, 0, TextureManager.getFileTexture(this.word, this.scene.fontSize, -1, aspect, this.scene.fontSize), new float[16]);
                this.wordQuad.color = this.frameQuad.color;
                this.wordScale = aspect[0];
            }
            final float[] size = this.computeSize(this.width * this.fillRatio[0], this.height * this.fillRatio[1], ((TextureManager.FileTexture) this.wordQuad.texture).powerOfTwoSize, this.wordScale);
            this.wordQuad.setTransform(this.normX * 2.0f - 1.0f, -this.normY * 2.0f + 1.0f, 0.0f, size[0] * 2.0f, size[1] * 2.0f, 1.0f, 0.0f, 0.0f, 0.0f);
        }
        this.render(this.frameQuad);
    }
}
