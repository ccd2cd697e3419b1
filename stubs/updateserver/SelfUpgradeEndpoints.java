/*
 * The update server stand-in's app self-upgrade, as the bundled self-upgrade SDK uses it: the check
 * (/appSelfUpgrade), the apk download and the SDK's event reports (/userOperationLog). The apks are
 * the files in <root>/apks, named <packageName>-<versionCode>.apk, each offered at level 3 (the
 * level that lets the app fetch it on any network). A check gets the newest apk of its package
 * whose version code is above the app's own (appVersion), with its size and sha256, or "latest"
 * (no data). The SDK sends its parameters in the clear and reads the replies as they come: nothing is sealed.
 */
package updateserver;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SelfUpgradeEndpoints {
    private static final Pattern APK = Pattern.compile("([\\w.]+)-(\\d{1,18})\\.apk");

    private SelfUpgradeEndpoints() {
    }

    static void register(UpdateServer server) {
        File dir = new File(server.root(), "apks");
        server.on("/appSelfUpgrade", request -> check(server, dir, request));
        // the SDK posts the query of the download address as its body, so the name comes in the form
        server.on("/selfupgrade/apk", request -> {
            String name = request.param("name");
            return name == null || name.contains("/") ? UpdateServer.Reply.status(404)
                    : UpdateServer.Reply.file(new File(dir, name));
        });
        server.on("/userOperationLog", request -> UpdateServer.Reply.json(request.param("pkgName") == null
                || request.param("origin") == null ? "{\"retcode\":1,\"message\":\"no package or event\"}"
                : "{\"retcode\":0,\"message\":\"ok\"}"));
    }

    private static UpdateServer.Reply check(UpdateServer server, File dir, UpdateServer.Request request)
            throws IOException {
        String pkg = request.param("pkgName");
        long own;
        try {
            own = Long.parseLong(request.param("appVersion"));
        } catch (NumberFormatException e) {
            own = -1;
        }
        if (pkg == null || own < 0) {
            return UpdateServer.Reply.json("{\"retcode\":1,\"message\":\"no package or version\"}");
        }
        File newest = null;
        long newestCode = own;
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String[] parts = parts(file.getName());
            if (parts != null && parts[0].equals(pkg) && Long.parseLong(parts[1]) > newestCode) {
                newest = file;
                newestCode = Long.parseLong(parts[1]);
            }
        }
        if (newest == null) {
            return UpdateServer.Reply.json("{\"retcode\":0,\"message\":\"latest\"}");
        }
        return UpdateServer.Reply.json("{\"retcode\":0,\"message\":\"ok\",\"data\":{\"pkgName\":\"" + pkg + "\","
                + "\"versionCode\":" + newestCode + ",\"downloadUrl\":\"" + server.base() + "selfupgrade/apk?name="
                + newest.getName() + "\",\"apkSize\":" + newest.length() + ",\"apkSha256\":\""
                + PackageEndpoints.sha256(newest) + "\",\"level\":3}}");
    }

    /** {packageName, versionCode} of an apk's name, or null for another name. */
    private static String[] parts(String name) {
        Matcher m = APK.matcher(name);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }
}
