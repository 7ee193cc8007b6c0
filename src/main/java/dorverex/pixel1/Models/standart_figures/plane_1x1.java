/*
 * Fills the model's containers with the four corners of a flat square, four texture coordinates
 * and a single normal. It then adds two index buffers that split the square into triangles 0-1-2
 * and 0-2-3.
 */
package dorverex.pixel1.Models.standart_figures;

import app.ui.Model;

/**
 * Единичный квадрат: центр в нуле, сторона 1, текстура 0..1, нормаль +z.
 */
public class plane_1x1 extends Model {
    @Override
    public void createArrays() {
        containersScale = 2;
        textureScale = 1;
        short[][] vertexes = {{-1, -1, 0}, {1, -1, 0}, {1, 1, 0}, {-1, 1, 0}};
        // v runs opposite to y: the bottom corners (y −1) take v 1, and the top corners take v 0.
        short[][] textures = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            add(VERTEXES, vertexes[i]);
            add(TEXTURES, textures[i]);
        }
        add(NORMALS, new short[]{0, 0, 1});
        // two triangles: vertex, normal and texture indices of each corner
        IndexBuffer first = new IndexBuffer();
        first.val = new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2};
        trianglesContainers.add(first);
        IndexBuffer second = new IndexBuffer();
        second.val = new short[]{0, 2, 3, 0, 0, 0, 0, 2, 3};
        trianglesContainers.add(second);
    }

    private void add(int type, short[] values) {
        VertexArray array = new VertexArray();
        array.type = type;
        array.val = values;
        containers.add(array);
    }
}
