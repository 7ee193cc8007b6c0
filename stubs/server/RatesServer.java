// Stand-in for this game's rates server (the line protocol of app.ui.NetworkSettings.SocketClient).
// Listens on 127.0.0.1 at an ephemeral port. For each connection it reads the client's hello line
// ("game_rate|<deviceId>|<device>|<package>|<version>|?!|!|!?|") and answers with one line,
//   game_rate|<gameId>|<name>|<rate>|...|?!|!|!?|
// (the records it was given, then the end marker the client looks for), then closes the connection.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class RatesServer implements AutoCloseable {

    /** One game's rate as the client lists it. */
    public static final class Rate {
        public final int gameId;
        public final String name;
        public final int rate;

        public Rate(int gameId, String name, int rate) {
            this.gameId = gameId;
            this.name = name;
            this.rate = rate;
        }
    }

    private final ServerSocket serverSocket;
    private final byte[] reply;

    /** Starts serving the given rates at once. */
    public RatesServer(Rate... rates) throws IOException {
        StringBuilder line = new StringBuilder("game_rate|");
        for (Rate r : rates) line.append(r.gameId).append('|').append(r.name).append('|').append(r.rate).append('|');
        line.append("?!|!|!?|\n");
        reply = line.toString().getBytes(StandardCharsets.UTF_8);

        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "RatesServer-" + serverSocket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    /** "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                if (in.readLine() == null) continue; // no hello: the client went away
                OutputStream out = socket.getOutputStream();
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                // closed, or one client misbehaved: go on with the next connection
            }
        }
    }
}
