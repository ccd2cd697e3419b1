/*
 * The update server stand-in's Tips detail requests, as the bundled Tips SDK's detail page makes them:
 * /v5/tips/getBannerInfoByType (the detail of the tip whose id the request carries) answers with the
 * address of its page, and /tips/<file> serves that page and what it then loads. The tips are the
 * files in <root>/tips: tip <id> is the page <id>.html, beside the files it names. A tip with no page
 * is none the server knows (stat 404). The SDK posts its form in the clear and reads the JSON as it comes.
 */
package updateserver;

import java.io.File;

final class TipsEndpoints {
    private TipsEndpoints() {
    }

    static void register(UpdateServer server) {
        File dir = new File(server.root(), "tips");
        server.on("/v5/tips/getBannerInfoByType", request -> {
            String id = request.param("id");
            if (id == null || id.contains("/") || !new File(dir, id + ".html").isFile()) {
                return UpdateServer.Reply.json("{\"stat\":\"404\",\"msg\":\"no such tip\"}");
            }
            return UpdateServer.Reply.json("{\"stat\":\"200\",\"data\":{\"jumpH5Url\":\"" + server.base() + "tips/"
                    + id + ".html\"}}");
        });
        server.on("/tips/", request -> request.path.indexOf('/', 6) >= 0 ? UpdateServer.Reply.status(404)
                : UpdateServer.Reply.file(new File(dir, request.path.substring(6))));
    }
}
