package com.sun.opencard.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * One OCF server per test run, on a free loopback port named by ocf.server.port. The files the
 * server rewrites are put back as they were when the test JVM ends.
 */
public class TestServer {

    private static int port = 0;
    private static final Set<Path> kept = new HashSet<>();

    public static synchronized int start() throws Exception {
        if (port == 0) {
            keep(Paths.get("/etc/smartcard/opencard.properties"));
            keep(Paths.get("/etc/smartcard/.keys"));
            Server server = new Server(new Properties(), new OpenCardHandler(), 100);
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = listener.getLocalPort();
            System.setProperty("ocf.server.port", String.valueOf(port));
            Thread t = new Thread(() -> {
                try {
                    server.serve(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            t.setDaemon(true);
            t.start();
        }
        return port;
    }

    /** Puts file back as it is at the first call (or deletes it, when there was none) when the test JVM ends. */
    public static synchronized void keep(Path file) throws IOException {
        if (!kept.add(file)) {
            return;
        }
        byte[] saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (saved == null) {
                    Files.deleteIfExists(file);
                } else {
                    Files.write(file, saved);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
    }

    /** Runs a program's main in a JVM of its own, with README's options, this server's port and prefix before java. */
    public static Process java(List<String> prefix, String classPath, String... args) throws Exception {
        List<String> command = new ArrayList<>(prefix);
        command.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
                "-Djava.library.path=target/native", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "-Docf.server.port=" + start(),
                "-cp", classPath));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    public static Process java(String... args) throws Exception {
        return java(List.of(), System.getProperty("java.class.path"), args);
    }

    /** All that the program prints, once it has ended. */
    public static String output(Process p) throws Exception {
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** What a program prints up to and with the first line that holds text (to its end, when none does). */
    public static String until(BufferedReader lines, String text) throws Exception {
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = lines.readLine()) != null) {
            out.append(line).append('\n');
            if (line.contains(text)) {
                break;
            }
        }
        return out.toString();
    }

    public static String encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes()).replace("+", "%2B");
    }

    public static String decode(String value) {
        return new String(Base64.getMimeDecoder().decode(value));
    }

    /** The body of the reply to a GET of path. */
    public static String get(String path) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), start())) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            String text = reply.toString("ISO-8859-1");
            return text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>"));
        }
    }

    /** The decoded value of tag in a reply body, or null. */
    public static String value(String body, String tag) {
        for (String line : body.split("\n")) {
            if (line.startsWith(tag + "=")) {
                return decode(line.substring(tag.length() + 1));
            }
        }
        return null;
    }

    public static String status(String body) {
        return body.substring("OCFstatus=".length(), body.indexOf('\n'));
    }

    /** The handles of a card service call: the client's, then the card's. */
    public static String handles(long client, long card) {
        return "long=" + encode(String.valueOf(client)) + "&long=" + encode(String.valueOf(card));
    }
}
