/*
 * Exercises KoalaCam's static calls against a FaceServer started once for the class on three
 * loopback ports, using the credentials that server was built with. result() turns KoalaCam's
 * listener callbacks into a CompletableFuture. call() and error() then wait up to 10 s for the
 * success body, or for the KoalaCamException and its code. face() draws synthetic JPEGs whose
 * square colour decides whether the server matches a face, finds a stranger or finds none. The
 * server is shared by all tests, so what one test creates persists unless it deletes it.
 */
package com.megvii.koala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.megvii.koala.utils.KoalaCamException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import koala.FaceServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** KoalaCam's public calls against the face server and box stand-in (stubs/host/koala). */
public class KoalaCamTest {
    /**
     * One instance for the whole class; subjects, screens and events from one test remain visible
     * to the others unless deleted.
     */
    private static FaceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The two addresses name the first two ports passed to start() below: HTTP on 18100 and
        // Socket.IO on 18101.
        System.setProperty("koala.server", "http://127.0.0.1:18100");
        System.setProperty("koala.socketio", "http://127.0.0.1:18101");
        server = new FaceServer("admin", "123456");
        // The third port, 18102, is the box address the stream subscriptions connect to.
        server.start(18100, 18101, 18102);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** A JPEG of faces: one skin-coloured square (colour r,g,b) on a dark ground per offset. */
    public static byte[] face(int r, int g, int b, int... more) throws Exception {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setColor(new Color(20, 20, 30));
        g2.fillRect(0, 0, 160, 120);
        g2.setColor(new Color(r, g, b));
        // With r,g,b equal to the ground colour 20,20,30 the square cannot be told from the
        // background, which the tests use as an image without a face.
        g2.fillRect(20, 30, 50, 50);
        // Extra squares reuse the colour set for the main square.
        for (int x : more) g2.fillRect(x, 40, 30, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so the stored pixels only approximate the requested colours.
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    public static JSONObject call(Consumer<KoalaCamListener> request) throws Exception {
        // Blocks up to 10 s; a timeout throws TimeoutException, and an error reply makes get throw
        // ExecutionException.
        Object data = JSON.parse(result(request).get(10, TimeUnit.SECONDS));
        // A top-level array is wrapped under the key list, so callers always get a JSONObject and
        // read list results with getJSONArray("list"); any other value is cast and has to be an
        // object.
        return data instanceof JSONArray ? new JSONObject().fluentPut("list", data) : (JSONObject) data;
    }

    /**
     * Returns the exception the listener received; a success fails with AssertionError and a
     * timeout escapes as TimeoutException. The cast relies on the future being failed only through
     * onException.
     */
    private static KoalaCamException error(Consumer<KoalaCamListener> request) throws Exception {
        try {
            result(request).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return (KoalaCamException) e.getCause();
        }
        throw new AssertionError("no error");
    }

    /**
     * Whichever listener method runs first settles the future; a later callback changes nothing,
     * since a CompletableFuture completes only once. The caller's get() waits even when KoalaCam
     * calls back on another thread.
     */
    private static CompletableFuture<String> result(Consumer<KoalaCamListener> request) {
        CompletableFuture<String> done = new CompletableFuture<>();
        request.accept(new KoalaCamListener() {
            @Override
            public void onComplete(String data) {
                done.complete(data);
            }

            @Override
            public void onException(KoalaCamException exception) {
                done.completeExceptionally(exception);
            }
        });
        return done;
    }

    public static JSONObject boxRecognize(String screenToken, byte[] image) throws Exception {
        // The box reply is parsed directly as an object with type and data rather than through
        // call().
        return JSON.parseObject(result(l -> KoalaCam.box_recognize("127.0.0.1", image, screenToken, l)).get(10, TimeUnit.SECONDS));
    }

    public static void login() throws Exception {
        // The credentials match those FaceServer was constructed with.
        call(l -> KoalaCam.login("admin", "123456", l));
    }

    @Test
    public void withoutCookieAndOnServerErrorsTheListenerGetsTheCode() throws Exception {
        // Clears KoalaCam's static cookie through reflection so the next calls run as if never
        // logged in; each one, the box calls included, must fail with -10001.
        java.lang.reflect.Field cookie = KoalaCam.class.getDeclaredField("cookie");
        cookie.setAccessible(true);
        cookie.set(null, null);
        KoalaCamException e = error(KoalaCam::getAllSubjects);
        assertEquals(-10001, e.getCode());
        assertEquals(-10001, error(l -> KoalaCam.box_check_in("127.0.0.1", new byte[1], 1, l)).getCode());
        assertEquals(-10001, error(l -> KoalaCam.box_recognize("127.0.0.1", new byte[1], "t", l)).getCode());
        // A wrong password yields code 2, with the server's message as the description.
        e = error(l -> KoalaCam.login("admin", "wrong", l));
        assertEquals(2, e.getCode());
        assertEquals("用户名或密码错误", e.getDescription());
        // A cookie the server does not know gives code 1; login() then restores a working session
        // for the rest of the test.
        cookie.set(null, "session=ended");
        assertEquals(1, error(KoalaCam::getAllScreen).getCode());
        login();
        assertEquals(4, error(l -> KoalaCam.getSubjectById(999, l)).getCode());
        // Same colour as the background, so no square shows and the upload is refused with 5.
        byte[] noFace = face(20, 20, 30);
        assertEquals(5, error(l -> KoalaCam.uploadSubjectPhoto(-1, noFace, l)).getCode());
        assertEquals(4, error(l -> KoalaCam.addScreen(99, "rtsp://x", "门", null, null, l)).getCode());
        // an HTML error page or JSON without a code, e.g. from a proxy in between
        java.lang.reflect.Field client = KoalaCam.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient real = (OkHttpClient) client.get(null);
        // For each canned page the interceptor answers every request with HTTP 200 and that body
        // without reaching the server; both a non-JSON page and JSON without a code must surface
        // as -10000.
        for (String page : new String[] {"<html><h1>502 Bad Gateway</h1></html>", "{\"data\":[]}"}) {
            client.set(null, real.newBuilder().addInterceptor(chain -> new Response.Builder().request(chain.request())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("text/html"), page)).build()).build());
            try {
                assertEquals(-10000, error(KoalaCam::getAllScreen).getCode());
            } finally {
                // Restored in finally so later calls reach the real server even if the assertion
                // fails.
                client.set(null, real);
            }
        }
    }

    @Test
    public void subjectsWithPhotosAndAvatarsKeepWhatWasLeftOut() throws Exception {
        login();
        byte[] img = face(224, 172, 140);
        // Besides the name, only an email, 研发部 and J001 are given; the other arguments are null,
        // -1 or 0, and the reply must hold no phone, gender or start_time key for them.
        JSONObject s = call(l -> KoalaCam.createSubject(0, "张三", "z@x.cn", null, -1, null, "研发部", null, null,
                0, 0, null, 0, null, null, "J001", null, 0, 0, l));
        int id = s.getIntValue("id");
        assertEquals("J001", s.getString("job_number"));
        assertFalse(s.containsKey("phone") || s.containsKey("gender") || s.containsKey("start_time"));
        JSONObject photo = call(l -> KoalaCam.uploadSubjectPhoto(id, img, l));
        assertEquals(id, photo.getIntValue("subject_id"));
        String avatar = call(l -> KoalaCam.uploadSubjectAvatar(id, img, l)).getString("url");
        // The update passes a phone, 1 and 工程师 with null or 0 elsewhere; reading back shows the
        // email and avatar set earlier are kept and the phone added.
        call(l -> KoalaCam.updateSubjectById(id, 0, "张三", null, "13800000000", 1, null, null, "工程师", null,
                0, 0, null, 0, null, null, null, null, 0, 0, l));
        s = call(l -> KoalaCam.getSubjectById(id, l));
        assertEquals("z@x.cn", s.getString("email"));
        assertEquals("13800000000", s.getString("phone"));
        assertEquals(avatar, s.getString("avatar"));
        assertEquals(1, s.getJSONArray("photos").size());
        // The listed entry must equal the fetched subject field for field, since
        // JSONArray.contains compares with equals.
        assertTrue(call(KoalaCam::getAllSubjects).getJSONArray("list").contains(s));
        call(l -> KoalaCam.deleteUser(id, l));
        // Once deleted, the id gives the same code 4 as the never-created id 999.
        assertEquals(4, error(l -> KoalaCam.getSubjectById(id, l)).getCode());
    }

    @Test
    public void screensOnTheBoxAndPadSettings() throws Exception {
        byte[] img = face(224, 172, 140);
        // This test signs in only through padLogin; a wrong password gives 2, as with login.
        assertEquals(2, error(l -> KoalaCam.padLogin("admin", "x", "pad1", l)).getCode());
        call(l -> KoalaCam.padLogin("admin", "123456", "pad1", l));
        // The first box the server lists supplies both the id for addScreen and the token
        // padSetInfo checks.
        JSONObject box = call(KoalaCam::getAllBoxes).getJSONArray("list").getJSONObject(0);
        JSONObject screen = call(l -> KoalaCam.addScreen(box.getIntValue("id"), "rtsp://cam9", "西门", null, "备用", l));
        int id = screen.getIntValue("id");
        // Only a name, an IP, two false flags and subject 3 are passed; the camera address given
        // at creation must survive the update.
        call(l -> KoalaCam.updateScreenById(id, "西门一", null, null, "10.0.0.9", false, false, new int[] {3}, l));
        screen = call(l -> KoalaCam.getScreenById(id, l));
        assertEquals("rtsp://cam9", screen.getString("camera_address"));
        assertEquals("西门一", screen.getString("camera_name"));
        assertFalse(screen.getBooleanValue("allow_all_subjects"));
        assertEquals("[3]", screen.getString("allowed_subject_ids"));
        assertTrue(call(KoalaCam::getAllScreen).getJSONArray("list").contains(screen));
        call(l -> KoalaCam.deleteScreenById(id, l));
        assertEquals(4, error(l -> KoalaCam.getScreenById(id, l)).getCode());
        // padSetInfo succeeds with the box's own token, gives 3 with a token the server does not
        // hold and 4 for a pad id that never logged in.
        JSONObject pad = call(l -> KoalaCam.padSetInfo("pad1", box.getString("box_token"), "大厅", null, null, l));
        assertEquals("大厅", pad.getString("position"));
        assertEquals(3, error(l -> KoalaCam.padSetInfo("pad1", "other", null, null, null, l)).getCode());
        assertEquals(4, error(l -> KoalaCam.padSetInfo("pad2", null, "门口", null, null, l)).getCode());
        // The visitor is stored with one photo, subject_type 2 and the given come_from.
        JSONObject visitor = call(l -> KoalaCam.padAddVisitor("某公司", null, -1, "张三", "李四", img,
                -1, null, -1, true, l));
        assertEquals(2, visitor.getIntValue("subject_type"));
        assertEquals("某公司", visitor.getString("come_from"));
        assertEquals(1, visitor.getJSONArray("photos").size());
        call(l -> KoalaCam.deleteUser(visitor.getIntValue("id"), l));
    }

    @Test
    public void recognitionsGoToSocketIoAndStreamsAndMakeEventsRecordsAndStatistics() throws Exception {
        login();
        // 216,166,134 lies close to 224,172,140 and 150,100,80 far from it; the assertions expect
        // the first to match the uploaded photo and the second to count as a stranger.
        byte[] img = face(224, 172, 140), alike = face(216, 166, 134), other = face(150, 100, 80);
        JSONObject s = call(l -> KoalaCam.createSubject(0, "王五", null, null, -1, null, "行政部", null, null,
                0, 0, null, 0, null, null, "J005", null, 0, 0, l));
        call(l -> KoalaCam.uploadSubjectPhoto(s.getIntValue("id"), img, l));
        String token = call(l -> KoalaCam.addScreen(1, "rtsp://cam1", "东门", null, null, l)).getString("screen_token");
        BlockingQueue<String> io = new LinkedBlockingQueue<>(), cam1 = new LinkedBlockingQueue<>(), cam2 = new LinkedBlockingQueue<>();
        // Socket.IO events go to io; each stream subscription feeds its own queue, keyed by camera
        // address.
        KoalaCam.setEventListener(true, false, false, true, io::add);
        KoalaCam.box_get_recognize("127.0.0.1:18102", "rtsp://cam1", cam1::add);
        KoalaCam.box_get_recognize("127.0.0.1:18102", "rtsp://cam2", cam2::add);
        // Polls every 20 ms for up to 10 s until both streams and one Socket.IO client are
        // registered, so the recognitions below are not sent before anyone listens.
        for (long end = System.currentTimeMillis() + 10000; server.streams().size() < 2 || server.eventClients() < 1; ) {
            assertTrue("streams and Socket.IO connect", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        JSONObject known = boxRecognize(token, alike);
        assertEquals("recognized", known.getString("type"));
        assertEquals("J005", known.getJSONObject("data").getJSONObject("person").getString("job_number"));
        JSONObject stranger = boxRecognize(token, other);
        assertEquals("unrecognized", stranger.getString("type"));
        // io receives the known person first and then the stranger event with user_role 3; only
        // cam1's address matches the screen added above, so cam2 stays empty for 200 ms.
        assertEquals("王五", JSON.parseObject(io.poll(5, TimeUnit.SECONDS)).getJSONObject("person").getString("name"));
        assertEquals(3, JSON.parseObject(io.poll(5, TimeUnit.SECONDS)).getIntValue("user_role"));
        assertEquals("recognized", JSON.parseObject(cam1.poll(5, TimeUnit.SECONDS)).getString("type"));
        assertEquals("unrecognized", JSON.parseObject(cam1.poll(5, TimeUnit.SECONDS)).getString("type"));
        assertNull(cam2.poll(200, TimeUnit.MILLISECONDS));

        // Check-in accepts the alike face for this subject and refuses the other one with 6.
        call(l -> KoalaCam.box_check_in("127.0.0.1", alike, s.getIntValue("id"), l));
        assertEquals(6, error(l -> KoalaCam.box_check_in("127.0.0.1", other, s.getIntValue("id"), l)).getCode());
        // Two events in all; the role, subject, name and ordering filters each narrow them as
        // asserted, and 1 as the second argument returns none.
        assertEquals(2, call(l -> KoalaCam.getEvents(0, 0, -1, null, -1, -1, -1, -1, l)).getJSONArray("list").size());
        assertEquals(1, call(l -> KoalaCam.getEvents(0, 0, 3, null, -1, -1, -1, -1, l)).getJSONArray("list").size());
        assertEquals(1, call(l -> KoalaCam.getEvents(0, 0, -1, null, -1, s.getIntValue("id"), -1, -1, l)).getJSONArray("list").size());
        assertEquals(3, call(l -> KoalaCam.getEvents(0, 0, -1, null, -1, -1, 2, 1, l)).getJSONArray("list").getJSONObject(0).getIntValue("user_role"));
        assertEquals(1, call(l -> KoalaCam.getEvents(0, 0, -1, "王五", -1, -1, -1, -1, l)).getJSONArray("list").size());
        assertEquals(0, call(l -> KoalaCam.getEvents(0, 1, -1, null, -1, -1, -1, -1, l)).getJSONArray("list").size());
        // The subject's record count is 2 whether looked up by name and department or by id.
        assertEquals(2, call(l -> KoalaCam.getRecords(0, 0, "王五", "行政部", -1, -1, -1, l)).getJSONArray("list").getJSONObject(0).getIntValue("count"));
        JSONObject record = call(l -> KoalaCam.getRecords(0, 0, null, null, s.getIntValue("id"), -1, -1, l)).getJSONArray("list").getJSONObject(0);
        assertEquals(2, record.getIntValue("count"));
        // Today's date in yyyy-MM-dd bounds the overview, which counts the two events, one of them
        // a stranger; a range in 2000 counts none.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject overview = call(l -> KoalaCam.getOverViews(today, today, l));
        assertEquals(2, overview.getIntValue("event_count"));
        assertEquals(1, overview.getIntValue("stranger_event_count"));
        assertEquals(0, call(l -> KoalaCam.getOverViews("2000-01-01", "2000-01-02", l)).getIntValue("event_count"));
        assertEquals(1, call(l -> KoalaCam.getAgeEvents(today, null, 1, -1, -1, l)).getJSONArray("list").getJSONObject(0).getIntValue("count"));
        assertEquals(2, call(l -> KoalaCam.getAgeEvents(null, null, -1, -1, -1, l)).getJSONArray("list").getJSONObject(0).getIntValue("count"));
        // A date not in yyyy-MM-dd form gives code 3.
        assertEquals(3, error(l -> KoalaCam.getOverViews("today", null, l)).getCode());
    }
}
