/*
 * Describes a model stored as one table or as numbered frame tables, and turns its data into
 * drawable meshes. Two of the constructors queue the model on a ModelLoader, which later calls
 * load or reads the frames itself. load fills meshes with client-side buffers and sets isLoaded.
 * preScale, adjusted by normalizeScale, is applied as each MeshData is built.
 */
package app.ui;

import java.util.ArrayList;

public class Model3D {
    public boolean isLoaded;
    public boolean normalizeScale;
    public boolean showBackFaces;
    public boolean dirty;
    /**
     * One drawer per frame, in frame order. A non-empty list makes load return at once.
     */
    public ArrayList<ModelDrawer> meshes;
    public String dbFile;
    public String tableName;
    /**
     * First frame number appended to tableName. A negative value means a single unnumbered table.
     */
    public int startIndex;
    public float preScale;
    float textureScale;
    private String cachedString;

    public Model3D() {
        this.normalizeScale = false;
        this.meshes = new ArrayList();
        this.dbFile = "";
        this.tableName = "";
        this.preScale = 1.0f;
        this.textureScale = 1.0f;
    }

    public Model3D(final ModelLoader loader, final String dbFile, final String tableName, final int startIndex) {
        this.normalizeScale = false;
        this.meshes = new ArrayList();
        this.dbFile = "";
        this.tableName = "";
        this.preScale = 1.0f;
        this.textureScale = 1.0f;
        this.startIndex = startIndex;
        this.dbFile = dbFile;
        this.tableName = tableName;
        loader.addModel(this);
    }

    public Model3D(final String dbFile, final String tableName, final int startIndex) {
        this.normalizeScale = false;
        this.meshes = new ArrayList();
        this.dbFile = "";
        this.tableName = "";
        this.preScale = 1.0f;
        this.textureScale = 1.0f;
        this.startIndex = startIndex;
        this.dbFile = dbFile;
        this.tableName = tableName;
        // Registers with the renderer's mesh loader instead of a passed one.
        GameApp.getEngine().getGameView().renderer.meshLoader.addModel(this);
    }

    public String getDescription() {
        return new StringBuilder(this.dbFile).append(", ").append(this.tableName).toString();
    }

    public void load(final ModelLoader loader) {
        if (!this.meshes.isEmpty()) {
            return;
        }
        try {
            if (this.startIndex >= 0) {
                final int maxIterations = 1000;
                final ArrayList<Model> fs = new ArrayList<>();
                // Reads tableName plus the frame number, then the next number, until make returns
                // null or 1000 frames have been read.
                for (int frame = this.startIndex; frame < this.startIndex + maxIterations; ++frame) {
                    final Model mesh = Model.make(this.dbFile, this.tableName + frame);
                    if (mesh == null) {
                        break;
                    }
                    fs.add(mesh);
                }
                if (this.normalizeScale) {
                    float maxSize = 0.0f;
                    for (int m = 0; m < fs.size(); ++m) {
                        // Each ratio is 30000 over the frame's scale, so a frame scaled 15000
                        // gives 2, and preScale 1 becomes 0.5. The largest ratio, which comes from
                        // the smallest scale, wins.
                        maxSize = Math.max(maxSize, 30000.0f / fs.get(m).containersScale);
                    }
                    this.preScale /= maxSize;
                }
                for (int n = 0; n < fs.size(); ++n) {
                    final ClientBuffers cb = ClientBuffers.create(new MeshData(fs.get(n), this.preScale));
                    this.meshes.add(cb);
                }
            } else {
                final Model mesh2 = Model.make(this.dbFile, this.tableName);
                if (mesh2 != null) {
                    if (this.normalizeScale) {
                        // Same rule for one mesh: a scale of 60000 gives 0.5, which doubles
                        // preScale.
                        this.preScale /= 30000.0f / mesh2.containersScale;
                    }
                    final ClientBuffers cb2 = ClientBuffers.create(new MeshData(mesh2, this.preScale));
                    this.meshes.add(cb2);
                }
            }
        } catch (Exception e) {
            // A failure is reported only when no frame loaded. Frames read before the failure are
            // kept.
            if (this.meshes.isEmpty()) {
                GameApp.getEngine().getCrashReporter().reportMessage("Model3D", this.dbFile + " " + this.tableName + " " + this.startIndex + "  was loaded " + this.meshes.size() + " frames");
            }
        }
        this.isLoaded = !this.meshes.isEmpty();
    }

    @Override
    public String toString() {
        // built anew each time: the load state and the scales change after the first call
        this.cachedString = "Model3D  " + this.dbFile + "  " + this.tableName + "\nisLoaded=" + this.isLoaded + "\nshowBackFaces=" + this.showBackFaces + "\nstartIndex=" + this.startIndex + "\npreScale=" + this.preScale + "\ntextureScale=" + this.textureScale + "\nMeshs:";
        return this.cachedString;
    }
}
