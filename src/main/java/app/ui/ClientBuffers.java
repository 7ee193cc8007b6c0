/*
 * Expands indexed mesh data into flat per-vertex float buffers in native byte order, so OpenGL can
 * read them straight from client memory. The constructor derives the counts and the normal and
 * texture flags from a MeshData. It then calls fill, which writes the corners of each triangle in
 * sequence. Each bind method rewinds one buffer and points a vertex attribute at it.
 */
package app.ui;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ClientBuffers extends ModelDrawer {
	FloatBuffer vertexBuffer;
	FloatBuffer normalBuffer;
	FloatBuffer texCoordBuffer;

	public ClientBuffers(MeshData list) {
		// Each triangle uses nine index slots, so one triangle with 9 indices gives vertexCount 3
		// and triangleCount 1.
		triangleCount = (vertexCount = list.indices.length / 3) / 3;
		hasNormals = !list.normals.isEmpty();
		hasTexCoords = !list.texCoords.isEmpty();
		fill(list);
	}

	/**
	 * Logs the failure and returns null instead of throwing, so callers must check the result.
	 */
	public static ClientBuffers create(MeshData list1) {
		try {
			return new ClientBuffers(list1);
		} catch (Throwable ex) {
			Logger.logThrowable(ex);
			return null;
		}
	}

	@Override
	void bindNormals(GlDrawable program, int handle) {
		((Buffer) normalBuffer).position(0);
		program.enableAttrib(handle);
		GLES20.glVertexAttribPointer(handle, 3, GLES20.GL_FLOAT, true, 0, normalBuffer);
	}

	public void fill(MeshData list1) {
		// The buffer holds three floats per corner, so one triangle needs 9 floats. Direct,
		// native-order storage lets GL read it without a copy.
		vertexBuffer = ByteBuffer.allocateDirect(vertexCount * 3 * Model.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		if (hasNormals) {
			normalBuffer = ByteBuffer.allocateDirect(vertexCount * 3 * Model.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}
		if (hasTexCoords) {
			texCoordBuffer = ByteBuffer.allocateDirect(vertexCount * 2 * Model.BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}
		// Each pass writes one triangle. Slots 0–2 pick positions, 3–5 pick normals and 6–8 pick
		// texture coordinates. Only the first three of each four-float position are copied.
		for (int i = 0; i < list1.indices.length / 9; i++) {
			vertexBuffer.put(list1.vertices.get(list1.indices[i * 9]), 0, 3);
			vertexBuffer.put(list1.vertices.get(list1.indices[i * 9 + 1]), 0, 3);
			vertexBuffer.put(list1.vertices.get(list1.indices[i * 9 + 2]), 0, 3);

			if (hasNormals) {
				int[] triangleNormalIndexes = new int[]{list1.indices[i * 9 + 3], list1.indices[i * 9 + 4],
						list1.indices[i * 9 + 5]};
				for (int j = 0; j < 3; j++) {
					// Every normal is normalized before it is written, three floats per corner.
					Vector3 normal = new Vector3(list1.normals.get(triangleNormalIndexes[j]));
					normal.normalize();
					normalBuffer.put(normal.component);
				}
			}
			if (hasTexCoords) {
				// Texture coordinate entries are two-float arrays, which matches the two floats
				// per corner reserved above.
				texCoordBuffer.put(list1.texCoords.get(list1.indices[i * 9 + 6]));
				texCoordBuffer.put(list1.texCoords.get(list1.indices[i * 9 + 7]));
				texCoordBuffer.put(list1.texCoords.get(list1.indices[i * 9 + 8]));
			}
		}
		((Buffer) vertexBuffer).position(0);
		if (hasNormals) {
			((Buffer) normalBuffer).position(0);
		}
		if (hasTexCoords) {
			((Buffer) texCoordBuffer).position(0);
		}
	}

	@Override
	void bindTexCoords(GlDrawable program, int handle) {
		((Buffer) texCoordBuffer).position(0);
		program.enableAttrib(handle);
		GLES20.glVertexAttribPointer(handle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
	}

	@Override
	void bindVertices(GlDrawable program, int handle) {
		((Buffer) vertexBuffer).position(0);
		program.enableAttrib(handle);
		GLES20.glVertexAttribPointer(handle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
	}
}
