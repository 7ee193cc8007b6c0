/*
 * Loads queued models on one background thread at a time, then swaps their client-side buffers for
 * VBO buffers when update runs. addModel puts models on the pending list. Each update starts a
 * thread for the first pending model if none is running, and the thread moves that model to the
 * finished list and clears loaderThread so the next update can start another. Models whose file
 * name contains ".db" are read from a SQLite database copied out of the app assets; others load
 * themselves. The lists, thread field and progress are changed under the loader's monitor.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ModelLoader {
    public final ArrayList<Model3D> pendingModels = new ArrayList();
    /**
     * Counts every model ever added and is never reduced here, so it serves as the total in the
     * progress fraction.
     */
    int addedCount;
    /**
     * Asset database names this loader has already copied, so each is copied at most once per
     * loader.
     */
    final ArrayList<String> loadedDatabases = new ArrayList();
    Thread loaderThread;
    public final ArrayList<Model3D> finishedModels = new ArrayList();
    /**
     * Loading progress from 0 to 0.95, pushed to the loading screen after each model.
     */
    float progress = 0.0f;

    static int getCacheKey() {
        return -1052642738;
    }

    SQLiteOpenHelper openDatabase(final String dbFileName) {
        // Databases live under the app's data directory. Before Jelly Bean MR1 the path is built
        // from the package name.
        final String dbPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? GameApp.getAppContext().getApplicationInfo().dataDir + "/databases/" : "/data/data/" + GameApp.getEngine().getAppPackageName() + "/databases/";
        final File dbDirectory = new File(dbPath);
        if (!dbDirectory.exists()) {
            dbDirectory.mkdir();
        }
        try {
            final File dbFile = new File(dbPath + dbFileName);
            // Copy the database out of the assets once per loader
            if (!this.loadedDatabases.contains(dbFileName)) {
                // A stale copy is deleted so the asset is written afresh.
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                final InputStream inputStream = GameApp.getAppContext().getAssets().open(dbFileName);
                try {
                    dbFile.createNewFile();
                    final FileOutputStream fos = new FileOutputStream(dbFile);
                    try {
                        // Copies in 1 KB chunks until read reports the end of the stream.
                        final byte[] buffer = new byte[1024];
                        while (true) {
                            final int length = inputStream.read(buffer);
                            if (length <= 0) {
                                break;
                            }
                            fos.write(buffer, 0, length);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    inputStream.close();
                }
                this.loadedDatabases.add(dbFileName);
                Logger.logDebug("MeshLoader", "copy  " + dbPath + "  " + dbFileName);
            }
            // The copy errors caught below are logged, and a helper is still returned.
            return new DbHelper(GameApp.getAppContext(), dbFileName);
        } catch (FileNotFoundException e) {
            GameApp.getEngine().getCrashReporter().logException(e, "openDB");
            return new DbHelper(GameApp.getAppContext(), dbFileName);
        } catch (IOException e) {
            GameApp.getEngine().getCrashReporter().logException(e, "openDB");
            return new DbHelper(GameApp.getAppContext(), dbFileName);
        }
    }

    /**
     * Reads one mesh from a group of tables named after table: faces from "_f", vertices from
     * "_v", normals from "_n", texture coordinates from "_t", and two scale values from table
     * itself. Returns null when the faces table is missing or empty, which is how frame loops find
     * their end.
     */
    Model readModel(final SQLiteDatabase db, final String table) {
        final Model mesh = new Model();
        Cursor scales = null;
        Cursor faces;
        try {
            faces = db.query(table + "_f", null, null, null, null, null, null);
        } catch (SQLiteException e) {
            return null;
        }
        if (faces.moveToFirst()) {
            do {
                final Model.IndexBuffer triangle = mesh.new IndexBuffer();
                // Each face row holds nine shorts, read in column order.
                triangle.val = new short[9];
                for (int j = 0; j < 9; ++j) {
                    triangle.val[j] = faces.getShort(j);
                }
                mesh.trianglesContainers.add(triangle);
            } while (faces.moveToNext());
        }
        faces.close();
        if (mesh.trianglesContainers.isEmpty()) {
            return null;
        }
        final Cursor vertexes = db.query(table + "_v", null, null, null, null, null, null);
        if (vertexes.moveToFirst()) {
            do {
                final Model.VertexArray vertex = mesh.new VertexArray();
                vertex.val = new short[3];
                vertex.type = Model.VERTEXES;
                for (int k = 0; k < 3; ++k) {
                    vertex.val[k] = vertexes.getShort(k);
                }
                mesh.containers.add(vertex);
            } while (vertexes.moveToNext());
        }
        vertexes.close();
        final Cursor normals = db.query(table + "_n", null, null, null, null, null, null);
        if (normals.moveToFirst()) {
            do {
                final Model.VertexArray normal = mesh.new VertexArray();
                normal.val = new short[3];
                normal.type = Model.NORMALS;
                for (int l = 0; l < 3; ++l) {
                    normal.val[l] = normals.getShort(l);
                }
                mesh.containers.add(normal);
            } while (normals.moveToNext());
        }
        normals.close();
        final Cursor textures = db.query(table + "_t", null, null, null, null, null, null);
        if (textures.moveToFirst()) {
            do {
                final Model.VertexArray texCoord = mesh.new VertexArray();
                texCoord.val = new short[2];
                texCoord.type = Model.TEXTURES;
                for (int n = 0; n < 2; ++n) {
                    texCoord.val[n] = textures.getShort(n);
                }
                mesh.containers.add(texCoord);
            } while (textures.moveToNext());
        }
        textures.close();
        try {
            // The scale row is optional: a failed query leaves the mesh's default scales.
            scales = db.query(table, null, null, null, null, null, null);
            if (scales.moveToFirst()) {
                // Column 0 is the vertex scale, column 1 the texture scale.
                mesh.containersScale = scales.getFloat(0);
                mesh.textureScale = scales.getFloat(1);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (scales != null) {
            scales.close();
        }
        return mesh;
    }

    public synchronized void addModel(Model3D model) {
        pendingModels.add(model);
        addedCount++;
    }

    /**
     * True only when nothing is waiting to load or to be converted.
     */
    public synchronized boolean isIdle() {
        return pendingModels.isEmpty() && finishedModels.isEmpty();
    }

    synchronized void update() {
        // Only one loader thread exists at a time. The thread clears this field itself when it
        // finishes.
        if (!pendingModels.isEmpty() && loaderThread == null) {
            loaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Model3D model;
                    synchronized (ModelLoader.this) {
                        // The model stays in pendingModels while it loads, so isIdle stays false
                        // until it is finished.
                        model = pendingModels.get(0);
                    }
                    if (model.dbFile.contains(".db")) {
                        loadModel(model);
                    } else {
                        model.load(ModelLoader.this);
                    }
                    synchronized (ModelLoader.this) {
                        finishedModels.add(model);
                        pendingModels.remove(model);
                        loaderThread = null;
                        // With 10 added and 4 pending, progress is 0.95 - 0.38 = 0.57. With two or
                        // fewer added, it is left unchanged.
                        if (addedCount > 2) {
                            progress = 0.95f - (pendingModels.size() * 0.95f / addedCount);
                        }
                    }
                    if (GameApp.getEngine().getGameView().renderer.screenController.currentFragment != null && (GameApp.getEngine().getGameView().renderer.screenController.currentFragment instanceof LoadingScreen)) {
                        ((LoadingScreen) GameApp.getEngine().getGameView().renderer.screenController.currentFragment).loadingLabel.setProgress(progress);
                    }
                }
            });
            loaderThread.start();
        }
        if (!finishedModels.isEmpty()) {
            // Walks backwards so removing index j does not shift entries still to be visited. A
            // model whose conversion throws is reported and left in the list, so the next update
            // tries it again.
            for (int j = finishedModels.size() - 1; j >= 0; --j) {
                try {
                    Model3D mesh = finishedModels.get(j);
                    if (mesh != null) {
                        for (int i = 0; i < mesh.meshes.size(); ++i) {
                            ModelDrawer cb = mesh.meshes.get(i);
                            if (cb instanceof ClientBuffers) {
                                // A null result keeps the client-side buffers for that frame.
                                VboBuffers vb = VboBuffers.create((ClientBuffers) cb);
                                if (vb != null) {
                                    mesh.meshes.set(i, vb);
                                }
                            }
                        }
                    }
                    finishedModels.remove(j);
                } catch (Throwable e) {
                    GameApp.getEngine().getCrashReporter().reportException(e);
                }
            }
        }
    }

    /**
     * Reads frames startIndex, startIndex+1 and onward with readModel until one returns null, with
     * no frame cap, or reads the single table when startIndex is negative. Any error is logged and
     * isLoaded keeps its previous value. The database and helper are closed either way.
     */
    void loadModel(Model3D mm) {
        SQLiteOpenHelper sqLiteOpenHelper = null;
        SQLiteDatabase db = null;
        try {
            sqLiteOpenHelper = openDatabase(mm.dbFile);
            db = sqLiteOpenHelper.getReadableDatabase();
            if (mm.startIndex >= 0) {
                int i = mm.startIndex;
                while (true) {
                    String tableName = mm.tableName + i;
                    Model mesh = readModel(db, tableName);
                    if (mesh == null) {
                        break;
                    }
                    ClientBuffers cb = ClientBuffers.create(new MeshData(mesh, mm.preScale));
                    mm.meshes.add(cb);
                    i++;
                }
            } else {
                Model mesh = readModel(db, mm.tableName);
                if (mesh != null) {
                    ClientBuffers cb = ClientBuffers.create(new MeshData(mesh, mm.preScale));
                    mm.meshes.add(cb);
                }
            }
            mm.isLoaded = !mm.meshes.isEmpty();
        } catch (Throwable e) {
            GameApp.getEngine().getCrashReporter().logException(e, "loadframes");
        } finally {
            if (db != null) {
                db.close();
            }
            if (sqLiteOpenHelper != null) {
                sqLiteOpenHelper.close();
            }
        }
    }
}
