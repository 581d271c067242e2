/*
 * A stand-in for a SHOUTcast v1 server, which no registry serves (Icecast does not answer /7.html).
 * "/" streams the MP3 files of its folder in rotation, paced at the bitrate; "/7.html" gives browser-like
 * agents the v1 status line counted from its own connections; "/files/NAME" serves one file of the folder.
 * Run: java stubs/shoutcast/ShoutcastServer.java [port [folder]]   (8000 and stubs/shoutcast/files by default)
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastServer {
    /** Stream bitrate in kbit/s, that of the MP3 files. */
    private static final int BITRATE = 32;
    private static final int MAX_LISTENERS = 16;
    private static final String NAME = "Fennelio Live";

    private final int port;
    private final File folder;
    /** Open client sockets, closed by stop(). */
    private final Set<Socket> sockets = new HashSet<Socket>();
    /** Remote addresses of every listener so far. */
    private final Set<String> addresses = new HashSet<String>();
    private int listeners;
    private int peakListeners;
    /** Name of the file now playing, without its extension. */
    private String songTitle = "";
    private ServerSocket server;
    private Thread acceptor;

    public ShoutcastServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    /** Serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/shoutcast/files");
        new ShoutcastServer(port, folder).start();
        System.out.println("SHOUTcast stand-in on port " + port + ", streaming " + folder);
        Thread.currentThread().join();
    }

    /** Binds the port and accepts connections on a daemon thread, each handled on its own. */
    public void start() throws IOException {
        server = new ServerSocket(port);
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> handle(socket));
                }
            } catch (IOException closed) {
                // stop() closed the server socket
            }
        });
    }

    /** Closes the port, waiting until it is free, and every open connection. */
    public void stop() {
        close(server);
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (Socket socket : sockets) {
                close(socket);
            }
        }
    }

    private void handle(Socket socket) {
        synchronized (this) {
            sockets.add(socket);
        }
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String agent = "";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("user-agent:")) {
                    agent = line.substring(11).trim();
                }
            }
            String path = request.length > 1 && request[0].equals("GET") ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            File file = new File(folder, path.replaceFirst("^/files/", ""));
            if (path.equals("/7.html") && agent.contains("Mozilla")) {
                statusPage(out);
            } else if (path.equals("/") || path.equals("/7.html")) {
                stream(socket, out);
            } else if (path.matches("/files/[^/]+") && file.isFile()) {
                respond(out, "200 OK", "audio/mpeg", Files.readAllBytes(file.toPath()));
            } else {
                respond(out, "404 Not Found", "text/html", "<html><body>Not Found</body></html>".getBytes());
            }
        } catch (IOException e) {
            // the client went away, or stop() closed the socket
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                sockets.remove(socket);
            }
            close(socket);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private void statusPage(OutputStream out) throws IOException {
        File[] files = files();
        String body;
        synchronized (this) {
            if (songTitle.isEmpty() && files.length > 0) {
                songTitle = title(files[0]);
            }
            body = "<html><body>" + listeners + "," + (files.length > 0 ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + addresses.size() + "," + BITRATE + "," + songTitle + "</body></html>";
        }
        respond(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Counts the client as a listener and sends it the files in rotation, from the one now playing, until it leaves. */
    private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
        File[] files = files();
        int next = 0;
        synchronized (this) {
            if (files.length == 0 || listeners >= MAX_LISTENERS) {
                respond(out, "503 Service Unavailable", "text/html", new byte[0]);
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            addresses.add(socket.getInetAddress().getHostAddress());
            for (int i = 0; i < files.length; i++) {
                next = title(files[i]).equals(songTitle) ? i : next;
            }
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + NAME + "\r\nicy-br: " + BITRATE
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] buffer = new byte[BITRATE * 1000 / 8 / 4];
            long start = System.currentTimeMillis();
            long sent = 0;
            for (; files.length > 0; files = files(), next++) {
                File file = files[next % files.length];
                synchronized (this) {
                    songTitle = title(file);
                }
                try (InputStream in = new FileInputStream(file)) {
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        // bytes * 8 / (kbit/s) = milliseconds of audio sent so far
                        Thread.sleep(Math.max(0, start + sent * 8 / BITRATE - System.currentTimeMillis()));
                        out.write(buffer, 0, n);
                        sent += n;
                    }
                }
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private File[] files() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String title(File file) {
        return file.getName().replaceFirst("\\.[^.]*$", "");
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "shoutcast");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
