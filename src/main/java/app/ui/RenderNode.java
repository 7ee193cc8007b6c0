/*
 * Describes one draw item: up to two models with frame indices and a progress value, a texture,
 * alpha, an RGBA color, a model matrix and optional extras keyed by an enum. One constructor takes
 * a matrix from the caller. The other allocates a matrix and fills it from translate, scale and
 * rotate values.
 */
package app.ui;

import java.util.Arrays;
import java.util.HashMap;

  public class RenderNode {
      public Model3D model0, model1;
      public int frame0, frame1;
      public float progress;
      public TextureManager.Texture texture;
      public float alpha;
      public float[] color;
      /**
       * Created on the first putExtra call. Until then getExtra returns null for every key.
       */
      private HashMap<ExtraKey, Object> extras;
      public enum ExtraKey {
          ColorMove_float,
          WaperDrops,
          Program,
          ModelMatrix2,
          ExtraTextures, PositionFloat3
      }
      public String description;
      /**
       * The first constructor stores the caller's array itself, so later writes through either
       * reference change this node's matrix.
       */
      public float[] modelMatrix;

      public RenderNode(Model3D model, int frame, TextureManager.Texture texture, float[] modelMatrix) {
          this.model0 = model;
          this.frame0 = frame;
          this.texture = texture;
          this.modelMatrix = modelMatrix;
          // A copy, so changing a node's color leaves the shared default untouched.
          color = Arrays.copyOf(RenderDefaults.whiteColor, 4);
      }

      public Object getExtra(RenderNode.ExtraKey key) {
          if (extras != null) return extras.get(key);
          else return null;
      }

      /**
       * Takes scale before rotate, while MatrixHelper takes rotate before scale, and this call
       * reorders them. modelMatrix must not be null here.
       */
      public void setTransform(float translateX, float translateY, float translateZ,
                                      float scaleX, float scaleY, float scaleZ,
                                      float rotX/*degrees about x-axis*/, float rotY, float rotZ) {
          MatrixHelper.setTransform(modelMatrix, translateX, translateY, translateZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
      }

      public RenderNode(Model3D model, int frame, TextureManager.Texture texture, float translateX, float translateY, float translateZ, float scaleX, float scaleY, float scaleZ, float rotX, float rotY, float rotZ) {
          // A fresh 16-float matrix, so this node owns its transform.
          this(model, frame, texture, new float[16]);



          setTransform(translateX, translateY, translateZ, scaleX, scaleY, scaleZ, rotX, rotY, rotZ);

      }

      public void putExtra(RenderNode.ExtraKey key, Object extra) {
          if (extras == null) extras = new HashMap<>();
          extras.put(key, extra);
      }

      @Override
      public String toString() {
          // The text is built on the first call and cached, so later changes to frames, models or
          // color don't show. A description set by the caller is returned as it is.
          if (description == null) {
              StringBuilder sb = new StringBuilder("Node:");
              sb.append("\nframe0=").append(frame0);
              sb.append("\nframe1=").append(frame1);
              sb.append("\nprogressFrom_0_to_1=").append(progress);
              Model3D _model = this.model0;
              sb.append("\nmodel3D_0=");
              if (_model != null) sb.append(this.model0.getDescription());
              else sb.append(this.model0);
              _model = this.model1;
              sb.append("\nmodel3d_1=");
              if (_model != null) sb.append(this.model1.getDescription());
              else sb.append(_model);
              sb.append("\ntexture=").append(texture);
              sb.append("\ncolor=").append(color[0]).append(",").append(color[1]).append(",").append(color[2]).append(",").append(color[3]);
              description = sb.toString();
          }

          return description;
      }
  }
