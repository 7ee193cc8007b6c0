/*
 * Sets a four-component colour uniform for each drawn node: the node's own colour when it has one,
 * otherwise the program's default colour.
 */
package app.ui;

import android.opengl.GLES20;

class ColorUniformSetter extends ShaderProgram.VertexUniform {
	final ShaderProgram shaderProgram;

	ColorUniformSetter(ShaderProgram shaderProgram, String name, ShaderDataType type, float[] def) {
		// VertexUniform is an inner class of ShaderProgram, so the super call must be qualified
		// with an enclosing instance.
		shaderProgram.super(name, type, def);
		this.shaderProgram = shaderProgram;
	}

	@Override
	public void onResult(ModelDrawer[] models, RenderNode node) {
		if (node.color == null) {
			GLES20.glUniform4fv(location, 1, shaderProgram.color, 0);
		} else {
			GLES20.glUniform4fv(location, 1, node.color, 0);
		}
	}
}
