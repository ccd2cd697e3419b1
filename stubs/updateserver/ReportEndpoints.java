/*
 * The update server stand-in's reports and small region/config requests:
 *  - the statistics host's uploads (/action, /dailyup, ... the DSStrategy actions) and the system-activity
 *    upload /salsys: an upload that names its device (model) is answered "status=succeed" (the only
 *    answer the app takes as stored), else "status=failed"; the server's request list keeps it;
 *  - /sale/v1/flee.do (prov check) and /scy/v1/getScy.do (a sales model's country): from the device's sale
 *    record <root>/sales/<imei>.properties (keys: country, prov, qudao). A device sold offline has a prov;
 *    a device with no record was not sold offline (no prov) and has no sale country (retcode 210);
 *  - /vgc/cota/activate: the COTA standard of the device's customisation, the text of the file
 *    <root>/cota/<model>_<cy>; none there means no standard (retcode 210).
 */
package updateserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

final class ReportEndpoints {
    private static final String[] ACTIONS = {"action", "dailyup", "dlfailed", "dlstatus", "enterinstallfailed",
            "executive", "insstatus", "pkinfailed", "pkinstart", "pkinsucceed", "pkt", "upfailed", "upstarttime",
            "uptouch", "wufintelinstall", "missintellinstall2", "enterintellinstall", "salsys"};

    private ReportEndpoints() {
    }

    static void register(UpdateServer server) {
        for (String action : ACTIONS) {
            server.on("/" + action, request -> UpdateServer.Reply.json(request.param("model") == null
                    ? "status=failed" : "status=succeed"));
        }
        File sales = new File(server.root(), "sales");
        server.on("/sale/v1/flee.do", request -> flee(sales, request));
        server.on("/scy/v1/getScy.do", request -> {
            String country = sale(sales, request.param("imei")).getProperty("country");
            return UpdateServer.Reply.sealedJson(country == null ? "{\"retcode\":210}"
                    : "{\"retcode\":0,\"data\":" + JSONObject.quote(country) + "}");
        });
        server.on("/vgc/cota/activate", request -> cota(new File(server.root(), "cota"), request));
    }

    private static UpdateServer.Reply flee(File sales, UpdateServer.Request request) {
        if (request.param("imei") == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":400,\"message\":\"no imei\"}");
        }
        Properties sale = sale(sales, request.param("imei"));
        JSONObject data = new JSONObject();
        try {
            for (String key : new String[]{"prov", "qudao"}) {
                if (sale.getProperty(key) != null) {
                    data.put(key, sale.getProperty(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return UpdateServer.Reply.sealedJson("{\"retcode\":0,\"data\":" + JSONObject.quote(data.toString()) + "}");
    }

    /** The device's sale record, empty when there is none. */
    private static Properties sale(File sales, String imei) {
        Properties sale = new Properties();
        File file = new File(sales, imei + ".properties");
        if (imei != null && !imei.contains("/") && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                sale.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sale;
    }

    private static UpdateServer.Reply cota(File dir, UpdateServer.Request request) throws IOException {
        String model = request.param("model");
        String cy = request.param("cy");
        if (model == null || cy == null) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":400,\"message\":\"no model or region\"}");
        }
        File file = new File(dir, model + "_" + cy);
        if (model.contains("/") || cy.contains("/") || !file.isFile()) {
            return UpdateServer.Reply.sealedJson("{\"retcode\":210}");
        }
        String standard = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        return UpdateServer.Reply.sealedJson("{\"retcode\":0,\"data\":{\"vgcCu\":" + JSONObject.quote(standard) + "}}");
    }
}
