/*
 * Fills the engine's ad id list, promo data and server lists from a line-based settings file. init
 * first installs defaults (ad ids 0, 3 and 10, plus either a host pair stored in preferences or a
 * built-in list of rate and file servers). It then calls loadSettings, which downloads the
 * settings file from those file servers, parses it and queues a promo image download on the worker
 * pool. A non-empty file replaces the default ad ids, but its server entries are appended after
 * the servers already listed. setDefaultAdPriority has to run first, because downloadFile only
 * tries the servers already in fileServers.
 */
package app.ui;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class AdSettings {
    /**
     * The rate downloader in NetworkSettings blocks on this future before connecting, but only
     * when it is non-null.
     */
    Future settingsTask;
    /**
     * Each line has the form header[type]value. readFile returns an empty list when the file can't
     * be read, so the false result covers both a missing and an empty file. The method returns
     * true once all lines have been visited, even if every line failed.
     */
    private boolean readSettingsFile() {
        Logger.logDebug("SETTINGS", "start read settingsMessage file");
        try {
            ArrayList<String> lines = GameApp.getEngine().network.fileHelper.readFile("ad_settings.txt", GameApp.getEngine());
            if (lines == null || lines.isEmpty()) return false;
            // рекламное сообщение
            GameApp.getEngine().getAdControl().adIds.clear();
            for (String s : lines) {
                try {
                    // A line without "[" makes indexOf return -1, so substring throws and the
                    // inner catch skips only that line.
                    String header = s.substring(0, s.indexOf("["));
                    // header is "=" + package name; a header of one char or less applies to every app
                    boolean myMessage = !(header.length() > 1 && (!header.substring(1).equalsIgnoreCase(GameApp.getAppContext().getPackageName()) || !header.substring(0, 1).equalsIgnoreCase("=")));
                    // For example, "=other.pkg[exit]x" is skipped in every app but other.pkg,
                    // "[exit]x" applies everywhere, and a header longer than one char that does
                    // not start with "=" is skipped.
                    if (!myMessage) continue;
                    // The type is the text between the first "[" and the first "]".
                    String type = s.substring(s.indexOf("[") + 1, s.indexOf("]"));
                    // A type name not matched below leaves -1, so the default branch hands the
                    // type and the whole line to the engine.
                    int adType = -1;
                    switch (type) {
                        case "interstitial":
                            adType = 0;
                            break;
                        case "exit":
                            adType = 1;
                            break;
                        case "myAds":
                            adType = 2;
                            break;
                        case "javaServer":
                            adType = 3; // Java Server
                            break;
                        case "fileServer":
                            adType = 4; // Site server
                            break;
                        case "admob_rewarded":
                            adType = 5;
                            break;
                    }
                    switch (adType) {
                        case 1 : // exit: app to promote
                            GameApp.getEngine().getAdControl().promo.appToPromote = s.substring(s.indexOf("]") + 1);
                            break;
                        case 0 : // interstitial
                            // For example, "[interstitial]3" appends ad id 3. A value that is not
                            // a number throws, and only this line is dropped.
                            Integer x = Integer.parseInt(s.substring(s.indexOf("]") + 1));
                            GameApp.getEngine().getAdControl().adIds.add(x);
                            break;
                        case 3: // Java
                            // Host and port are split at the last colon, so
                            // "[javaServer]rates.host:5000" yields host "rates.host" and port
                            // 5000.
                            String ip = s.substring(s.indexOf("]") + 1, s.lastIndexOf(":"));
                            int port = Integer.parseInt(s.substring(s.lastIndexOf(":") + 1));
                            GameApp.getEngine().network.javaServers.add(GameApp.getEngine().network.new ServerAddress(ip, port));
                            break;
                        case 4 : // file
                            String site = s.substring(s.indexOf("]") + 1, s.lastIndexOf(":"));
                            int siteport = Integer.parseInt(s.substring(s.lastIndexOf(":") + 1));
                            GameApp.getEngine().network.fileServers.add(GameApp.getEngine().network.new ServerAddress(site, siteport));
                            break;
                        case 2: // my ads
                            GameApp.getEngine().getAdControl().promo.relatedApps.add(s.substring(s.indexOf("]") + 1));
                            break;
                        case 5: // admob_rewarded: nothing to apply
                            break;
                        default:
                            GameApp.getEngine().applySetting(type, s);
                            break;
                    }

                } catch (Throwable throwable) {
                    Logger.logThrowable(throwable);
                }
            }
            // True even when some lines were skipped because they threw.
            return true;
        } catch (Throwable throwable) {
            Logger.logThrowable(throwable);
        }
        return false;
    }

    /**
     * Appends to the server lists without clearing them, so each call adds another set of entries.
     */
    private void setDefaultAdPriority() {
        Logger.logDebug("SETTINGS", "set defoults ADPriority");
        GameApp.getEngine().getAdControl().adIds.clear();
        GameApp.getEngine().getAdControl().adIds.add(0);
        GameApp.getEngine().getAdControl().adIds.add(3);
        GameApp.getEngine().getAdControl().adIds.add(10);

        // "host:port host:port" points the rates server and the file server at other machines than the built-in ones
        String servers = SettingsPrefs.getString("servers", GameApp.getAppContext());
        if (servers != null) {
            String rates = servers.substring(0, servers.indexOf(" "));
            GameApp.getEngine().network.javaServers.add(GameApp.getEngine().network.new ServerAddress(rates.substring(0, rates.lastIndexOf(":")), Integer.parseInt(rates.substring(rates.lastIndexOf(":") + 1))));
            GameApp.getEngine().network.fileServers.add(GameApp.getEngine().network.new ServerAddress("http://" + servers.substring(servers.indexOf(" ") + 1), 80));
            // Returning here means a stored value takes the place of the built-in server lists.
            return;
        }

        // The rate downloader tries these in list order and stops at the first that answers.
        GameApp.getEngine().network.javaServers.add(GameApp.getEngine().network.new ServerAddress("203.0.113.10", 36487));
        GameApp.getEngine().network.javaServers.add(GameApp.getEngine().network.new ServerAddress("203.0.113.11", 36487));
        GameApp.getEngine().network.javaServers.add(GameApp.getEngine().network.new ServerAddress("ads.example", 36487));

        // downloadFile also tries these in list order and stops after the first complete download.
        GameApp.getEngine().network.fileServers.add(GameApp.getEngine().network.new ServerAddress("http://ads.example", 80));
        GameApp.getEngine().network.fileServers.add(GameApp.getEngine().network.new ServerAddress("http://ads-mirror.example", 80));
        GameApp.getEngine().network.fileServers.add(GameApp.getEngine().network.new ServerAddress("http://203.0.113.10", 80));
        GameApp.getEngine().network.fileServers.add(GameApp.getEngine().network.new ServerAddress("http://203.0.113.11", 80));


    }

    /**
     * The defaults must come first, since loadSettings downloads from the file servers they
     * install.
     */
    void init() {
        setDefaultAdPriority();
        loadSettings();
    }
    /**
     * Download and parse run on the calling thread. If every download fails, the earlier saved
     * copy stays on disk and is parsed again. Only the image step is queued.
     */
    void loadSettings() {
        GameApp.getEngine().network.fileHelper.downloadFile("ad_settings.txt");
        readSettingsFile();
        downloadPromoImage();
    }

    void downloadPromoImage() {

        GameApp.getEngine().workerPool.execute(new Runnable() {
            @Override
            public void run() {

                // The interrupt checks let a cancelled task stop before it does any network work.
                if (Thread.currentThread().isInterrupted())
                    return;

                // Skips the download when the image for the current appToPromote was already
                // loaded. A null appToPromote downloads nothing.
                if (GameApp.getEngine().getAdControl().promo.appToPromote != null)
                if (GameApp.getEngine().getAdControl().promo.appToPromote.equals(GameApp.getEngine().getAdControl().promo.promotedPackage)) {
                    Logger.logDebug("SETTINGS", "MainActivity.adsControl.myAD.appToPromoute.equals(MainActivity.adsControl.myAD.appToPromouteLoadedImage)");
                    return;
                }
                if (Thread.currentThread().isInterrupted())
                    return;

                if (GameApp.getEngine().getAdControl().promo.appToPromote != null) {
                    // The image is named after the promoted package plus ".jpg" and comes from the
                    // same server path. The loader then runs on this worker thread.
                    GameApp.getEngine().network.fileHelper.downloadFile(GameApp.getEngine().getAdControl().promo.appToPromote + ".jpg");
                    GameApp.getEngine().getAdControl().promo.loader.run();
                }
            }
        });
    }
}
