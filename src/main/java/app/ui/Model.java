/*
 * Holds model data as short arrays: vertex arrays and index buffers. make creates a model class by
 * name through reflection.
 */
package app.ui;

import java.util.ArrayList;

public class Model
{
    static final int BYTES_PER_FLOAT = 4;
    public static final int VERTEXES=0, NORMALS=1, TEXTURES=2;
    public float containersScale = 1, textureScale = 1024;
    public ArrayList<VertexArray> containers = new ArrayList();
    public ArrayList<IndexBuffer> trianglesContainers = new ArrayList();
    ArrayList<Model> subMashs;

    /**
     * Builds the class name from the app package, "Models", directory and name, so directory "a"
     * and name "B" give the package name + ".Models.a.B". A missing class or constructor, or any
     * other failure, yields null.
     */
    public static Model make(String directory, String name)
    {
        Model model = null;
        try {model = (Model) Class.forName(GameApp.getAppContext().getPackageName()+".Models."+directory+"."+name).getDeclaredConstructor().newInstance();}
        catch (Throwable th) {model = null;}
        return model;
    }

    /**
     * createArrays runs inside the constructor, so an override runs before the subclass's own
     * field initializers.
     */
    public Model() {createArrays();}

    public void createArrays() {}
    
    public class VertexArray
    {
        public int type; public short[] val;
    }

    public class IndexBuffer
    {
        public short[] val;
    }
}
