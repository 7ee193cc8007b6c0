// Stand-in for this game's file server (what app.ui.NetworkSettings.FileHelper.downloadFile reads:
// GET <host>/ad_settings/<file>). Plain HTTP/1.0 on 127.0.0.1 at an ephemeral port, serving the
// files of one folder as /ad_settings/<name>; anything else is 404. One request per connection.
package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileServer implements AutoCloseable {

    private static final String PREFIX = "/ad_settings/";

    private final ServerSocket serverSocket;
    private final File folder;

    /** Starts serving the files of folder at once. */
    public FileServer(File folder) throws IOException {
        this.folder = folder;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "FileServer-" + serverSocket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    /** "127.0.0.1:port" (the game's file-server host is a URL prefix: "http://" + address()). */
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
                InputStream in = socket.getInputStream();
                String requestLine = readLine(in);
                if (requestLine == null) continue;
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) { } // skip the headers
                respond(socket.getOutputStream(), requestLine);
            } catch (IOException e) {
                // closed, or one client misbehaved: go on with the next connection
            }
        }
    }

    private void respond(OutputStream out, String requestLine) throws IOException {
        String[] parts = requestLine.split(" ");
        File file = null;
        if (parts.length >= 2 && parts[0].equals("GET") && parts[1].startsWith(PREFIX)) {
            String name = parts[1].substring(PREFIX.length());
            int query = name.indexOf('?');
            if (query >= 0) name = name.substring(0, query);
            if (!name.isEmpty() && !name.equals(".") && !name.equals("..")
                    && name.indexOf('/') < 0 && name.indexOf('\\') < 0) {
                file = new File(folder, name);
            }
        }
        if (file != null && file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } else {
            byte[] body = "Not Found\n".getBytes(StandardCharsets.ISO_8859_1);
            out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        }
        out.flush();
    }

    /** One line without its CR LF; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0) return null;
        return sb.toString();
    }
}
