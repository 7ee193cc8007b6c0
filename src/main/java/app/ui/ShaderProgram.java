/*
 * Assembles a pair of GLSL ES shaders from feature calls, compiles them on first use, and draws
 * render nodes with them. Feature methods such as addTexCoord, addMaskedColor, addNormal and
 * addSubframeMorph append variables, varyings, constants and code lines to the shared lists and to
 * the VertexShader and FragmentShader holders. buildSource turns those lists into source text only
 * at compile, which runs once, so every feature must be added before the first prepare. prepare
 * switches to this program when another one owns matrices and runs the updatables, while accepts
 * and bindNodes run the per-node callbacks in uniforms and then draw.
 */
package app.ui;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The nested types register themselves with the outer lists as they are constructed, so creating
 * one is enough to put it into the generated source and the bind steps.
 */
public class ShaderProgram extends GlDrawable {

	/**
	 * Holds the pieces of the vertex stage; buildSource reads them together with the outer
	 * attribute and varying lists.
	 */
	public class VertexShader {
		public ShaderUniform viewProjection;
		public ShaderUniform modelMatrix;
		public ShaderVariable position;
		public ShaderVariable pointSize;
		public ShaderVariable normal;
		public ShaderVariable extraPosition;
		/**
		 * Progress uniforms of the subframe morphs; its size sets how many extra drawers accepts
		 * passes to the callbacks.
		 */
		public ArrayList<ShaderUniform> uniformList = new ArrayList<>();
		public ShaderVariable vertexColor;
		public ArrayList<ShaderUniform> vertexUniforms = new ArrayList<>();
		public ShaderVariable extraColor;
		public ShaderUniform nodeColor;
		/**
		 * Raw statements emitted inside main after the varying assignments and before gl_PointSize
		 * and gl_Position.
		 */
		public ArrayList<String> extraLines = new ArrayList<>();
		public ArrayList<ConstantVariable> vertexConstants = new ArrayList<>();

		/**
		 * Emits the global declarations first, then main: uniform extra code, the position
		 * variable with its follow-up lines, the optional variables, the varying assignments,
		 * extra lines and finally gl_Position. Varyings are assigned after position and normal are
		 * declared and transformed, so their value() expressions see world-space values. position
		 * must be set, which the ShaderProgram constructor does.
		 */
		String buildSource() {
			StringBuilder vertShaderCode = new StringBuilder("precision highp float;\n");
			{
				for (ShaderAttribute variable : positionAttributes) {
					vertShaderCode.append(variable.declaration);
				}
				for (ShaderAttribute variable : normalAttributes) {
					vertShaderCode.append(variable.declaration);
				}
				for (ShaderAttribute variable : texCoordAttributes) {
					vertShaderCode.append(variable.declaration);
				}
				for (ShaderUniform variable : vertexUniforms) {
					vertShaderCode.append(variable.declaration);
				}
				for (Varying variable : varyings) {
					vertShaderCode.append(variable.declaration);
				}
				for (ConstantVariable variable : vertexConstants) {
					vertShaderCode.append(variable.declaration);
				}
				vertShaderCode.append("\nvoid main(){\n");
				for (ShaderUniform variable : vertexUniforms) {
					vertShaderCode.append(variable.extraCode());
				}
				vertShaderCode.append(position.declaration());

				if (normal != null) vertShaderCode.append(normal.declaration());
				if (extraPosition != null) vertShaderCode.append(extraPosition.declaration());
				if (extraColor != null) vertShaderCode.append(extraColor.declaration());
				if (vertexColor != null) vertShaderCode.append(vertexColor.declaration());
				if (pointSize != null) vertShaderCode.append(pointSize.declaration());
				// value() is called here, at build time, so a varying reflects attributes and
				// variables added after it was created.
				for (Varying variable : varyings) {
					vertShaderCode.append("\n" + variable.name + "=" + variable.value() + ";");
				}
				for (String line : extraLines) {
					vertShaderCode.append("\n" + line);
				}

				if (pointSize != null) {
					vertShaderCode.append("\ngl_PointSize=" + pointSize.name + ";");
				}
				// Without a view-projection uniform the world-space position is written as it is.
				vertShaderCode.append("\ngl_Position = " + (viewProjection == null ? "" : viewProjection.name + "*") + position.name + ";\n");
			}
			vertShaderCode.append("}\n");
			return vertShaderCode.toString();
		}
	}

	/**
	 * Holds the pieces of the fragment stage; output is the variable written to gl_FragColor.
	 */
	public class FragmentShader {
		public ArrayList<ShaderFunction> functions = new ArrayList<>();
		public ShaderVariable output;
		public ArrayList<String> extraLines = new ArrayList<>();
		public TextureSampler extraOutput;
		/**
		 * Local color variables declared in list order; entry 0 is the main output added by the
		 * constructor, and mix lines hang off these entries.
		 */
		public ArrayList<ShaderVariable> outputs = new ArrayList<>();
		public ArrayList<ShaderVariable> texCoords = new ArrayList<>();
		public ArrayList<ShaderUniform> fragmentInputs = new ArrayList<>();
		public ArrayList<ConstantVariable> fragmentConstants = new ArrayList<>();
		public ArrayList<ShaderUniform> fragmentUniforms = new ArrayList<>();

		/**
		 * Uses highp when the device supports it in fragment shaders, else mediump. Texture
		 * coordinates are declared before the outputs because samples read them, and extraLines
		 * and the extra output code come last so they see every declared color.
		 */
		String buildSource() {
			StringBuilder fragmentShaderCode = new StringBuilder("#ifdef GL_FRAGMENT_PRECISION_HIGH\n");
			{
				fragmentShaderCode.append("precision highp float;\n");
				fragmentShaderCode.append("#else\n");
				fragmentShaderCode.append("precision mediump float;\n");
				fragmentShaderCode.append("#endif\n");
				for (ShaderUniform sampler : fragmentUniforms) {
					fragmentShaderCode.append(sampler.declaration);
				}
				for (Varying varying : varyings) {
					fragmentShaderCode.append(varying.declaration);
				}
				for (ConstantVariable variable : fragmentConstants) {
					fragmentShaderCode.append(variable.declaration);
				}
				for (ShaderFunction function : functions) {
					fragmentShaderCode.append(function.declaration());
				}
				fragmentShaderCode.append("\nvoid main(){\n");
				for (ShaderUniform variable : fragmentUniforms) {
					fragmentShaderCode.append(variable.extraCode());
				}
				for (ShaderVariable variable : texCoords) {
					fragmentShaderCode.append(variable.declaration());
				}
				for (ShaderVariable variable : outputs) {
					fragmentShaderCode.append(variable.declaration());
				}
				for (String line : extraLines) {
					fragmentShaderCode.append(line);
				}
				if (extraOutput != null) {
					fragmentShaderCode.append(extraOutput.extraCode());
				}
				fragmentShaderCode.append("\ngl_FragColor = " + output.name + ";\n");
			}
			fragmentShaderCode.append("}\n");
			return fragmentShaderCode.toString();
		}
	}

	/**
	 * Mixes into the main output, which is outputs entry 0.
	 */
	public ShaderIndexLists addColorMask(float[] color, float scale, VertexAttribute texCoordType, TextureManager.Texture texture) {
		return addMaskedColor(0, color, scale, texCoordType, texture);
	}

	/**
	 * Chains the steps: a sampler, a coordinate, a sample named after the sampler's index, then a
	 * mix line driven by the sample's red channel. Example: with one sampler already present, the
	 * mask becomes texture1 and its sample maskPixel_1. The returned lists record the indices
	 * created so callers can refer to them.
	 */
	public ShaderIndexLists addMaskedColor(int colorIndex, float[] color, float scale, VertexAttribute texCoordType, TextureManager.Texture texture) {
		ShaderIndexLists n = new ShaderIndexLists();
		int maskIndex = addTextureSource(texture, n);
		int coordIndex = addTexCoord(texCoordType, scale, n);
		int sampledColor = addSampledColor("maskPixel_" + maskIndex, maskIndex, coordIndex, n);
		mixColor(colorIndex, sampledColor, color);
		return n;
	}

	/**
	 * Declares a vec4 local that samples fragmentInputs[sourceIndex] at texCoords[coordIndex];
	 * both must already exist. The result is its index in outputs.
	 */
	public int addSampledColor(String name, int sourceIndex, int coordIndex, ShaderIndexLists n) {
		ShaderVariable sampleColor = new ShaderVariable(name, ShaderDataType.vec4, "texture2D(" + fragmentShader.fragmentInputs.get(sourceIndex).name + ", " + fragmentShader.texCoords.get(coordIndex).name + ")");
		int colorindex = fragmentShader.outputs.size();
		fragmentShader.outputs.add(sampleColor);
		n.samplerIndices.add(colorindex);
		return colorindex;
	}

	public void mixColor(int targetColor, int sampledIndex, float[] color) {
		mixColorChannel(targetColor, sampledIndex, color, "r");
	}

	/**
	 * The mix line is attached to whichever of the two outputs is declared later, so both names
	 * are in scope when it runs. Example: target 0, sample 2 and color {1,0,0,1} add the constant
	 * mixColor_2 and, after outputs[2] is declared,
	 * pixelColor=mix(pixelColor,mixColor_2,<sample>.r). A channel value of 0 keeps the target, 1
	 * replaces it.
	 */
	public void mixColorChannel(int targetColor, int sampledIndex, float[] color, String channel) {
		if (color.length == 4) {
			// Java writes 1f as 1.0, which is a valid GLSL float literal.
			ConstantVariable mixColor = new ConstantVariable("mixColor_" + sampledIndex, ShaderDataType.vec4, "vec4(" + color[0] + "," + color[1] + "," + color[2] + "," + color[3] + ")");
			fragmentShader.fragmentConstants.add(mixColor);
			fragmentShader.outputs.get(Math.max(targetColor, sampledIndex)).extraLines.add("\n" + fragmentShader.outputs.get(targetColor).name + "=mix(" + fragmentShader.outputs.get(targetColor).name + "," + mixColor.name + "," + fragmentShader.outputs.get(sampledIndex).name + "." + channel + ");");
		} else {
			// Only the alpha channel is mixed when a single value is given
			fragmentShader.outputs.get(Math.max(targetColor, sampledIndex)).extraLines.add("\n" + fragmentShader.outputs.get(targetColor).name + ".a=mix(" + fragmentShader.outputs.get(targetColor).name + ".a," + color[0] + "," + fragmentShader.outputs.get(sampledIndex).name + "." + channel + ");");
		}
	}

	/**
	 * The index is read before the sampler is added, so it equals the sampler's position in
	 * fragmentInputs and its texture unit number. A null texture gives a sampler that picks its
	 * texture from the node at draw time.
	 */
	public int addTextureSource(TextureManager.Texture texture, ShaderIndexLists n) {
		int sourceIndex = fragmentShader.fragmentInputs.size();
		if (texture != null){
			addTextureUnit(texture);
		}else{
			addDefaultTexture();
		}
		n.textureIndices.add(sourceIndex);
		return sourceIndex;
	}

	/**
	 * Replaces the main output's expression with a sample of a new per-node texture, dropping its
	 * previous value; currentIndex is taken before the sampler is added, so it is that sampler's
	 * index.
	 */
	public ShaderIndexLists addTexCoordSample(VertexAttribute type, Float scale) {
		ShaderIndexLists n = new ShaderIndexLists();
		int currentIndex = fragmentShader.fragmentInputs.size();
		addDefaultTexture();

		int coordIndex = addTexCoord(type, scale, n);
		fragmentShader.output.value = "texture2D(" + fragmentShader.fragmentInputs.get(currentIndex).name + ", " + fragmentShader.texCoords.get(coordIndex).name + ")";
		return n;
	}

	/**
	 * Adds textureCoordinate<n> to the fragment stage, computed by the chosen method, and returns
	 * its index in texCoords, also recorded in n. Methods that need per-vertex data pass it
	 * through a v_TexCoordinate<n> varying.
	 */
	public int addTexCoord(VertexAttribute type, Float scale, ShaderIndexLists n) {
		int n2 = fragmentShader.texCoords.size();
		n.texCoordIndices.add(n2);
		switch (type) {
			case model: {
				// Reuses the first texture coordinate attribute when one exists, so repeated model
				// coordinates share one attribute.
				if (texCoordAttributes.isEmpty()) {
					TexCoordAttribute coord = new TexCoordAttribute();
					uniforms.add(coord);
				}
				Varying varying = new Varying("v_TexCoordinate" + n2, ShaderDataType.vec2) {
					@Override
					public String value() {
						// Resolved at build time, so the attribute list only has to be filled by
						// then.
						return texCoordAttributes.get(0).name;
					}
				};
				texCoordVaryings.add(varying);
				// Scale divides the coordinate: with scale 2 a model coordinate of 1.0 samples at
				// 0.5, so the texture appears twice as large.
				fragmentShader.texCoords.add(new ShaderVariable("textureCoordinate" + n2, ShaderDataType.vec2, varying.name + (scale != null ? "/" + scale : "")));
				break;
			}
			case XYZ_byNormal: {
				// The projection needs the transformed normal; addNormal adds it once.
				addNormal();
				// Projects the position onto the three axis planes, weighted by the normal
				Varying varying = new Varying("v_TexCoordinate" + n2, ShaderDataType.vec2) {
					// Uses the world-space position and normal, so the texture stays fixed in
					// world space as the model moves.
					@Override
					public String value() {
						return "vec2" + "(" + vertexShader.position.name + ".xy" + "*" + vertexShader.normal.name + ".z" + "+" + vertexShader.position.name + ".yz" + "*" + vertexShader.normal.name + ".x" + "+" + vertexShader.position.name + ".zx" + "*" + vertexShader.normal.name + ".y)" + (scale == null ? "" : "/" + scale);
					}
				};
				texCoordVaryings.add(varying);
				fragmentShader.texCoords.add(new ShaderVariable("textureCoordinate" + n2, ShaderDataType.vec2, varying.name));
				break;
			}
			case fragCoord: {
				// Point sprites need no varying: gl_PointCoord is read directly in the fragment
				// stage.
				fragmentShader.texCoords.add(new ShaderVariable("textureCoordinate" + n2, ShaderDataType.vec2, "gl_PointCoord" + (scale != null ? "/" + scale : "")));
				break;
			}
			case XY: {
				addPosition();
				// Maps world-space x and y to texture space centred on 0.5: without scale, x from
				// -0.5 to 0.5 maps to 0.0 to 1.0; with scale 2, x from -1 to 1 does.
				fragmentShader.texCoords.add(new ShaderVariable("textureCoordinate" + n2, ShaderDataType.vec2, positionVarying.name + ".xy" + (scale != null ? "/" + scale : "") + "+0.5"));
				break;
			}
			case XY_Repeat: {
				// The tile origin comes from the model's world-space centre, which addModelCenter
				// declares once.
				addModelCenter();
				ShaderVariable modCoord = new ShaderVariable("v_tc_tmp" + n2, ShaderDataType.vec2, "(("
						+ vertexShader.position.name + "-floor(" + modelCenter.name + (scale == null ? "" : "/" + scale) + ")" + (scale == null ? "" : "*" + scale) + ")"
						+ ").xy" + (scale == null ? "" : "/" + scale) + "+0.5)");
				// Appended after the model centre line, so modelCenter is declared before this
				// expression reads it.
				vertexShader.position.extraLines.add(modCoord.declaration());
				Varying varying = new Varying("v_TexCoordinate" + n2, ShaderDataType.vec2) {
					@Override
					public String value() {
						return modCoord.name;
					}
				};
				texCoordVaryings.add(varying);
				fragmentShader.texCoords.add(new ShaderVariable("textureCoordinate" + n2, ShaderDataType.vec2, varying.name + ""));
				break;
			}
		}
		return n2;
	}

	/**
	 * Adds one morph stage: a progress uniform named after its position in uniformList and, per
	 * flag, a second attribute that the base value moves toward. Example: the first call makes
	 * subframe1Progress, and with progress 0.25 a base x of 0 and a target x of 4 give 1. Each
	 * target attribute takes the next index in its list, which selects a drawer from the array
	 * built by accepts.
	 */
	public void addSubframeMorph(boolean position, boolean normal, boolean textureCoord) {
		int d = vertexShader.uniformList.size() + 1;
		VertexUniform progress =
				new VertexUniform("subframe" + d + "Progress", ShaderDataType.float_gl, null) {
					@Override
					public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {
						// node.progress is read per node, so each node can sit at its own point
						// between the two frames.
						GLES20.glUniform1f(location, node.progress);
					}
				};
		vertexShader.uniformList.add(progress);
		if (position) {
			ShaderAttribute attrib = new PositionAttribute();
			uniforms.add(attrib);
			// Inserted at index 0, ahead of the model matrix line, so the blend happens in model
			// space before the transform.
			vertexShader.position.extraLines.add(0, "\n" + vertexShader.position.name + "+=(" + attrib.name + "-" + vertexShader.position.name + ")*" + vertexShader.uniformList.get(d - 1).name + ";");
		}
		if (normal) {
			addNormal();
			ShaderAttribute attrib = new NormalAttribute();
			uniforms.add(attrib);
			// Also at index 0, so the blend precedes the model-matrix transform and the
			// normalisation that addNormal queued.
			vertexShader.normal.extraLines.add(0, "\n" + vertexShader.normal.name + "+=(" + attrib.name + "-" + vertexShader.normal.name + ")*" + vertexShader.uniformList.get(d - 1).name + ";");
		}
		if (textureCoord) {
			TexCoordAttribute attrib = new TexCoordAttribute();
			uniforms.add(attrib);
			// Needs an earlier addTexCoord call that created a varying; the old one is removed
			// from varyings, and its replacement registers itself through the Varying constructor
			// under the same name, so the fragment side keeps reading v_TexCoordinate0.
			Varying coord = texCoordVaryings.get(0);
			varyings.remove(coord);
			coord = new Varying("v_TexCoordinate0", ShaderDataType.vec2) {
				@Override
				public String value() {
					return texCoordAttributes.get(0).name + "+(" + attrib.name + "-" + texCoordAttributes.get(0).name + ")*" + vertexShader.uniformList.get(d - 1).name;
				}
			};
			texCoordVaryings.set(0, coord);
		}

	}

	/**
	 * Does nothing after the first call; modelCenter is the model matrix applied to the origin,
	 * the model's world-space origin, declared among the position's follow-up lines after the
	 * position's own transform line.
	 */
	void addModelCenter() {
		if (modelCenter != null) {
			return;
		}
		modelCenter = new ShaderVariable("modelCenter", ShaderDataType.vec4, "(" + vertexShader.modelMatrix.name + "*vec4(0.0,0.0,0.0,1.0))");
		vertexShader.position.extraLines.add(modelCenter.declaration());
	}

	/**
	 * Creates the vPosition varying once; it carries world-space xyz to the fragment stage for XY
	 * coordinates.
	 */
	public void addPosition() {
		if (positionVarying != null) return;
		positionVarying = new Varying("vPosition", ShaderDataType.vec3) {
			@Override
			public String value() {
				return vertexShader.position.name + ".xyz";
			}
		};
	}

	/**
	 * Adds a per-node color once: the uniform is copied to vertexColor, passed through the
	 * vVertexColor varying and multiplied into the main output in the fragment extra lines, which
	 * run after the output is declared.
	 */
	public void addNodeColor() {
		if (vertexShader.nodeColor != null) return;
		vertexShader.nodeColor = new ColorUniformSetter(this, "u_NodeColor", ShaderDataType.vec4, null);
		vertexShader.vertexColor = new ShaderVariable("vertexColor", ShaderDataType.vec4, vertexShader.nodeColor.name);
		Varying nodeColor = new Varying("vVertexColor", ShaderDataType.vec4) {
			@Override
			public String value() {
				return vertexShader.vertexColor.name;
			}
		};
		fragmentShader.extraLines.add("\n" + fragmentShader.output.name + "*=" + nodeColor.name + ";");
	}

	/**
	 * The guard relies on normalAttributes, which the NormalAttribute constructor fills.
	 */
	public void addNormal() {
		if (!normalAttributes.isEmpty()) return;
		NormalAttribute attr = new NormalAttribute();
		uniforms.add(attr);
		vertexShader.normal = new ShaderVariable("normal", ShaderDataType.vec3, normalAttributes.get(0).name);
		// A w of 0.0 drops the translation part of the model matrix, so only rotation and scale
		// apply.
		vertexShader.normal.extraLines.add("\n" + vertexShader.normal.name + "=(" +
				vertexShader.modelMatrix.name + "*vec4(" + vertexShader.normal.name + ",0.0)).xyz;");
		// Brings the normal back to unit length, which scale in the model matrix changes.
		vertexShader.normal.extraLines.add("\n" + vertexShader.normal.name + "=" +
				vertexShader.normal.name + "/length(" + vertexShader.normal.name + ");");
	}

	/**
	 * Passes matrices.matrix as fixed values, so when that array is not null the uniform goes to
	 * updatables and prepare uploads it once per program switch.
	 */
	public void setViewProjection() {
		vertexShader.viewProjection = new VertexUniform("u_VPM", ShaderDataType.mat4, matrices.matrix);
	}

	/**
	 * Index records of one composite call: positions in fragmentShader.texCoords, outputs and
	 * fragmentInputs respectively.
	 */
	public class ShaderIndexLists {
		public ArrayList<Integer> texCoordIndices = new ArrayList<>();
		public ArrayList<Integer> samplerIndices = new ArrayList<>();
		public ArrayList<Integer> textureIndices = new ArrayList<>();
	}

	/**
	 * Binds a fixed texture on the unit numbered by the sampler's index. update returns false
	 * while the texture has no id, which makes prepare throw and skips drawing until it loads.
	 */
	public void addTextureUnit(TextureManager.Texture currentTexture) {
		int index = fragmentShader.fragmentInputs.size();
		ShaderUniform currentTextureUnit =
				new TextureSampler("texture" + fragmentShader.fragmentInputs.size(), ShaderDataType.sampler2D, new float[]{}) {
					@Override
					public boolean update() {
						Integer textureID = currentTexture.getTextureId();
						if (textureID != null) {
							GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
							GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
							GLES20.glUniform1i(location, index);
							return true;
						} else {
							return false;
						}
					}
				};
		fragmentShader.fragmentInputs.add(currentTextureUnit);
		updatables.add(currentTextureUnit);
	}

	/**
	 * Has no fixed values, so the ShaderUniform constructor puts it in uniforms and onResult binds
	 * a texture per node; it is also added to updatables so update resets the cache on every
	 * program switch.
	 */
	public void addDefaultTexture() {
		int index = fragmentShader.fragmentInputs.size();
		ShaderUniform currentTextureUnit =
				new TextureSampler("texture" + fragmentShader.fragmentInputs.size(), ShaderDataType.sampler2D, null) {
					// Last texture id bound to this unit; onResult skips the GL calls when the
					// next node uses the same texture.
					int lastID;

					@Override
					public void onResult(ModelDrawer[] modelDrawer, RenderNode node) throws RenderException {
						// The first unit uses the node's own texture, the others its extra textures
						TextureManager.Texture texture;
						if (index == 0) {
							texture = node.texture;
							if (texture == null) {
								throw new RenderException();
							}
						} else {
							// Unit k reads entry k-1 of the node's extra textures array.
							texture = ((TextureManager.Texture[]) node.getExtra(RenderNode.ExtraKey.ExtraTextures))[index - 1];
						}

						// A texture without an id throws RenderException, so the caller skips the
						// node instead of drawing it.
						Integer textureID = texture.getTextureId();
						if (textureID != null) {
							if (lastID != textureID) {
								GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
								GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
								GLES20.glUniform1i(location, index);
								lastID = textureID;
							}
						} else throw new RenderException();
					}

					@Override
					public boolean update() {
						// -1 makes the first node after a program switch always bind its texture.
						lastID = -1;
						return true;
					}
				};
		fragmentShader.fragmentInputs.add(currentTextureUnit);
		updatables.add(currentTextureUnit);
	}

	/**
	 * Common name and GLSL type of declared shader symbols.
	 */
	abstract class ShaderSymbol {
		ShaderDataType type;
		public String name;
	}

	/**
	 * Its GLSL name is the base name plus its index in its list, e.g. aVertexCoord0 and
	 * aVertexCoord1 for a morph, and the index also picks the drawer in onResult.
	 */
	abstract class ShaderAttribute implements ItemsCallback {
		int location = -1;
		String name;
		int index;
		String declaration;

		ShaderAttribute(ShaderDataType type, String name, int index) {
			this.name = name + index;
			this.index = index;
			declaration = "\nattribute " + type + " " + this.name + ";";
		}

		/**
		 * Valid only after the program is linked; location stays -1 until then.
		 */
		void locate() {
			location = GLES20.glGetAttribLocation(programHandle, name);
		}
	}

	/**
	 * values holds the fixed content that update uploads; subclasses for per-node data override
	 * onResult instead.
	 */
	public abstract class ShaderUniform extends ShaderSymbol implements ItemsCallback, Updatable {
		public int location = -1;
		float[] values;
		String declaration;
		public ArrayList<String> extraLines = new ArrayList<>();

		ShaderUniform(ShaderDataType type, String name, float[] values) {
			this.values = values;
			this.type = type;
			this.name = name;
			// Uniforms without fixed values are set per node, the others once per program switch
			if (values == null) {
				uniforms.add(this);
			} else {
				updatables.add(this);
			}
			declaration = "\n uniform " + type + " " + name + ";";
		}

		/**
		 * Uploads one element of the declared type from values; types without a case, such as
		 * sampler2D, upload nothing and still report ready.
		 */
		@Override
		public boolean update() {
			switch (type) {
				case float_gl: {
					GLES20.glUniform1fv(location, 1, values, 0);
					break;
				}
				case vec2: {
					GLES20.glUniform2fv(location, 1, values, 0);
					break;
				}
				case vec3: {
					GLES20.glUniform3fv(location, 1, values, 0);
					break;
				}
				case vec4: {
					GLES20.glUniform4fv(location, 1, values, 0);
					break;
				}
				case mat4: {
					GLES20.glUniformMatrix4fv(location, 1, false, values, 0);
					break;
				}
			}
			return true;
		}

		void locate() {
			location = GLES20.glGetUniformLocation(programHandle, name);
		}

		/**
		 * Lines emitted at the top of main for this uniform, before any local variable is
		 * declared.
		 */
		String extraCode() {
			StringBuilder builder = new StringBuilder();
			for (String string : extraLines) {
				builder.append(string);
			}
			return builder.toString();
		}
	}

	/**
	 * Also listed in fragmentUniforms, so samplers are declared, located and given extra code in
	 * the fragment stage.
	 */
	public class TextureSampler extends ShaderUniform {
		public TextureSampler(String name, ShaderDataType type, float[] values) {
			super(type, name, values);
			fragmentShader.fragmentUniforms.add(this);
		}

		@Override
		public void onResult(ModelDrawer[] modelDrawer, RenderNode node) throws RenderException {

		}
	}


	/**
	 * Listed in vertexUniforms, so it is declared and located in the vertex stage; per-node ones
	 * override the empty onResult.
	 */
	public class VertexUniform extends ShaderUniform {
		public VertexUniform(String name, ShaderDataType type, float[] values) {
			super(type, name, values);
			vertexShader.vertexUniforms.add(this);
		}

		@Override
		public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {

		}
	}

	/**
	 * Emitted before main in the fragment stage; parameters and body must be set before building.
	 */
	class ShaderFunction extends ShaderSymbol {
		ShaderSymbol[] parameters;
		String body;

		/**
		 * Example: type vec4, name f, one vec2 parameter uv and body return vec4(uv,0.0,1.0); give
		 * vec4 f(vec2 uv){return vec4(uv,0.0,1.0);}.
		 */
		String declaration() {
			StringBuilder builder = new StringBuilder();
			builder.append("\n" + type + " " + name + "(");
			for (int i = 0; i < parameters.length; i++) {
				if (i != 0) builder.append(",");
				builder.append(parameters[i].type);
				builder.append(" ");
				builder.append(parameters[i].name);
			}
			builder.append("){");
			builder.append(body);
			builder.append("}");
			return builder.toString();
		}

		protected ShaderFunction() {
		}
	}

	/**
	 * A global const declaration; the value lives only in the generated text.
	 */
	class ConstantVariable extends ShaderSymbol {
		String declaration;

		ConstantVariable(String name, ShaderDataType type, String value) {
			this.name = name;
			this.type = type;
			declaration = "\n const " + type + " " + name + " = " + value + ";";
		}
	}

	/**
	 * A local variable of main; its value stays editable until the source is built.
	 */
	public class ShaderVariable extends ShaderSymbol {
		String value;
		/**
		 * Statements emitted right after the declaration, which features use to patch the
		 * variable, e.g. the model matrix multiply on the position.
		 */
		public ArrayList<String> extraLines = new ArrayList<>();

		public ShaderVariable(String name, ShaderDataType type, String value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String declaration() {
			StringBuilder declaration = new StringBuilder("\n " + type + " " + name + "=" + value + ";");
			for (String line : extraLines) {
				declaration.append(line);
			}
			return declaration.toString();
		}
	}

	/**
	 * Position attribute for instanced drawing, bound once per program switch from the shared
	 * plane mesh rather than per node.
	 */
	class VertexCoordAttribute extends ShaderAttribute implements Updatable {
		VertexCoordAttribute() {
			super(ShaderDataType.vec4, "aVertexCoord", positionAttributes.size());
			positionAttributes.add(this);
		}

		@Override
		public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {

		}

		@Override
		public boolean update() {
			// Returns false until the plane mesh is loaded, which makes prepare throw and skip
			// drawing.
			if (GameApp.getEngine().getGameView().renderer.plane.isLoaded) {
				GameApp.getEngine().getGameView().renderer.plane.meshes.get(index).bindVertices(ShaderProgram.this, location);
				return true;
			} else return false;
		}
	}

	/**
	 * The constructor registers it in varyings, so both stages declare it and the vertex stage
	 * assigns value().
	 */
	public abstract class Varying {
		public String name;
		public String declaration;

		public abstract String value();

		public Varying(String name, ShaderDataType type) {
			this.name = name;
			declaration = "\n varying " + type + " " + name + ";";
			varyings.add(this);
		}
	}

	class NormalAttribute extends ShaderAttribute {
		NormalAttribute() {
			super(ShaderDataType.vec3, "aNormal", normalAttributes.size());
			normalAttributes.add(this);
		}

		/**
		 * Drawers without normals fall back to the first mesh of model0.
		 */
		@Override
		public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {
			// Skip rebinding when the same drawer was bound last time
			if (boundDrawers != null && modelDrawer[index] == boundDrawers[index]) return;
			(modelDrawer[index].hasNormals ? modelDrawer[index] : node.model0.meshes.get(0)).bindNormals(ShaderProgram.this, location);
		}
	}

	class TexCoordAttribute extends ShaderAttribute {
		TexCoordAttribute() {
			super(ShaderDataType.vec2, "aTextureCoord", texCoordAttributes.size());
			texCoordAttributes.add(this);
		}

		/**
		 * Skips rebinding when the same drawer was bound last; drawers without texture coordinates
		 * fall back to the first mesh of model0.
		 */
		@Override
		public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {
			if (boundDrawers != null && modelDrawer[index] == boundDrawers[index]) return;
			(modelDrawer[index].hasTexCoords ? modelDrawer[index] : node.model0.meshes.get(0)).bindTexCoords(ShaderProgram.this, location);
		}
	}

	/**
	 * Per-node position for non-instanced drawing; it rebinds on every call, with no check against
	 * boundDrawers.
	 */
	class PositionAttribute extends ShaderAttribute {
		PositionAttribute() {
			super(ShaderDataType.vec4, "aVertexCoord", positionAttributes.size());
			positionAttributes.add(this);
		}

		@Override
		public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {
			modelDrawer[index].bindVertices(ShaderProgram.this, location);
		}
	}

	/**
	 * A step run by prepare on a program switch; false means not ready and the switch is
	 * abandoned.
	 */
	interface Updatable {
		boolean update();
	}

	/**
	 * Each attribute constructor appends itself to its list, which sets its index and name suffix.
	 */
	ArrayList<ShaderAttribute> positionAttributes = new ArrayList<>();
	ArrayList<ShaderAttribute> normalAttributes = new ArrayList<>();
	ArrayList<ShaderAttribute> texCoordAttributes = new ArrayList<>();
	ArrayList<Varying> varyings = new ArrayList<>();
	/**
	 * Run by prepare once per program switch, in insertion order.
	 */
	ArrayList<Updatable> updatables = new ArrayList<>();
	/**
	 * Callbacks run for every node before drawing: attributes and uniforms without fixed values.
	 */
	ArrayList<ItemsCallback> uniforms = new ArrayList<>();
	public VertexShader vertexShader = new VertexShader();
	public FragmentShader fragmentShader = new FragmentShader();
	/**
	 * Texture coordinate varyings in creation order; addSubframeMorph replaces entry 0.
	 */
	ArrayList<Varying> texCoordVaryings = new ArrayList<>();
	Varying positionVarying;
	ShaderVariable modelCenter;

	/**
	 * Instanced programs draw nodes on the shared plane mesh, so the position comes from a
	 * VertexCoordAttribute bound in prepare; others bind a PositionAttribute per node.
	 */
	public ShaderProgram(boolean instanced) {
		if (instanced) {
			renderNodes = new SparseArray<>();
			updatables.add(new VertexCoordAttribute());
		} else uniforms.add(new PositionAttribute());
		vertexShader.modelMatrix = new VertexUniform("u_modelMatrix", ShaderDataType.mat4, null) {
			@Override
			public void onResult(ModelDrawer[] modelDrawer, RenderNode node) {
				GLES20.glUniformMatrix4fv(location, 1, false, node.modelMatrix, 0);
			}
		};

		// position starts as the raw attribute and is moved to world space by the follow-up line.
		vertexShader.position = new ShaderVariable("vertexPosition", ShaderDataType.vec4, positionAttributes.get(0).name);
		vertexShader.position.extraLines.add("\n" + vertexShader.position.name + "=" + vertexShader.modelMatrix.name + "*" + vertexShader.position.name + ";");
		// White default, so multiplying another color into it yields that color.
		fragmentShader.output = new ShaderVariable("pixelColor", ShaderDataType.vec4, "vec4(1.0,1.0,1.0,1.0)");
		fragmentShader.outputs.add(fragmentShader.output);

		// Both indices used for the sample are 0 here, because these are the first sampler and the
		// first coordinate.
		if (instanced) {
			addNodeColor();
			ShaderIndexLists n = new ShaderIndexLists();
			int currentTextureIndex = fragmentShader.fragmentInputs.size();
			addDefaultTexture();
			addTexCoord(VertexAttribute.model, null, n);
			fragmentShader.output.value = "texture2D(" + fragmentShader.fragmentInputs.get(0).name + ", " + fragmentShader.texCoords.get(currentTextureIndex).name + ")";
		}
	}

	/**
	 * Returns true only when the node was drawn. models[0] is the mesh at frame0, and each morph
	 * stage adds a target mesh from model1 when set, else model0. Example: one morph gives two
	 * drawers, the second at frame1 or, for an IndexedRenderNode, at its second int value.
	 * RenderException skips the node silently; other errors are logged.
	 */
	@Override
	public boolean accepts(RenderNode node) {
		boolean accepted = false;
		try {
			prepare();
			if (node.model0.isLoaded) {
				ModelDrawer model = node.model0.meshes.get(node.frame0);

				try {
					ModelDrawer[] models;
					{
						models = new ModelDrawer[vertexShader.uniformList.size() + 1];
						models[0] = model;
						// Extra drawers supply the target frames for the subframe morphs
						if (!vertexShader.uniformList.isEmpty()) {
							for (int i = 0; i < vertexShader.uniformList.size(); i++) {
								models[i + 1] = node instanceof IndexedRenderNode ? (node.model1 != null ? node.model1 : node.model0).meshes.get(((IndexedRenderNode) node).intValues.get(i + 1)) : (node.model1 != null ? node.model1 : node.model0).meshes.get(node.frame1);
							}
						}
						for (ItemsCallback call : uniforms) {
							call.onResult(models, node);
						}
						// Culling is off for this draw only and is switched back on below, even
						// after a failure.
						if (node.model0.showBackFaces) {
							GLES20.glDisable(GLES20.GL_CULL_FACE);
						}
						drawArrays(model.vertexCount);
						// Remembered so normal and texture coordinate attributes can skip
						// rebinding on the next node.
						boundDrawers = models;
						accepted = true;
					}

				} catch (RenderException ex) {

				} catch (Throwable ex) {
					Logger.logThrowable(ex);
				}
				if (node.model0.showBackFaces) {
					GLES20.glEnable(GLES20.GL_CULL_FACE);
				}
			}
		} catch (RenderException ex) {

		} catch (Throwable ex) {
			Logger.logThrowable(ex);
		}
		return accepted;
	}

	/**
	 * Draws each node on the plane mesh with depth test and culling off, restoring both
	 * afterwards. prepare runs before those changes, so a failing prepare leaves them untouched. A
	 * node that throws is skipped and the rest are still drawn.
	 */
	@Override
	void bindNodes(SparseArray<RenderNode> nodes) {
		if (nodes.size() == 0) return;
		try {
			prepare();
			TextureLoader.checkGlError();
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			ModelDrawer model = GameApp.getEngine().getGameView().renderer.plane.meshes.get(0);
			ModelDrawer[] models;

			{
				models = new ModelDrawer[]{model};
				for (int i = 0; i < nodes.size(); i++) {
					try {
						RenderNode node = nodes.valueAt(i);
						for (ItemsCallback call : uniforms) {
							call.onResult(models, node);
							// A false result is only logged; drawing goes on.
							if (!TextureLoader.checkGlError()) {
								Logger.logDebug("loadForEachNode", " loadForEachNode " + uniforms.size());
							}
						}
						drawArrays(model.vertexCount);

						boundDrawers = models;
					} catch (RenderException ex) {

					} catch (Throwable ex) {
						Logger.logThrowable(ex);
					}
				}
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			}

		} catch (RenderException ex) {

		}
	}

	/**
	 * Runs at most once, since compiled is set first; builds both sources, compiles and links
	 * them, then looks up every location, which needs the linked handle.
	 */
	void compile() {
		if (compiled) return;
		compiled = true;
		String vertShader = vertexShader.buildSource();
		String fragShader = fragmentShader.buildSource();
		if (Placeholder.class.getSimpleName().contains("a_TexCoordinate")) {
			if (MatrixHelper.debugEnabled) {
				Logger.logTrace(" Compile", "ProgramNew " + name);
				{
					// Numbered from 1 so a logged line can be matched to the source text.
					String[] splited = (vertShader).split("\n");
					StringBuilder response = new StringBuilder();
					for (int counts = 0; counts < splited.length; counts++) {
						response.append("\n" + (counts + 1) + "   " + splited[counts]);
					}
					Logger.logTrace(" VertexSHADER", " VertexSHADER" + "\n" + response.toString());
				}
				{
					String[] splited = fragShader.split("\n");
					StringBuilder response = new StringBuilder();
					for (int counts = 0; counts < splited.length; counts++) {
						response.append("\n" + (counts + 1) + "   " + splited[counts]);
					}
					Logger.logTrace(" FragmentSHADER", " VertexSHADER" + "\n" + response.toString());
				}
			}
		}

		int vertexShaderId = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertShader);
		int fragmentShaderId = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragShader);
		try {
			programHandle = ShaderHelper.linkProgram(vertexShaderId, fragmentShaderId, new String[0]);
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
		for (ShaderUniform uniform : vertexShader.vertexUniforms) {
			uniform.locate();
		}
		for (ShaderUniform uniform : fragmentShader.fragmentUniforms) {
			uniform.locate();
		}
		for (ShaderAttribute attribute : positionAttributes) {
			attribute.locate();
		}
		for (ShaderAttribute attribute : normalAttributes) {
			attribute.locate();
		}
		for (ShaderAttribute attribute : texCoordAttributes) {
			attribute.locate();
		}
	}

	@Override
	public void prepare() throws RenderException {
		if (matrices.owner != this) {
			if (matrices.owner != null) {
				matrices.owner.disableAttribs();
			}
			if (!compiled) compile();
			GLES20.glUseProgram(programHandle);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			for (Updatable updatable : updatables) {
				if (!updatable.update()) throw new RenderException();
			}
			matrices.owner = this;
		}
	}
}
