/*
 * Uploads a ClientBuffers mesh into GPU buffer objects and binds attributes from them. The private
 * constructor uploads each client buffer with GL_STATIC_DRAW and copies the counts and flags.
 * create wraps the constructor, logs any failure and returns null. Each bind method binds its
 * buffer, sets the attribute at offset 0 and unbinds again.
 */
package app.ui;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class VboBuffers extends ModelDrawer {
	int vertexVbo;
	int normalVbo;
	int texCoordVbo;

	private VboBuffers(ClientBuffers cb) {

		vertexVbo = uploadBuffer(cb.vertexBuffer);
		// Absent normals or texture coordinates give −1, and the hasNormals and hasTexCoords flags
		// copied below tell whether these ids are real.
		normalVbo = uploadBuffer(cb.normalBuffer);
		texCoordVbo = uploadBuffer(cb.texCoordBuffer);
		vertexCount = cb.vertexCount;
		triangleCount = cb.triangleCount;
		hasNormals = cb.hasNormals;
		hasTexCoords = cb.hasTexCoords;
	}

	public static VboBuffers create(ClientBuffers cb) {
		try {
			return new VboBuffers(cb);
		} catch (Throwable ex) {
			Logger.logThrowable(ex);
			return null;
		}
	}

	int uploadBuffer(FloatBuffer in) {
		if (in == null) {
			return -1;
		}
		int[] pointer = new int[1];

		GLES20.glGenBuffers(1, pointer, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pointer[0]);
		// The size is capacity times BYTES_PER_FLOAT, so the whole buffer is uploaded whatever its
		// position. Like every GL call, this needs a current GL context.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, in.capacity() * Model.BYTES_PER_FLOAT, in, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		return pointer[0];
	}

	@Override
	void bindNormals(GlDrawable program, int handle) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, normalVbo);
		program.enableAttrib(handle);
		GLES20.glVertexAttribPointer(handle, 3, GLES20.GL_FLOAT, false, 0, 0);
		// Unbinding right away is allowed because the attribute keeps the buffer that was bound
		// when the pointer was set.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	@Override
	void bindTexCoords(GlDrawable program, int handle) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
		program.enableAttrib(handle);
		GLES20.glVertexAttribPointer(handle, 2, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	@Override
	void bindVertices(GlDrawable program, int handle) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
		program.enableAttrib(handle);
		GLES20.glVertexAttribPointer(handle, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
}
