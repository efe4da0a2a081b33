package com.obneren.Mouh_Milano_2019;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the internet radio station and the file host that the remote tracks name: a small
 * HTTP server on this machine (res/values/settings.xml points the tracks at it). It serves a
 * placeholder tone as a WAV file under /audio/NAME.wav (?seconds=N sets its length), as an
 * endless live stream under /stream, an M3U list of its files under /playlist.m3u, and a
 * SHOUTcast-style status page under /7.html whose figures come from its own state: the open
 * stream connections, their peak, the distinct listener addresses, its bitrate and title.
 * Files go out at 16 times their bitrate, the stream at its bitrate.
 *
 * Run it alone with: java -cp target/classes com.obneren.Mouh_Milano_2019.StreamServer [port]
 */
public final class StreamServer {

    private static final int SAMPLE_RATE = 8000;
    /**
     * 8-bit mono samples at 8000 Hz: 64 kbit/s, 8000 bytes a second.
     */
    private static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final String title;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public StreamServer(int port, String title) throws IOException {
        this.title = title;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // The fields are the open streams, a fixed 1, the peak, 32, the distinct
                // addresses, 64 and the fixed station title. A SHOUTcast server's page instead
                // reports the source status in the second field and the current song title in the
                // last.
                body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + listenerAddresses.size() + "," + BITRATE + "," + title + "</body></html>";
            }
            send(exchange, "text/html", body.getBytes("UTF-8"), 0);
        } else if (path.equals("/playlist.m3u")) {
            String body = "#EXTM3U\n#EXTINF:4,First server track\n/audio/first.wav\n"
                    + "#EXTINF:4,Second server track\n/audio/second.wav\n";
            send(exchange, "audio/x-mpegurl", body.getBytes("UTF-8"), 0);
        } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
            int seconds = query != null && query.startsWith("seconds=") ? Integer.parseInt(query.substring(8)) : 4;
            send(exchange, "audio/wav", wav(seconds * SAMPLE_RATE), SAMPLE_RATE * 16);
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else {
            send(exchange, "text/plain", "Not found".getBytes("UTF-8"), -404);
        }
    }

    /**
     * Sends a body in pieces of a tenth of a second at bytesPerSecond, or at once for 0; a
     * negative rate is an error status.
     */
    private static void send(HttpExchange exchange, String type, byte[] body, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(bytesPerSecond < 0 ? -bytesPerSecond : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        int piece = bytesPerSecond > 0 ? bytesPerSecond / 10 : body.length;
        for (int offset = 0; offset < body.length; offset += piece) {
            out.write(body, offset, Math.min(piece, body.length - offset));
            out.flush();
            if (bytesPerSecond > 0) {
                pause(100);
            }
        }
    }

    /**
     * The live stream: a WAV header, then the tone for as long as the listener stays.
     */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = wav(SAMPLE_RATE);
            out.write(second, 0, 44);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                pause(1000);
            }
        } catch (IOException gone) {
            // The listener has left.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * A WAV file of the given number of 8-bit samples of a 440 Hz tone.
     */
    static byte[] wav(int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeInt(out, 36 + samples, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i) & 0xff);
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                "Milano Radio");
        server.start();
        System.out.println("Stream server on port " + (args.length > 0 ? args[0] : "8765"));
    }
}
