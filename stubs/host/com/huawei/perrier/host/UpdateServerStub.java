/*
 * Stand-in for the firmware update server (its COTA query and file hosting), which can't be had.
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving a folder of firmware
 * packages, each named VERSION.zip. Point the app at it with ServerConfig.setBaseUrl(getBaseUrl()).
 *   GET /servicesupport/updateserver/data/COTA?ParamId=..&ParamVersion=V
 *       200 with the JSON array HOTAService parses, for the newest package newer than V: a "-Data"
 *       entry whose downloadUrl serves the zip and a "-config" entry whose downloadUrl serves its
 *       filelist.xml; 404 "no new version" when no package is newer than V.
 *   GET /filelist/VERSION.zip   filelist.xml: the package's version, the zip's real size and MD5.
 *   GET /files/VERSION.zip      the zip; "Range: bytes=N-" gets 206 with the rest.
 * Files are read at each request, so a package changed in the folder is served as it is now.
 */
package com.huawei.perrier.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateServerStub implements Closeable {
    private final File packageDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public UpdateServerStub(File packageDir) throws IOException {
        this(packageDir, 0);
    }

    /** Port 0 takes any free port; the app's default base URL (update_server_url) names 8080. */
    public UpdateServerStub(File packageDir, int port) throws IOException {
        this.packageDir = packageDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servicesupport/updateserver/data/COTA", this::check);
        server.createContext("/filelist/", this::fileList);
        server.createContext("/files/", this::zip);
        server.setExecutor(executor);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void check(HttpExchange exchange) throws IOException {
        String asked = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ParamVersion=")) {
                asked = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
            }
        }
        String newest = null;
        File[] files = packageDir.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File f : files == null ? new File[0] : files) {
            String version = f.getName().substring(0, f.getName().length() - 4);
            if (compareVersions(version, asked) > 0 && (newest == null || compareVersions(version, newest) > 0)) {
                newest = version;
            }
        }
        if (newest == null) {
            send(exchange, 404, "no new version".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String name = newest + ".zip";
        String json = "[" + entry(newest, "/files/" + name, "PERRIER-" + newest + "-Data") + ","
                + entry(newest, "/filelist/" + name, "PERRIER-" + newest + "-config") + "]";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private String entry(String version, String path, String fileId) {
        return "{\"ver\":\"" + version + "\",\"signature\":\"\",\"downloadUrl\":\"" + getBaseUrl() + path
                + "\",\"fileId\":\"" + fileId + "\"}";
    }

    private void fileList(HttpExchange exchange) throws IOException {
        File zip = packageFile(exchange, "/filelist/");
        if (zip == null) {
            return;
        }
        byte[] data = Files.readAllBytes(zip.toPath());
        String name = zip.getName();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<filelist paraVersion=\""
                + name.substring(0, name.length() - 4) + "\">\n    <file spath=\"" + name + "\" dpath=\"" + name
                + "\" operation=\"update\" md5=\"" + md5(data) + "\" size=\"" + data.length + "\"/>\n</filelist>\n";
        send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    private void zip(HttpExchange exchange) throws IOException {
        File zip = packageFile(exchange, "/files/");
        if (zip == null) {
            return;
        }
        byte[] data = Files.readAllBytes(zip.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, data, "application/zip");
            return;
        }
        // The app resumes with "bytes=N-": the rest of the file from N.
        int start = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, start, data.length), "application/zip");
    }

    private File packageFile(HttpExchange exchange, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        File file = new File(packageDir, name);
        if (name.contains("/") || !name.endsWith(".zip") || !file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return null;
        }
        return file;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Compares the numbers in two versions in order ("1.0.10" > "1.0.9"); the text breaks ties. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return a.compareTo(b);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
