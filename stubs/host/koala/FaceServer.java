/*
 * Stand-in for the face recognition server and its box that com.megvii.koala.KoalaCam talks to,
 * everything kept in memory and on loopback:
 * - REST (koala.server = http://127.0.0.1:REST): every answer is {code, desc, data} as
 *   KoalaCam.checkError reads it (desc URL-encoded). /auth/login and /pad/login check the admin's
 *   user name and password and set the session cookie; every other call needs that cookie.
 *   Subjects, photos, avatars, screens, the box, pads and visitors are kept as posted; events,
 *   attendance records, the overview and event statistics are computed from the recognitions and
 *   check-ins the box has made, filtered and paged by the query's parameters. Codes: 1 not logged
 *   in, 2 wrong user or password, 3 bad or missing field, 4 no such record, 5 no face in the photo,
 *   6 face does not match the person.
 * - Socket.IO (koala.socketio = http://127.0.0.1:SOCKETIO, netty-socketio): each recognition goes
 *   as event employee / visitor / vip / stranger (subject_type 0 / 1 / 2, none) to clients that
 *   connected with a session cookie.
 * - the box on 127.0.0.1:8866: POST /recognize (image, screen_token) matches the largest face of
 *   the image against the subjects' photos (facepp.SkinFaces; confidence >= 70 is the subject,
 *   else a stranger), records the event and answers it; POST /checkin (image, person_id, cookie)
 *   records a check-in when the face matches that person.
 * - the box's recognition stream (Java-WebSocket, Draft_10) on ws://127.0.0.1:WS?url=CAMERA: each
 *   recognition of a screen whose camera_address is CAMERA is pushed as
 *   {"type":"recognized"|"unrecognized","data":{"person":{..},"face":{"image":BASE64},"confidence",
 *   "screen_id","timestamp"}}.
 *   java koala.FaceServer [USER PASSWORD [REST SOCKETIO WS]]   (admin 123456 8100 8101 9000)
 */
package koala;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import facepp.Http;
import facepp.SkinFaces;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Holds every record in memory behind one lock: each REST and check-in route runs inside answer,
 * which turns a normal return into code 0 with the data and an Err into its code and encoded
 * message. Subjects, photos and screens draw their ids from the one counter nextId, so no id
 * repeats across those tables. recognize matches the face and records the event under the same
 * lock. It then adds the face image and sends to Socket.IO clients and the matching streams
 * outside that lock. Attendance records, the overview and daily counts are rebuilt from events and
 * check-ins on each request.
 */
public class FaceServer {
    private static final String[] ROLES = {"employee", "visitor", "vip", "stranger"};
    private static final Pattern SESSION = Pattern.compile("session=(\\w+)");
    private static final Pattern ID = Pattern.compile("/(\\d+)$");

    private final String user, password;
    private final Set<String> sessions = new HashSet<>();
    private final Map<Integer, JSONObject> subjects = new TreeMap<>(), photos = new TreeMap<>(), screens = new TreeMap<>();
    private final Map<Integer, SkinFaces.Face> photoFaces = new HashMap<>();
    private final Map<String, JSONObject> pads = new TreeMap<>();
    private final List<JSONObject> events = new ArrayList<>(), checkins = new ArrayList<>();
    private final JSONObject box = new JSONObject();
    private final Map<WebSocket, String> streams = Collections.synchronizedMap(new HashMap<>());
    private int nextId = 1;
    private HttpServer rest, boxHttp;
    private SocketIOServer io;
    private WebSocketServer ws;

    private static final class Err extends Exception {
        final int code;

        Err(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public FaceServer(String user, String password) {
        this.user = user;
        this.password = password;
        box.put("id", 1);
        box.put("box_address", "127.0.0.1");
        box.put("box_token", UUID.randomUUID().toString());
    }

    public void start(int restPort, int socketIoPort, int wsPort) throws Exception {
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/", ex -> answer(ex, this::rest));
        rest.start();
        boxHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 8866), 0);
        boxHttp.createContext("/recognize", ex -> {
            Map<String, byte[]> form = Http.form(ex);
            String reply;
            try {
                reply = recognize(form.get("image"), Http.text(form, "screen_token")).toJSONString();
            } catch (Err e) {
                reply = "{\"error\":" + JSON.toJSONString(e.getMessage()) + "}";
            }
            Http.reply(ex, 200, reply);
        });
        boxHttp.createContext("/checkin", ex -> answer(ex, this::checkin));
        boxHttp.start();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketIoPort);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addConnectListener(client -> {
            if (!loggedIn(client.getHandshakeData().getHttpHeaders().get("Cookie"))) client.disconnect();
        });
        io.start();
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort), Collections.<Draft>singletonList(new Draft_10())) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Matcher url = Pattern.compile("[?&]url=([^&]*)").matcher(handshake.getResourceDescriptor());
                streams.put(conn, url.find() ? URLDecoder.decode(url.group(1), StandardCharsets.UTF_8) : "");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                streams.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }
        };
        ws.start();
    }

    public void stop() throws Exception {
        rest.stop(0);
        boxHttp.stop(0);
        io.stop();
        // Java-WebSocket 1.3.0's stop() closes each stream while holding the connection set, and a
        // stream closing at that moment waits for that set: close them first, outside of it.
        List<WebSocket> open;
        synchronized (ws.connections()) {
            open = new ArrayList<>(ws.connections());
        }
        open.forEach(WebSocket::close);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (ws.connections()) {
                if (ws.connections().isEmpty()) break;
            }
        }
        ws.stop();
    }

    /** Streams open now, each the camera url it asked for. */
    public List<String> streams() {
        synchronized (streams) {
            return new ArrayList<>(streams.values());
        }
    }

    /** Socket.IO clients connected now. */
    public int eventClients() {
        return io.getAllClients().size();
    }

    private interface Route {
        Object call(HttpExchange ex) throws Err, IOException;
    }

    private void answer(HttpExchange ex, Route route) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            Object data;
            synchronized (this) {
                data = route.call(ex);
            }
            reply.put("code", 0);
            reply.put("desc", "");
            reply.put("data", data);
        } catch (Err e) {
            reply.put("code", e.code);
            reply.put("desc", URLEncoder.encode(e.getMessage(), StandardCharsets.UTF_8));
        }
        Http.reply(ex, 200, reply.toJSONString());
    }

    private boolean loggedIn(String cookie) {
        Matcher m = SESSION.matcher(String.valueOf(cookie));
        synchronized (this) {
            return m.find() && sessions.contains(m.group(1));
        }
    }

    private Object rest(HttpExchange ex) throws Err, IOException {
        String path = ex.getRequestURI().getPath(), call = ex.getRequestMethod() + " " + path.replaceAll("/\\d+$", "/ID");
        Headers h = new Headers(); // the query's parameters (filters and paging)
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) h.add(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Matcher idm = ID.matcher(path);
        int id = idm.find() ? Integer.parseInt(idm.group(1)) : 0;
        if (call.equals("POST /auth/login") || call.equals("POST /pad/login")) {
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!user.equals(body.getString("username")) || !password.equals(body.getString("password"))) {
                throw new Err(2, "用户名或密码错误");
            }
            Object pad = call.equals("POST /pad/login") ? need(body, "pad_id") : null;
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            if (call.equals("POST /auth/login")) {
                JSONObject admin = new JSONObject();
                admin.put("username", user);
                return admin;
            }
            body.remove("password");
            pads.put(pad.toString(), body);
            return body;
        }
        if (!loggedIn(ex.getRequestHeaders().getFirst("Cookie"))) throw new Err(1, "请先登录");
        switch (call) {
            case "GET /mobile-admin/subjects":
                return new ArrayList<>(subjects.values());
            case "GET /subject/ID":
                return found(subjects, id);
            case "POST /subject":
                return saveSubject(new JSONObject(), json(ex));
            case "PUT /subject/ID":
                return saveSubject(found(subjects, id), json(ex));
            case "DELETE /subject/ID":
                for (Object photo : found(subjects, id).getJSONArray("photos")) {
                    photos.remove(((JSONObject) photo).getInteger("id"));
                }
                return subjects.remove(id);
            case "POST /subject/photo":
            case "POST /subject/avatar": {
                Map<String, byte[]> form = Http.form(ex);
                boolean avatar = path.endsWith("avatar");
                String sid = Http.text(form, "subject_id");
                JSONObject subject = sid == null ? null : found(subjects, Integer.parseInt(sid));
                return avatar ? avatar(subject, (byte[]) need(form, "avatar")) : photo(subject, (byte[]) need(form, "photo"));
            }
            case "GET /system/screen":
                return new ArrayList<>(screens.values());
            case "GET /system/screen/ID":
                return found(screens, id);
            case "POST /system/screen": {
                JSONObject body = json(ex), screen = new JSONObject();
                if (box.getIntValue("id") != body.getIntValue("box_id")) throw new Err(4, "没有这个盒子：" + body.get("box_id"));
                screen.put("id", nextId++);
                screen.put("box_id", box.get("id"));
                screen.put("screen_token", UUID.randomUUID().toString());
                screen.put("camera_address", need(body, "camera_address"));
                screen.put("camera_name", body.getString("camera_position"));
                screen.put("allow_all_subjects", true);
                screen.put("allow_visitor", true);
                screen.put("allowed_subject_ids", new JSONArray());
                body.remove("box_id");
                screen.putAll(body);
                screens.put(screen.getInteger("id"), screen);
                return screen;
            }
            case "PUT /system/screen/ID": {
                JSONObject screen = found(screens, id), body = json(ex);
                for (String flag : new String[] {"allow_all_subjects", "allow_visitor"}) {
                    if (body.containsKey(flag)) body.put(flag, body.getBoolean(flag));
                }
                screen.putAll(body);
                return screen;
            }
            case "DELETE /system/screen/ID":
                found(screens, id);
                return screens.remove(id);
            case "GET /system/boxes": {
                box.put("screens", screens.values().stream().filter(s -> s.get("box_id").equals(box.get("id"))).count());
                return Collections.singletonList(box);
            }
            case "GET /event/events":
                return page(events, h, e -> in(e, "timestamp", h, "start", "end")
                        && same(e, "user_role", h, "user_role") && same(e, "screen_id", h, "screen_id")
                        && same(e, "subject_id", h, "subject_id")
                        && (h.getFirst("user_name") == null || name(e).contains(h.getFirst("user_name"))));
            case "GET /attendance/records":
                return page(records(), h, r -> in(r, "clock_in", h, "start_time", "end_time")
                        && same(r, "subject_id", h, "subject_id")
                        && (h.getFirst("user_name") == null || r.getString("name").contains(h.getFirst("user_name")))
                        && (h.getFirst("department") == null || h.getFirst("department").equals(r.getString("department"))));
            case "GET /statistics/overview":
                return overview(h);
            case "GET /statistics/event":
                return page(daily(h), h, d -> true);
            case "POST /pad/add-visitor": {
                Map<String, byte[]> form = Http.form(ex);
                JSONObject visitor = new JSONObject();
                for (String field : form.keySet()) {
                    if (!field.equals("photo") && !field.equals("vip")) visitor.put(field, Http.text(form, field));
                }
                visitor.put("subject_type", "true".equals(Http.text(form, "vip")) ? 2 : 1);
                visitor = saveSubject(new JSONObject(), visitor);
                if (form.get("photo") != null) photo(visitor, form.get("photo"));
                return visitor;
            }
            case "PUT /pad/set-info": {
                JSONObject body = json(ex), pad = found(pads, need(body, "pad_id").toString());
                if (body.containsKey("box_token") && !box.getString("box_token").equals(body.getString("box_token"))) {
                    throw new Err(3, "box_token 不正确");
                }
                pad.putAll(body);
                return pad;
            }
            default:
                throw new Err(4, "没有这个接口：" + call);
        }
    }

    private static JSONObject json(HttpExchange ex) throws IOException, Err {
        try {
            return JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Err(3, "请求不是 JSON");
        }
    }

    private static Object need(Map<String, ?> body, String field) throws Err {
        if (body.get(field) == null) throw new Err(3, "缺少字段：" + field);
        return body.get(field);
    }

    private static <K> JSONObject found(Map<K, JSONObject> table, K id) throws Err {
        if (!table.containsKey(id)) throw new Err(4, "记录不存在：" + id);
        return table.get(id);
    }

    private JSONObject saveSubject(JSONObject subject, JSONObject body) throws Err {
        if (!subject.containsKey("id")) {
            need(body, "name");
            subject.put("id", nextId++);
            subject.put("photos", new JSONArray());
        }
        JSONArray photoIds = body.getJSONArray("photo_ids");
        body.remove("photo_ids");
        subject.putAll(body);
        if (photoIds != null) {
            JSONArray kept = new JSONArray();
            for (Object pid : photoIds) {
                JSONObject photo = found(photos, Integer.valueOf(pid.toString()));
                photo.put("subject_id", subject.get("id"));
                kept.add(photo);
            }
            subject.put("photos", kept);
        }
        subjects.put(subject.getInteger("id"), subject);
        return subject;
    }

    private JSONObject photo(JSONObject subject, byte[] image) throws Err {
        SkinFaces.Face face = face(image);
        JSONObject photo = new JSONObject();
        int id = nextId++;
        photo.put("id", id);
        photo.put("url", "/static/photo/" + id + ".jpg");
        photo.put("subject_id", subject == null ? null : subject.get("id"));
        photos.put(id, photo);
        photoFaces.put(id, face);
        if (subject != null) subject.getJSONArray("photos").add(photo);
        return photo;
    }

    private JSONObject avatar(JSONObject subject, byte[] image) throws Err {
        face(image);
        JSONObject avatar = new JSONObject();
        avatar.put("url", "/static/avatar/" + UUID.randomUUID() + ".jpg");
        if (subject != null) subject.put("avatar", avatar.get("url"));
        return avatar;
    }

    private static SkinFaces.Face face(byte[] image) throws Err {
        try {
            List<SkinFaces.Face> faces = SkinFaces.find(image);
            if (!faces.isEmpty()) return faces.get(0);
        } catch (IOException e) {
            throw new Err(3, "不是图片");
        }
        throw new Err(5, "照片中未检测到人脸");
    }

    /** The subject's photo likest to the face: {subject, confidence}, or null when none has one. */
    private Object[] match(SkinFaces.Face face) {
        Object[] best = null;
        for (JSONObject subject : subjects.values()) {
            for (Object photo : subject.getJSONArray("photos")) {
                double c = SkinFaces.confidence(face, photoFaces.get(((JSONObject) photo).getInteger("id")));
                if (best == null || c > (double) best[1]) best = new Object[] {subject, c};
            }
        }
        return best;
    }

    JSONObject recognize(byte[] image, String screenToken) throws Err {
        JSONObject screen, message = new JSONObject(), data = new JSONObject(), event = new JSONObject();
        synchronized (this) {
            screen = screens.values().stream().filter(s -> s.getString("screen_token").equals(screenToken))
                    .findFirst().orElseThrow(() -> new Err(4, "screen_token 不存在"));
            Object[] best = match(face((byte[]) need(Collections.singletonMap("image", image), "image")));
            boolean known = best != null && (double) best[1] >= 70;
            JSONObject subject = known ? (JSONObject) best[0] : null;
            data.put("person", subject);
            data.put("confidence", best == null ? 0 : best[1]);
            data.put("screen_id", screen.get("id"));
            data.put("timestamp", System.currentTimeMillis() / 1000);
            message.put("type", known ? "recognized" : "unrecognized");
            message.put("data", data);
            event.putAll(data);
            event.put("id", events.size() + 1);
            event.put("subject_id", known ? subject.get("id") : 0);
            event.put("user_role", known ? subject.getIntValue("subject_type") : 3);
            events.add(event);
        }
        JSONObject face = new JSONObject();
        face.put("image", Base64.getEncoder().encodeToString(image));
        data.put("face", face);
        io.getBroadcastOperations().sendEvent(ROLES[event.getIntValue("user_role")], event.toJSONString());
        String text = message.toJSONString(), camera = screen.getString("camera_address");
        for (WebSocket conn : new ArrayList<>(streams.keySet())) {
            if (camera.equals(streams.get(conn))) conn.send(text);
        }
        return message;
    }

    private Object checkin(HttpExchange ex) throws Err, IOException {
        Map<String, byte[]> form = Http.form(ex);
        if (!loggedIn(ex.getRequestHeaders().getFirst("Cookie"))) throw new Err(1, "请先登录");
        JSONObject subject = found(subjects, Integer.valueOf(String.valueOf(Http.text(form, "person_id"))));
        SkinFaces.Face face = face((byte[]) need(form, "image"));
        Object[] best = match(face);
        if (best == null || best[0] != subject || (double) best[1] < 70) throw new Err(6, "人脸与人员不符");
        JSONObject checkin = new JSONObject();
        checkin.put("subject_id", subject.get("id"));
        checkin.put("confidence", best[1]);
        checkin.put("timestamp", System.currentTimeMillis() / 1000);
        checkins.add(checkin);
        return checkin;
    }

    private static String name(JSONObject event) {
        JSONObject person = event.getJSONObject("person");
        return person == null ? "" : person.getString("name");
    }

    private static boolean in(JSONObject row, String field, Headers h, String start, String end) {
        long t = row.getLongValue(field);
        return (h.getFirst(start) == null || t >= Long.parseLong(h.getFirst(start)))
                && (h.getFirst(end) == null || t <= Long.parseLong(h.getFirst(end)));
    }

    private static boolean same(JSONObject row, String field, Headers h, String param) {
        return h.getFirst(param) == null || String.valueOf(row.get(field)).equals(h.getFirst(param));
    }

    private static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(seconds * 1000);
    }

    /** One record a subject and day: first and last recognition or check-in of that day. */
    private List<JSONObject> records() {
        Map<String, JSONObject> days = new TreeMap<>();
        List<JSONObject> passes = new ArrayList<>(checkins);
        events.stream().filter(e -> e.getIntValue("subject_id") != 0).forEach(passes::add);
        for (JSONObject pass : passes) {
            long t = pass.getLongValue("timestamp");
            JSONObject subject = subjects.get(pass.getInteger("subject_id"));
            if (subject == null) continue;
            JSONObject r = days.computeIfAbsent(subject.get("id") + " " + day(t), k -> new JSONObject());
            r.put("subject_id", subject.get("id"));
            r.put("name", subject.getString("name"));
            r.put("department", subject.getString("department"));
            r.put("date", day(t));
            r.put("clock_in", Math.min(t, r.getLongValue("clock_in") == 0 ? t : r.getLongValue("clock_in")));
            r.put("clock_out", Math.max(t, r.getLongValue("clock_out")));
            r.put("count", r.getIntValue("count") + 1);
        }
        return new ArrayList<>(days.values());
    }

    private List<JSONObject> between(Headers h) throws Err {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            long start = h.getFirst("start_time") == null ? 0 : f.parse(h.getFirst("start_time")).getTime() / 1000;
            long end = h.getFirst("end_time") == null ? Long.MAX_VALUE : f.parse(h.getFirst("end_time")).getTime() / 1000 + 86400;
            List<JSONObject> list = new ArrayList<>();
            events.stream().filter(e -> e.getLongValue("timestamp") >= start && e.getLongValue("timestamp") < end).forEach(list::add);
            return list;
        } catch (ParseException e) {
            throw new Err(3, "日期应为 yyyy-MM-dd");
        }
    }

    private JSONObject overview(Headers h) throws Err {
        JSONObject o = new JSONObject();
        for (int type = 0; type < 3; type++) {
            final int t = type;
            o.put(ROLES[type] + "_count", subjects.values().stream().filter(s -> s.getIntValue("subject_type") == t).count());
        }
        List<JSONObject> list = between(h);
        o.put("event_count", list.size());
        o.put("stranger_event_count", list.stream().filter(e -> e.getIntValue("subject_id") == 0).count());
        o.put("recognized_people", list.stream().filter(e -> e.getIntValue("subject_id") != 0).map(e -> e.get("subject_id")).distinct().count());
        return o;
    }

    /** Events a day; unique=1 counts each recognized person once a day. */
    private List<JSONObject> daily(Headers h) throws Err {
        Map<String, Set<Object>> days = new TreeMap<>();
        boolean unique = "1".equals(h.getFirst("unique"));
        for (JSONObject e : between(h)) {
            if (unique && e.getIntValue("subject_id") == 0) continue;
            days.computeIfAbsent(day(e.getLongValue("timestamp")), k -> new HashSet<>()).add(unique ? e.get("subject_id") : e.get("id"));
        }
        List<JSONObject> rows = new ArrayList<>();
        days.forEach((date, ids) -> {
            JSONObject row = new JSONObject();
            row.put("date", date);
            row.put("count", ids.size());
            rows.add(row);
        });
        return rows;
    }

    private static List<JSONObject> page(List<JSONObject> rows, Headers h, Predicate<JSONObject> keep) {
        int page = h.getFirst("page") == null ? 1 : Math.max(1, Integer.parseInt(h.getFirst("page")));
        int size = h.getFirst("size") == null ? 10 : Integer.parseInt(h.getFirst("size"));
        List<JSONObject> kept = new ArrayList<>();
        rows.stream().filter(keep).forEach(kept::add);
        return kept.subList(Math.min(kept.size(), (page - 1) * size), Math.min(kept.size(), page * size));
    }

    public static void main(String[] args) throws Exception {
        FaceServer server = new FaceServer(args.length > 1 ? args[0] : "admin", args.length > 1 ? args[1] : "123456");
        int rest = args.length > 2 ? Integer.parseInt(args[2]) : 8100;
        int io = args.length > 3 ? Integer.parseInt(args[3]) : 8101;
        int ws = args.length > 4 ? Integer.parseInt(args[4]) : 9000;
        server.start(rest, io, ws);
        System.out.println("face server stand-in: REST http://127.0.0.1:" + rest + ", Socket.IO http://127.0.0.1:" + io
                + ", box http://127.0.0.1:8866, stream ws://127.0.0.1:" + ws);
    }
}
