/*
 * Holds the rate and file server lists that the ad settings code fills, downloads files over HTTP
 * into app storage, and fetches game rates over a socket. reset closes the current socket, cancels
 * rates through the engine and builds a new SocketClient. The SocketClient constructor cancels any
 * unfinished download and submits a new one to the worker pool. That task waits for the settings
 * future when it is set, then tries each rate server in order. For each one it sends a hello line
 * and parses one reply line into GameRate records, which go to the menu screen if it is showing.
 */
package app.ui;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class NetworkSettings {
    /**
     * List order is the order in which servers are tried. Entries are only ever appended.
     */
    ArrayList<ServerAddress> javaServers = new ArrayList<>();
    ArrayList<ServerAddress> fileServers = new ArrayList<>();
    private SocketClient socketClient;
    /**
     * The field lives on the outer object, so every new SocketClient sees the previous download's
     * future and can cancel it.
     */
    private Future connectTask;
    FileHelper fileHelper = new FileHelper();
    /**
     * Two random ints are joined as decimal text, so 12 and -345 give "12-345". The id is stored,
     * so later runs send the same one.
     */
    private String getDeviceId(){
        String deviceId = SettingsPrefs.getString("device_id", GameApp.getAppContext());
        if (deviceId == null) {
            deviceId = new Random().nextInt() + "" + new Random().nextInt();
            SettingsPrefs.putString("device_id", GameApp.getAppContext(), deviceId);
        }
        return deviceId;
    }
    /**
     * Closing the old socket makes a read blocked on it throw, which frees that download's thread
     * before the new client starts another.
     */
    void reset(){
        if (socketClient!=null) socketClient.closeSocket();
        GameApp.getEngine().cancelRates();
        socketClient = new SocketClient();
    }
    /**
     * An immutable host and port pair. It is an inner class, so it is created through an instance,
     * as in network.new ServerAddress.
     */
    class ServerAddress{
        private final String host;
        private final int port;

        ServerAddress(String host,int port){
            this.host = host;
            this.port = port;
        }

    }

    class FileHelper {
        /**
         * openFileInput reads from the app's private files dir, where downloadFile writes. A
         * missing file raises an IOException, which is caught, so callers get an empty list and
         * never null.
         */
        ArrayList<String> readFile(String filePath, Activity activity) {
            ArrayList<String> lines = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(activity.openFileInput(filePath)))) {
                String s;
                lines = new ArrayList<>();
                while ((s = in.readLine()) != null) {
                    // Both tests reject only the empty string, so lines of spaces are kept.
                    if (!s.equalsIgnoreCase("") && s.length() != 0) lines.add(s);
                }
                Logger.logTrace("FileHelper", filePath + " read success. ");
            } catch (IOException ex) {
                Logger.logDebug("FileHelper", "readFile " + filePath);
                ex.printStackTrace();
            }
            return lines;
        }

        /**
         * A server that fails at any step is logged and the next one is tried. Nothing reports
         * whether any server succeeded.
         */
        void downloadFile(String fileName) {
            for (ServerAddress fileServer : fileServers) {
                try {
                    URL url = new URL(fileServer.host + "/ad_settings/" + fileName);
                    Logger.log("FileHelper", "file " + fileName + "  -start dawnloadFile " + url);
                    URLConnection connection = url.openConnection();
                    // A connect waits up to 10 s and each read up to 5 s before the attempt fails
                    // over to the next server.
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(10000);
                    InputStream is = connection.getInputStream();
                    BufferedInputStream inputStream = new BufferedInputStream(is, 5 * 1024);
                    try {
                        // The old file is deleted only after the input stream has opened, so
                        // attempts that fail earlier leave the previous copy for readFile.
                        File outputFileStream = new File(GameApp.getAppContext().getFilesDir() + "/" + fileName);
                        if (outputFileStream.exists()) outputFileStream.delete();
                        outputFileStream.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFileStream);
                        try {
                            byte buff[] = new byte[5 * 1024];

                            int read;
                            while ((read = inputStream.read(buff)) != -1) {
                                fileOutputStream.write(buff, 0, read);
                            }
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    Logger.log("FileHelper", "file " + fileName + "  -complete dawnloadFile " + url);
                    // Stops after the first server whose download completes.
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * One instance is made per reset, and its constructor starts the download at once. socket,
     * reader and writer are set by connect and reused for each server tried.
     */
    class SocketClient {
        private Socket socket;
        private BufferedReader reader;
        private PrintWriter writer;

        @SuppressWarnings("WeakerAccess")
        class GameRate {
            int gameId;
            int rate;
            String name;

            GameRate(int gameId, int rate, String name) {
                this.gameId = gameId;
                this.rate = rate;
                this.name = name;
            }
        }

        SocketClient() {
            // downloads game rates from the first java server that answers
            Callable gameRatesDownloader = new Callable() {
                @Override
                public Boolean call() {

                    // Waiting lets ad settings finish filling javaServers first. An
                    // ExecutionException is only logged, and the loop runs with whatever servers
                    // are listed.
                    if (GameApp.getEngine().adSettings.settingsTask != null) {
                        try {
                            GameApp.getEngine().adSettings.settingsTask.get();
                        } catch (ExecutionException | InterruptedException ex) {
                            Logger.logThrowable(ex);
                            // cancelled while waiting: keep the interrupt and connect to no server
                            if (ex instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                                return false;
                            }
                        }
                    }

                    Logger.logTrace("Network_Log", "GameRatesDawnloader started myJavaServers.size()=" + javaServers.size());
                    for (final ServerAddress javaServer : javaServers) {
                        try {
                            Logger.logTrace("Network_Log", "GameRatesDawnloader started " + javaServer.host);
                            connect(javaServer.host, javaServer.port);
                            if (reader == null) continue;
                            if (writer == null) continue;
                            // These checks let connectTask.cancel(true) from a later reset end the
                            // loop between steps.
                            if (Thread.currentThread().isInterrupted()) return false;
                            Logger.logTrace("Network_Log", "GameRatesDawnloader Socket connection created " + javaServer.host);

                            sendHello();

                            if (Thread.currentThread().isInterrupted()) return false;

                            // close socket after 2 seconds
                            Runnable close = new Runnable() {
                                @Override
                                public void run() {
                                    // The current socket is captured before sleeping, so only the
                                    // socket opened for this server is closed. Closing it unblocks
                                    // readLine in readRates, which puts a limit of about 2 s on a
                                    // silent server. If the sleep is interrupted, the socket is
                                    // closed at once.
                                    Socket socket1 = socket;
                                    try {
                                        TimeUnit.SECONDS.sleep(2);
                                    } catch (InterruptedException e) {
                                        Logger.logThrowable(e);
                                    }
                                    Logger.logTrace("Network_Log", "GameRatesDawnloader checker timeout");
                                    if (!socket1.isClosed()) {
                                        try {
                                            Logger.logTrace("Network_Log", "GameRatesDawnloader checker close socket");
                                            socket1.close();
                                        } catch (IOException ex) {

                                            Logger.logThrowable(ex);
                                        }
                                    }
                                }
                            };
                            // This runs on a worker so that this thread can block in readRates
                            // meanwhile.
                            GameApp.getEngine().runOnWorker(close);


                            // grab data
                            Logger.logTrace("Network_Log", "GameRatesDawnloader sendRequest " + javaServer.host);

                            // A false result closes the socket and moves on to the next server. A
                            // true result ends the task.
                            if (readRates()) {
                                Logger.logTrace("Network_Log", "GameRatesDawnloader ends " + javaServer.host);
                                closeSocket();
                                return true;
                            }

                        } catch (Exception | Error throwableTopLevel) {
                            // The error goes to the crash reporter, and the loop then closes the
                            // socket and tries the next server.
                            GameApp.getEngine().getCrashReporter().logException(throwableTopLevel, "Exception in GameRatesDawnloader run");
                        }
                        closeSocket();
                    }
                    // Returns true even when every server failed.
                    return true;
                }
            };

            // cancel a previous download that is still running
            if (
                    connectTask != null) if (!connectTask.isDone()) {
                connectTask.cancel(true);
            }
            // The new future replaces the old one, so the next reset cancels this download.
            connectTask = GameApp.getEngine().workerPool.submit(gameRatesDownloader);
        }

        private void closeSocket() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Logger.logThrowable(e);
            }
        }

        /**
         * For example, line "a|b" is sent as "game_rate|a|b|?!|!|!?|". The writer flushes on
         * println, so the line goes out at once.
         */
        private void sendLine(String line) {
            if (writer != null) writer.println("game_rate" + "|" + line + "|" + "?!|!|!?" + "|");
        }

        /**
         * If the connection fails the fields keep their earlier values. The caller's null checks
         * only catch a first failure.
         */
        private void connect(String host, int port) {
            try {
                socket = new Socket(InetAddress.getByName(host), port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                writer = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Logger.logDebug("Network_Log", "Can't create connection");
            }
        }


        /**
         * Reads exactly one line. A read error, end of stream or a line without the end marker
         * returns false.
         */
        private boolean readRates() {
            if (reader == null) return false;
            String msg = null;
            try {
                msg = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (msg == null || !msg.contains("|?!|!|!?|")) {
                return false;
            } else {
                // Drops everything up to the first "|" and then takes records of three fields. For
                // example, "x|7|Chess|42|?!|!|!?|" gives record 7 "Chess" 42. The trailing
                // "?!|!|!?|" then reads as id "?!", name "!" and rate "!?", and parseInt fails on
                // it, which ends the loop.
                String message = msg.substring(msg.indexOf("|") + 1);

                List<GameRate> newRates = new ArrayList<>(11);
                while (message.contains("|")) { // records: gameId|name|rate|
                    String gameIdstring = message.substring(0, message.indexOf("|"));
                    // Breaks when fewer than three fields remain.
                    if (!message.substring(message.indexOf("|") + 1).contains("|")) break; // end reached
                    String gameName = message.substring(message.indexOf("|") + 1, message.indexOf("|", message.indexOf("|") + 1));
                    if (!message.substring(message.indexOf("|", message.indexOf("|") + 1) + 1).contains("|")) break;
                    String rateString = message.substring(message.indexOf("|", message.indexOf("|") + 1) + 1, message.indexOf("|", message.indexOf("|", message.indexOf("|") + 1) + 1));
                    message = message.substring(message.indexOf("|", message.indexOf("|", message.indexOf("|") + 1) + 1) + 1);
                    try {
                        int gameId = Integer.parseInt(gameIdstring);
                        int rate = Integer.parseInt(rateString);
                        newRates.add(new GameRate(gameId, rate, gameName));
                    } catch (Exception ex) {
                        // Records parsed before a bad number are kept.
                        break;
                    }
                }

                // When the task is interrupted the parsed rates are dropped.
                if (Thread.currentThread().isInterrupted()) return false;

                // If some other screen is current, the rates are discarded, yet the method still
                // returns true, so no further server is tried.
                if (GameApp.getEngine().getGameView().renderer.screenController.currentFragment instanceof MenuScreen)
                    ((MenuScreen) GameApp.getEngine().getGameView().renderer.screenController.currentFragment).setLevels(newRates);
            }
            return true;
        }

        /**
         * Sends four fields in order: device id, device name, package name and game version.
         */
        private void sendHello() {
            sendLine(
                    getDeviceId() + // deviceID
                            "|" + DeviceInfo.getDeviceName() + // device type
                            "|" + GameApp.getAppContext().getPackageName() +
                            "|" + GameApp.getEngine().getGameVersion()
            );
        }
    }
}
