/*
 * The update server stand-in's trial version, public beta and closed beta (alpha) requests.
 * What each programme offers is read from files under the server's root:
 * - <root>/trial/: trial packages, named as system packages are (<model>_<...>_<software version>.zip).
 *   A device is offered the newest trial package of its model above its own software version.
 * - <root>/beta/<model>.properties: the model's public beta: betaId, projectVersion, batchNumber,
 *   places (how many may join), deadline (epoch ms), outTime (seconds a member who left must wait);
 *   <root>/beta/<model>.html is its log page.
 * - <root>/alpha/<model>.properties: the model's closed beta: alphaId, title, log (HTML), examId,
 *   enrollStart and enrollEnd (epoch ms), timeZone, outTime (seconds); <root>/alpha/<model>.html is
 *   its exam page.
 * Members and applications are kept in memory, by the device's imei: who joined which public beta and
 * when a member last left, who applied to the closed beta (an application waits for review: this
 * stand-in makes no review decision) and when an application was last withdrawn. The trial keeps no
 * record of a device, so withdrawing trial consent only needs the device to say who it is.
 */
package updateserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

final class BetaEndpoints {
    /** Closed beta application states, as the app reads applyStatus. */
    private static final int NOT_APPLIED = 100, APPLIED = 101, ACCEPTED = 102;

    private BetaEndpoints() {
    }

    static void register(UpdateServer server) {
        File trial = new File(server.root(), "trial");
        File beta = new File(server.root(), "beta");
        File alpha = new File(server.root(), "alpha");
        // public beta: imei -> betaId joined; imei -> when it last left
        Map<String, Integer> members = new ConcurrentHashMap<>();
        Map<String, Long> left = new ConcurrentHashMap<>();
        // closed beta: imei -> application state; imei -> when it last withdrew or exited
        Map<String, Integer> applications = new ConcurrentHashMap<>();
        Map<String, Long> exited = new ConcurrentHashMap<>();

        server.on("/upgrade/trial/getTastePk", request -> tastePackage(server, trial, request));
        server.on("/upgrade/trial/revokeTaste", request -> UpdateServer.Reply.sealedJson(
                "{\"retcode\":" + (empty(request.param("imei")) ? 400 : 200) + "}"));
        server.on("/trial/pk/redir", request -> PackageEndpoints.redirect(server.base() + "trial/files/", trial, request));
        server.on("/trial/files/", request -> UpdateServer.Reply.file(new File(trial, request.path.substring(13))));

        server.on("/beta/query", request -> publicBeta(server, beta, request, members, null));
        server.on("/beta/doBeta", request -> publicBeta(server, beta, request, members, left));
        server.on("/beta/log/", request -> UpdateServer.Reply.file(new File(beta, request.path.substring(10))));

        server.on("/alpha/getAlphaState", request -> closedBeta(server, alpha, request, applications, exited, -1));
        server.on("/alpha/applyForAlphaPlan", request -> closedBeta(server, alpha, request, applications, exited,
                apply(alpha, request, applications, exited)));
        server.on("/alpha/cancelApply", request -> closedBeta(server, alpha, request, applications, exited,
                cancel(request, applications, exited)));
        server.on("/alpha/revokeApply", request -> {
            if (empty(request.param("imei"))) {
                return UpdateServer.Reply.sealedJson("{\"retcode\":400}");
            }
            applications.remove(request.param("imei"));
            return closedBeta(server, alpha, request, applications, exited, 100);
        });
        server.on("/alpha/exam/", request -> UpdateServer.Reply.file(new File(alpha, request.path.substring(12))));
    }

    /** The newest trial package of the device's model above its software version, as the check answers it. */
    private static UpdateServer.Reply tastePackage(UpdateServer server, File dir, UpdateServer.Request request)
            throws IOException {
        String model = request.param("model");
        String sw = PackageEndpoints.softVersion(request);
        if (empty(model) || sw == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":400,\"message\":\"no model or version\"}");
        }
        File newest = PackageEndpoints.newest(dir, model, sw);
        if (newest == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":210,\"message\":\"no trial version\"}");
        }
        String name = newest.getName();
        return UpdateServer.Reply.sealedJson("{\"retcode\":0,\"message\":\"ok\",\"data\":{\"ext\":{\"isFull\":1},"
                + "\"patch\":{\"version\":\"" + PackageEndpoints.version(newest) + "\",\"way\":0,"
                + "\"pk\":\"" + server.base() + "trial/pk/redir?name=" + name + "\",\"pkName\":\"" + name + "\","
                + "\"pkLen\":" + newest.length() + ",\"pkSha256\":\"" + PackageEndpoints.sha256(newest) + "\"}}}");
    }

    /**
     * The model's public beta and this device's place in it. With left given (beta/doBeta) the device
     * first joins (action=1) or leaves (action=0) it, and resCode tells how that went: 1 done, 0 not
     * possible, 101 no such beta or recruiting over, 102 full, 106 left too recently to join again.
     */
    private static UpdateServer.Reply publicBeta(UpdateServer server, File dir, UpdateServer.Request request,
            Map<String, Integer> members, Map<String, Long> left) throws IOException {
        try {
            return publicBetaReply(server, dir, request, members, left);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static UpdateServer.Reply publicBetaReply(UpdateServer server, File dir, UpdateServer.Request request,
            Map<String, Integer> members, Map<String, Long> left) throws IOException, JSONException {
        String imei = request.param("imei");
        Properties plan = plan(dir, request.param("model"));
        if (empty(imei)) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":400}");
        }
        if (plan == null && left == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":210}");
        }
        long now = System.currentTimeMillis();
        int betaId = plan == null ? -1 : Integer.parseInt(plan.getProperty("betaId"));
        JSONObject ext = new JSONObject();
        if (left != null) {
            int resCode;
            if (!"1".equals(request.param("action"))) {
                resCode = members.remove(imei) != null ? 1 : 0;
                if (resCode == 1) {
                    left.put(imei, now);
                }
            } else if (plan == null || !String.valueOf(betaId).equals(request.param("betaId"))
                    || now > Long.parseLong(plan.getProperty("deadline"))) {
                resCode = 101;
            } else if (members.containsKey(imei)) {
                resCode = 1;
            } else if (remain(plan, members, betaId) <= 0) {
                resCode = 102;
            } else if (now - left.getOrDefault(imei, 0L) < Long.parseLong(plan.getProperty("outTime")) * 1000L) {
                resCode = 106;
            } else {
                members.put(imei, betaId);
                resCode = 1;
            }
            ext.put("resCode", resCode);
        }
        JSONObject data = new JSONObject().put("ext", ext);
        if (plan != null) {
            Integer joined = members.get(imei);
            ext.put("joined", joined != null && joined == betaId).put("isfull", remain(plan, members, betaId) <= 0);
            data.put("betaInfo", new JSONObject().put("betaId", betaId)
                    .put("projectVersion", plan.getProperty("projectVersion"))
                    .put("batchNumber", Integer.parseInt(plan.getProperty("batchNumber")))
                    .put("enrollmentRemain", remain(plan, members, betaId))
                    .put("betaLog", server.base() + "beta/log/" + request.param("model") + ".html")
                    .put("systemTime", now)
                    .put("deadline", Long.parseLong(plan.getProperty("deadline")))
                    .put("outTime", Long.parseLong(plan.getProperty("outTime"))));
        }
        return UpdateServer.Reply.sealedJson(new JSONObject().put("retcode", 0).put("data", data).toString());
    }

    private static long remain(Properties plan, Map<String, Integer> members, int betaId) {
        return Long.parseLong(plan.getProperty("places")) - members.values().stream().filter(id -> id == betaId).count();
    }

    /**
     * Applies with the exam's answer sheet: 100 recorded (it waits for review), 101 refused (no account
     * on the sheet, recruiting not open, or withdrawn too recently), 104 recruiting over, 105 no such beta.
     */
    private static int apply(File dir, UpdateServer.Request request, Map<String, Integer> applications,
            Map<String, Long> exited) throws IOException {
        Properties plan = plan(dir, request.param("model"));
        if (plan == null) {
            return 105;
        }
        long now = System.currentTimeMillis();
        if (now > Long.parseLong(plan.getProperty("enrollEnd"))) {
            return 104;
        }
        String account = null;
        try {
            account = new JSONObject(String.valueOf(request.param("alphaPaperInfo"))).optString("vivoAccount", null);
        } catch (JSONException e) {
            // an unreadable sheet carries no account
        }
        String imei = request.param("imei");
        if (empty(account) || empty(imei) || now < Long.parseLong(plan.getProperty("enrollStart"))
                || now - exited.getOrDefault(imei, 0L) <= Long.parseLong(plan.getProperty("outTime")) * 1000L) {
            return 101;
        }
        applications.putIfAbsent(imei, APPLIED);
        return 100;
    }

    /** cancel=0 withdraws a pending application, cancel=1 leaves the beta: 100 done, 101 nothing to end. */
    private static int cancel(UpdateServer.Request request, Map<String, Integer> applications, Map<String, Long> exited) {
        String imei = String.valueOf(request.param("imei"));
        int from = "0".equals(request.param("cancel")) ? APPLIED : ACCEPTED;
        if (!applications.remove(imei, from)) {
            return 101;
        }
        exited.put(imei, System.currentTimeMillis());
        return 100;
    }

    /** The model's closed beta, this device's application state and the result of what it asked (or -1). */
    private static UpdateServer.Reply closedBeta(UpdateServer server, File dir, UpdateServer.Request request,
            Map<String, Integer> applications, Map<String, Long> exited, int result) throws IOException {
        try {
            return closedBetaReply(server, dir, request, applications, exited, result);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static UpdateServer.Reply closedBetaReply(UpdateServer server, File dir, UpdateServer.Request request,
            Map<String, Integer> applications, Map<String, Long> exited, int result) throws IOException, JSONException {
        String imei = request.param("imei");
        if (empty(imei)) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":400}");
        }
        Properties plan = plan(dir, request.param("model"));
        long now = System.currentTimeMillis();
        JSONObject ext = new JSONObject().put("applyStatus", applications.getOrDefault(imei, NOT_APPLIED));
        if (result >= 0) {
            ext.put("resultStatus", result);
        }
        JSONObject data = new JSONObject().put("ext", ext);
        if (plan == null) {
            ext.put("alphaBatchStatus", 103);
        } else {
            long start = Long.parseLong(plan.getProperty("enrollStart"));
            long end = Long.parseLong(plan.getProperty("enrollEnd"));
            ext.put("alphaBatchStatus", now < start ? 3 : now <= end ? 4 : 5);
            data.put("alphaInfo", new JSONObject().put("alphaId", Integer.parseInt(plan.getProperty("alphaId")))
                    .put("alphaTitle", plan.getProperty("title"))
                    .put("alphaLog", plan.getProperty("log"))
                    .put("enrollStartTime", start)
                    .put("enrollEndTime", end)
                    .put("examUrl", server.base() + "alpha/exam/" + request.param("model") + ".html?examId="
                            + plan.getProperty("examId"))
                    .put("examId", Integer.parseInt(plan.getProperty("examId")))
                    .put("timeZone", plan.getProperty("timeZone"))
                    .put("outTime", Integer.parseInt(plan.getProperty("outTime")))
                    .put("systemTime", now)
                    .put("lastExitTime", exited.getOrDefault(imei, 0L)));
        }
        return UpdateServer.Reply.sealedJson(new JSONObject().put("retcode", 0).put("data", data).toString());
    }

    /** <dir>/<model>.properties, or null when the model has no such programme. */
    private static Properties plan(File dir, String model) throws IOException {
        File file = new File(dir, model + ".properties");
        if (empty(model) || model.contains("/") || !file.isFile()) {
            return null;
        }
        Properties plan = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            plan.load(in);
        }
        return plan;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
