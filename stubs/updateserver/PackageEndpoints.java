/*
 * The update server stand-in's system packages: the check, the download address and the files.
 * Packages are the files in <root>/packages, each named after the version it brings, in the form
 * <model>_<...>_<software version>.zip (for example PD1234_A_2.0.1.zip). A device gets the newest
 * package of its model whose software version is above its own, or "latest" (retcode 210). A
 * package's update log, if it has one, is the page beside it with .html in place of .zip, and the
 * log's zip for offline reading the file with .log.zip in its place (address and sha256 sent). Its
 * way of install is 1 unless the file with .properties in its place gives way (and waySetting, the
 * settings of that way, as JSON). A zip that holds payload.bin and payload_properties.txt is an
 * A/B package (otaType "AB").
 */
package updateserver;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.ZipFile;

final class PackageEndpoints {
    /** The end of a log zip's name, in place of a package's .zip. */
    private static final String LOG_ZIP = ".log.zip";

    private PackageEndpoints() {
    }

    static void register(UpdateServer server) {
        File dir = new File(server.root(), "packages");
        server.on("/vgc/v2/getVgcAndPatch.do", request -> check(server, dir, request));
        server.on("/pk/redir", request -> redirect(server.base() + "files/", dir, request));
        server.on("/files/", request -> request.path.indexOf('/', 7) >= 0 ? UpdateServer.Reply.status(404)
                : UpdateServer.Reply.file(new File(dir, request.path.substring(7))));
        server.on("/vgc/v2/canUpgradeMd.do", request -> UpdateServer.Reply.sealedJson("{\"retcode\":"
                + (compare(request.param("newVer"), softVersion(request)) > 0 ? 200 : 210) + "}"));
    }

    /** The device's own software version: swVer, or the last part of its version. */
    static String softVersion(UpdateServer.Request request) {
        String sw = request.param("swVer");
        if (sw == null && request.param("version") != null) {
            String version = request.param("version");
            sw = version.substring(version.lastIndexOf('_') + 1);
        }
        return sw;
    }

    private static UpdateServer.Reply check(UpdateServer server, File dir, UpdateServer.Request request)
            throws IOException {
        String model = request.param("model");
        String sw = softVersion(request);
        if (model == null || sw == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":400,\"message\":\"no model or version\"}");
        }
        File newest = newest(dir, model, sw);
        if (newest == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":210,\"message\":\"latest\"}");
        }
        String name = newest.getName();
        String base = name.substring(0, name.length() - 4);
        File log = new File(dir, base + ".html");
        File logZip = new File(dir, base + LOG_ZIP);
        Properties way = new Properties();
        File wayFile = new File(dir, base + ".properties");
        if (wayFile.isFile()) {
            try (InputStream in = new FileInputStream(wayFile)) {
                way.load(in);
            }
        }
        String waySetting = way.getProperty("waySetting");
        return UpdateServer.Reply.sealedJson("{\"retcode\":0,\"message\":\"ok\",\"data\":{\"ext\":{\"isFull\":1},"
                + "\"patch\":{\"version\":\"" + version(newest) + "\","
                + "\"way\":" + Integer.parseInt(way.getProperty("way", "1").trim())
                + (waySetting != null ? ",\"waySetting\":" + JSONObject.quote(waySetting) : "")
                + (isAb(newest) ? ",\"otaType\":\"AB\"" : "") + ","
                + "\"pk\":\"" + server.base() + "pk/redir?name=" + name + "\",\"pkName\":\"" + name + "\","
                + "\"pkLen\":" + newest.length() + ",\"pkSha256\":\"" + sha256(newest) + "\""
                + (log.isFile() ? ",\"h5Url\":\"" + server.base() + "files/" + log.getName() + "\"" : "")
                + (logZip.isFile() ? ",\"h5Zip\":\"" + server.base() + "files/" + logZip.getName() + "\","
                + "\"h5ZipSha256\":\"" + sha256(logZip) + "\"" : "") + "}}}");
    }

    /** Whether the package is an A/B one: a zip holding the payload and its properties. */
    static boolean isAb(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("payload.bin") != null && zip.getEntry("payload_properties.txt") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The newest package of the model in dir above the software version sw, or null. */
    static File newest(File dir, String model, String sw) {
        File newest = null;
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.endsWith(".zip") && !name.endsWith(LOG_ZIP) && name.startsWith(model + "_")
                    && compare(version(file), sw) > 0
                    && (newest == null || compare(version(file), version(newest)) > 0)) {
                newest = file;
            }
        }
        return newest;
    }

    /** The package's address under files, for the name the download request carries. */
    static UpdateServer.Reply redirect(String files, File dir, UpdateServer.Request request) {
        String name = request.param("name");
        if (name == null || name.contains("/") || !new File(dir, name).isFile()) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":1,\"message\":\"no such package\"}");
        }
        return UpdateServer.Reply.sealedJson("{\"retcode\":0,\"data\":\"" + files + name + "\"}");
    }

    /** The software version in a package's name: what follows its last '_', without ".zip". */
    static String version(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('_') + 1, name.length() - 4);
    }

    /** Compares dotted versions number by number; a part that is not a number counts as 0. */
    static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
