/*
 * Stand-in for the Face++ cloud that IDCFaceCompare calls (walkpass.facepp = http://127.0.0.1:PORT),
 * over HTTP on loopback:
 *   POST /facepp/v3/detect   api_key, api_secret, image_file -> {"faces":[{"face_token",
 *                            "face_rectangle"}]}, one token for each face SkinFaces finds in the image
 *   POST /facepp/v3/compare  face_token1, face_token2 -> {"confidence", "thresholds":{"1e-3",
 *                            "1e-4","1e-5"}}, the confidence computed from the two faces
 *   POST /megviicloud/v1/sdk/auth  the SDK licence: always refused (403), as the LicenseManager
 *                            stand-in refuses
 * Errors answer 400 {"error_message"}, as the cloud does.
 *   java facepp.FaceppCloud [PORT]   (8300 unless given)
 */
package facepp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers detect and compare requests on loopback HTTP. Detect runs the skin-colour region finder
 * on the uploaded image and hands out one random token per face, kept in a map for the life of the
 * process. Compare looks up two such tokens and scores them by the distance between the faces'
 * mean colours. Unlike the real Face++ service, detect reads only image_file (not image_url or
 * image_base64), any api_key and api_secret are accepted once both are present, and tokens never
 * expire.
 */
public class FaceppCloud {
    private final HttpServer server;
    private final Map<String, SkinFaces.Face> tokens = new ConcurrentHashMap<>();
    /** Requests seen in order: "path", with the face tokens given out (detect) or asked for (compare). */
    public final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

    public FaceppCloud(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, byte[]> form = Http.form(ex);
        JSONObject reply = new JSONObject();
        reply.put("request_id", UUID.randomUUID().toString());
        String note = path;
        if (path.equals("/megviicloud/v1/sdk/auth")) {
            seen.add(note);
            Http.reply(ex, 403, "{\"error_message\":\"AUTHORIZATION_ERROR: licence refused\"}");
        } else if (Http.text(form, "api_key") == null || Http.text(form, "api_secret") == null) {
            error(ex, "MISSING_ARGUMENTS: api_key");
        } else if (path.equals("/facepp/v3/detect")) {
            if (form.get("image_file") == null) {
                error(ex, "MISSING_ARGUMENTS: image_file");
                return;
            }
            List<SkinFaces.Face> found;
            try {
                found = SkinFaces.find(form.get("image_file"));
            } catch (IOException e) {
                error(ex, "IMAGE_ERROR_UNSUPPORTED_FORMAT: image_file");
                return;
            }
            JSONArray faces = new JSONArray();
            for (SkinFaces.Face f : found) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, f);
                JSONObject rect = new JSONObject();
                rect.put("left", f.left);
                rect.put("top", f.top);
                rect.put("width", f.width());
                rect.put("height", f.bottom - f.top + 1);
                JSONObject face = new JSONObject();
                face.put("face_token", token);
                face.put("face_rectangle", rect);
                faces.add(face);
                note += " " + token;
            }
            seen.add(note);
            reply.put("faces", faces);
            Http.reply(ex, 200, reply.toJSONString());
        } else if (path.equals("/facepp/v3/compare")) {
            SkinFaces.Face one = tokens.get(String.valueOf(Http.text(form, "face_token1")));
            SkinFaces.Face two = tokens.get(String.valueOf(Http.text(form, "face_token2")));
            if (one == null || two == null) {
                error(ex, "INVALID_FACE_TOKEN: " + Http.text(form, one == null ? "face_token1" : "face_token2"));
                return;
            }
            seen.add(note + " " + Http.text(form, "face_token1") + " " + Http.text(form, "face_token2"));
            JSONObject thresholds = new JSONObject();
            thresholds.put("1e-3", 62.327);
            thresholds.put("1e-4", 69.101);
            thresholds.put("1e-5", 73.975);
            reply.put("confidence", SkinFaces.confidence(one, two));
            reply.put("thresholds", thresholds);
            Http.reply(ex, 200, reply.toJSONString());
        } else {
            Http.reply(ex, 404, "{\"error_message\":\"API_NOT_FOUND\"}");
        }
    }

    private static void error(HttpExchange ex, String message) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("error_message", message);
        Http.reply(ex, 400, reply.toJSONString());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8300;
        new FaceppCloud(port);
        System.out.println("Face++ cloud stand-in on http://127.0.0.1:" + port);
    }
}
