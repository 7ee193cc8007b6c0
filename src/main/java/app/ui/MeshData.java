/*
 * Flattens a Model into lists that ClientBuffers can read. All triangle index arrays are joined
 * into one array, in container order. Positions become four-float arrays divided by
 * containersScale, with a trailing 1. Normals are copied as they are, and texture coordinates are
 * divided by textureScale. An optional uniform scale is applied afterwards.
 */
package app.ui;

import java.util.ArrayList;

public class MeshData {
	public ArrayList<float[]> vertices = new ArrayList<float[]>();
	public ArrayList<float[]> normals = new ArrayList<float[]>();
	public ArrayList<float[]> texCoords = new ArrayList<float[]>();
	public short[] indices;

	public MeshData(Model model, float scale) {
		load(model);
		// A scale of 1 would leave every value unchanged, so that pass is skipped.
		if (scale != 1) {
			scale(scale);
		}
	}

	public void scale(float scaleValue) {
		for (int vertIndex = 0; vertIndex < vertices.size(); vertIndex++) {
			// Every component is multiplied, the trailing 1 included; ClientBuffers reads only the
			// first three.
			for (int componentIndex = 0; componentIndex < vertices.get(vertIndex).length; componentIndex++) {
				vertices.get(vertIndex)[componentIndex] = vertices.get(vertIndex)[componentIndex] * scaleValue;
			}
		}
	}

	void load(Model model) {
		int totalIndices = 0;
		for (Model.IndexBuffer element : model.trianglesContainers) {
			totalIndices += element.val.length;
		}
		// Sized to the sum of all container lengths, so the copy loop below fills the array
		// exactly.
		indices = new short[totalIndices];
		int copyPosition = 0;
		for (Model.IndexBuffer element : model.trianglesContainers) {
			System.arraycopy(element.val, 0, indices, copyPosition, element.val.length);
			copyPosition += element.val.length;
		}
		// Тип контейнера: 0 - вершины, 1 - нормали, 2 - текстурные координаты
		for (Model.VertexArray container : model.containers) {
			switch (container.type) {
				case Model.VERTEXES:
					// Reads three consecutive floats per position, so the container length is
					// expected to be a multiple of 3. For example, with containersScale 100 a raw
					// value of 250 becomes 2.5.
					for (int i = 0; i < container.val.length; i += 3) {
						vertices.add(new float[]{
								container.val[i] / model.containersScale,
								container.val[i + 1] / model.containersScale,
								container.val[i + 2] / model.containersScale,
								1});
					}
					break;
				case Model.NORMALS:
					for (int i = 0; i < container.val.length; i += 3) {
						normals.add(new float[]{
								container.val[i],
								container.val[i + 1],
								container.val[i + 2]});
					}
					break;
				case Model.TEXTURES:
					for (int i = 0; i < container.val.length; i += 2) {
						texCoords.add(new float[]{
								container.val[i] / model.textureScale,
								container.val[i + 1] / model.textureScale
						});
					}
					break;
			}
		}
	}
}
