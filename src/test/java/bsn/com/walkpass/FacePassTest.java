/*
 * Runs MainActivity under Robolectric against a local face server (started once for the class), a
 * per-test FaceppCloud that lists each request path it sees in seen, and a door socket owned by
 * the test. ID card compares are driven by handing IDCFaceCompare an ID photo and then a synthetic
 * NV21 preview frame, and each result is read from the newest person card. Camera recognitions are
 * set up over the terminal's TCP settings call and then pushed through the face server. Replacing
 * the activity's SqlServerHelper with RecordingDb lets the tests assert which lookups and saves
 * were asked for, and in what order.
 */
package bsn.com.walkpass;

import static com.megvii.koala.KoalaCamTest.call;
import static com.megvii.koala.KoalaCamTest.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import bsn.com.walkpass.DisplayInfo.DisplayInfo;
import bsn.com.walkpass.IDCFaceCompare.IDCFaceCompare;
import bsn.com.walkpass.SqlServerHelper.SqlServerHelper;
import com.megvii.koala.KoalaCam;
import com.megvii.koala.KoalaCamTest;
import facepp.FaceppCloud;
import host.ActivityHost;
import host.Until;
import manager.Manager;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import koala.FaceServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** ID card + face compare and face camera pass, through the walkpass activity. */
@RunWith(RobolectricTestRunner.class)
public class FacePassTest {
    /**
     * Two cameras, on doors 2 and 3; the tests expect a recognition from a camera to be looked up
     * with that camera's door as its reader number.
     */
    private static final String CAMERAS = "[{\"ip\":\"127.0.0.2\",\"user\":\"admin\",\"doorno\":2},"
            + "{\"ip\":\"127.0.0.3\",\"user\":\"admin\",\"doorno\":3}]";
    /**
     * Shared by every test and left running between them, so subjects and screens added in one
     * test stay on the server.
     */
    private static FaceServer faceServer;
    private FaceppCloud cloud;
    private ActivityController<MainActivity> controller;
    /**
     * Filled by the controller socket's reader thread and read by the test thread.
     */
    private final StringBuffer door = new StringBuffer();

    /** The app's SqlServerHelper (no DB here), noting each lookup and save asked of it before doing it. */
    static class RecordingDb extends SqlServerHelper {
        /**
         * A copy-on-write list, because calls are added from the app's worker threads while the
         * test reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        RecordingDb(MainActivity a) {
            // The address and credentials point at no DB; only the calls recorded before each
            // super call are asserted.
            super(a, "127.0.0.1:1433", "walkpass", "sa", "sa");
        }

        @Override
        public void findActiveUser(String number, int type, String readerNumber, String ip, Bitmap img, int confidence) {
            // The call is noted before super runs, so it stays on record even if super then fails
            // for lack of a DB. The last field only says whether an image came.
            calls.add("findActiveUser " + number + " " + type + " " + readerNumber + " " + ip + " " + (img != null));
            super.findActiveUser(number, type, readerNumber, ip, img, confidence);
        }

        @Override
        public void saveIDCInfo(Constants.IDCPersonInfo info) {
            calls.add("saveIDCInfo " + info.cardNumber);
            super.saveIDCInfo(info);
        }

        @Override
        public void saveIDCAccessLog(String ip, int reader, String card, boolean open, String flag, byte[] face) {
            calls.add("saveIDCAccessLog " + ip + " " + reader + " " + card);
            super.saveIDCAccessLog(ip, reader, card, open, flag, face);
        }
    }

    @BeforeClass
    public static void startFaceServer() throws Exception {
        // Set before any app class reads these properties when it loads; SocketIoUtil, for one,
        // reads koala.server only once.
        System.setProperty("walkpass.facepp", "http://127.0.0.1:18300");
        System.setProperty("koala.server", "http://127.0.0.1:18110");
        faceServer = new FaceServer("admin", "123456");
        faceServer.start(18110, 18111, 18112);
    }

    @AfterClass
    public static void stopFaceServer() throws Exception {
        faceServer.stop();
    }

    @Before
    public void localSettings() throws Exception {
        // A new cloud for each test, so seen always starts empty and the licence call comes first.
        cloud = new FaceppCloud(18300);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        cloud.stop();
    }

    private MainActivity start(String... settings) throws Exception {
        String[] lines = new String[settings.length / 2];
        // Arguments come in key, value pairs: ("identity_use", "int:3") becomes
        // NormalSettings/identity_use=int:3, and an odd trailing argument is dropped.
        for (int i = 0; i < lines.length; i++) lines[i] = "NormalSettings/" + settings[2 * i] + "=" + settings[2 * i + 1];
        controller = Terminal.start(lines);
        return controller.get();
    }

    /** Identity 3 with the door controller (type 0) at a socket of this test that notes what it is sent. */
    private MainActivity startIdcCompare() throws Exception {
        // Accepts a single connection; ISO_8859_1 maps each byte to one char, so the door text
        // matches byte for byte.
        ServerSocket ctrl = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = ctrl.accept(); InputStream in = s.getInputStream()) {
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) > 0; ) door.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) {
            }
        }).start();
        MainActivity a = start("identity_use", "int:3", "controllerEnable", "int:0", "controllerType", "int:0",
                "controllerPort", "int:" + ctrl.getLocalPort(), "doorNumber", "int:1");
        // The compare tests wait until the licence call has been made before they drive a compare.
        Until.holds("licence call", () -> cloud.seen.contains("/megviicloud/v1/sdk/auth"));
        return a;
    }

    /** Replaces the activity's SqlServerHelper with a RecordingDb. */
    private static RecordingDb recordDb(MainActivity a) {
        SqlServerHelper old = ReflectionHelpers.getField(a, "sqlServerHelper");
        // The old helper is finished before it is replaced, so it does not keep running next to
        // the recording one.
        old.onFinish();
        RecordingDb db = new RecordingDb(a);
        ReflectionHelpers.setField(a, "sqlServerHelper", db);
        return db;
    }

    /** Tests begin behind the licence check: the error icons hidden, as with a dongle and a DB. */
    private static void behindCheck(MainActivity a) {
        // Hides the device error icons with ids 1, 2, 3 and 6 through DisplayInfo.
        for (int icon : new int[] {1, 2, 3, 6}) DisplayInfo.getInstance(a).showDevError(icon, View.GONE);
    }

    private static Constants.IDCPersonInfo idCard(int rgb) {
        Constants.IDCPersonInfo p = new Constants.IDCPersonInfo();
        p.photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        p.photo.eraseColor(Color.rgb(20, 20, 30));
        // A 60 × 70 block of the given colour on a dark 102 × 126 photo; the dark colour on its
        // own is used in one test as an ID photo with no face.
        for (int y = 30; y < 100; y++) for (int x = 20; x < 80; x++) p.photo.setPixel(x, y, rgb);
        p.name = "张三";
        p.cardNumber = "110101199001011234";
        p.sex = "男";
        // A chained assignment sets the six remaining fields to "-".
        p.nation = p.birth = p.address = p.signOrg = p.validDateFrom = p.validDateTo = "-";
        return p;
    }

    /** One 640x480 NV21 preview frame from the activity's camera: dark, a 120-pixel face of colour rgb in the middle (none if rgb is 0). */
    private static void frame(MainActivity a, int rgb) {
        int w = 640, h = 480;
        // NV21 is a full-size Y plane followed by interleaved V/U at a quarter of the size: 640 ×
        // 480 × 3 / 2 = 460,800 bytes.
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The face covers x 260 to 379 and y 180 to 299, a 120-pixel square centred on
                // (320, 240).
                int c = rgb != 0 && x >= 260 && x < 380 && y >= 180 && y < 300 ? rgb : Color.rgb(20, 20, 30);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                f[y * w + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // One V/U pair per 2×2 block, written at the block's top-left pixel: V at the even
                // offset and U just after it. For (260, 180) that is offset 307,200 + 90 × 640 +
                // 260.
                if (x % 2 == 0 && y % 2 == 0) {
                    f[w * h + y / 2 * w + x] = (byte) Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    f[w * h + y / 2 * w + x + 1] = (byte) Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        }
        Object detection = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "idcFaceCompare"), "faceDetection");
        // Hands the frame to the preview callback registered on the face detection's camera.
        shadowOf((Camera) ReflectionHelpers.getField(detection, "mCameraDevice")).invokePreviewCallback(f);
    }

    private static View newest(MainActivity a) {
        ViewGroup cards = a.findViewById(R.id.person_widget_landscape);
        // With no cards the index is -1, and getChildAt returns null.
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    /** The newest person card: "ok name" or "error reason". */
    private static String card(MainActivity a) {
        View c = newest(a);
        if (c == null) return "";
        TextView name = c.findViewById(R.id.legalperson_name);
        return name != null ? "ok " + name.getText() : "error " + ((TextView) c.findViewById(R.id.illegalperson_reason)).getText();
    }

    private String compare(MainActivity a, int idRgb, int faceRgb) throws Exception {
        // Both the request count and the newest card are taken before the compare, so each wait
        // below only ends on something new.
        int seen = cloud.seen.size();
        View last = newest(a);
        IDCFaceCompare compare = ReflectionHelpers.getField(a, "idcFaceCompare");
        compare.FindIDCPhoto(idCard(idRgb));
        // the frame comes once the ID photo has gone, so the detects come in this order
        Until.holds("ID photo detect", () -> cloud.seen.size() > seen);
        // -1 sends no frame at all, as with an ID photo that has no face to compare.
        if (faceRgb != -1) frame(a, faceRgb);
        Until.holds("card", () -> newest(a) != last);
        return card(a);
    }

    @Test
    public void idCardAndLikeFaceOpenTheDoorShowTheCardAndSave() throws Exception {
        MainActivity a = startIdcCompare();
        RecordingDb db = recordDb(a);
        assertEquals("ok 张三", compare(a, Color.rgb(224, 172, 140), Color.rgb(212, 160, 130)));
        // the token join: one compare, once both detects are in, ID photo token first
        Until.holds("door", () -> door.toString().contains("FFF80EFF0000000101F1"));
        assertEquals("/megviicloud/v1/sdk/auth", cloud.seen.get(0));
        // The second and third requests are the two detects; the word after the path is the token
        // each one returned.
        String idToken = cloud.seen.get(1).split(" ")[1], faceToken = cloud.seen.get(2).split(" ")[1];
        assertEquals("/facepp/v3/compare " + idToken + " " + faceToken, cloud.seen.get(3));
        // A pass saves the card first and then the access log, with reader 1 from doorNumber.
        assertEquals("[saveIDCInfo 110101199001011234, saveIDCAccessLog 127.0.0.1 1 110101199001011234]", db.calls.toString());
    }

    @Test
    public void compareOutsideTheWindowNoFaceCameraAndNetworkErrorsShowTheErrorCard() throws Exception {
        MainActivity a = startIdcCompare();
        RecordingDb db = recordDb(a);
        int skin = Color.rgb(224, 172, 140);
        assertEquals("error 请使用本人身份证", compare(a, skin, Color.rgb(170, 110, 90)));
        assertEquals("error 请使用本人身份证", compare(a, skin, skin)); // 95 and over: the card's own photo
        assertEquals("error 请使用本人身份证", compare(a, Color.rgb(20, 20, 30), -1)); // no face on the ID photo
        // Moves the main looper on by just over two seconds, so any timeout of two seconds or less
        // fires.
        Runnable twoSeconds = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        twoSeconds.run(); // and no frame while the camera scanned
        Until.holds("camera error", () -> card(a).equals("error 摄像头异常"));
        IDCFaceCompare compare = ReflectionHelpers.getField(a, "idcFaceCompare");
        int seen = cloud.seen.size();
        compare.FindIDCPhoto(idCard(skin));
        Until.holds("ID photo detect", () -> cloud.seen.size() > seen);
        // 21 frames at 100 ms make 2.1 s of a live camera that never sees a face.
        for (int i = 0; i < 21; i++) { // a live camera: a frame each 100 ms, none with a face
            frame(a, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Until.holds("no face", () -> card(a).equals("error 未检测到人脸或人脸过多"));
        // With the cloud stopped, the ID photo detect fails, and the card shows the network error
        // instead of a face result.
        cloud.stop();
        compare.FindIDCPhoto(idCard(skin));
        Until.holds("network error", () -> card(a).equals("error 网络异常"));
        assertFalse(door.toString().contains("FFF80EFF0000000101F1"));
        // None of the failed compares may save anything.
        assertTrue(db.calls.isEmpty());
    }

    @Test
    public void previewSurfaceGoneAndBackThenTheScreenClosedLeavesNoCameraOpen() throws Exception {
        MainActivity a = startIdcCompare();
        Object detection = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "idcFaceCompare"), "faceDetection");
        SurfaceView preview = a.findViewById(R.id.camerpreview);
        // The callbacks are copied first, so callbacks that add or remove holders do not upset the
        // loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceDestroyed(preview.getHolder()); // screen paused: the camera is released
            c.surfaceCreated(preview.getHolder()); // and resumed
            c.surfaceDestroyed(preview.getHolder()); // and closed
        }
        controller.pause().stop().destroy();
        controller = null;
        // Eleven seconds on the main looper give any delayed reopen a chance to run before the
        // camera is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // no watchdog reopens it
        assertNull(ReflectionHelpers.getField(detection, "mCameraDevice"));
    }

    private static String screenToken(String camera) throws Exception {
        // Registers a screen for the camera URL and returns its token, which boxRecognize needs to
        // post recognitions for that camera.
        return call(l -> KoalaCam.addScreen(1, camera, "门", null, null, l)).getString("screen_token");
    }

    @Test
    public void faceSettingsOverTcpStartTheCamerasWhoseRecognitionsReachTheLookupWithTheirDoorOnceIn5s() throws Exception {
        MainActivity a = start(); // face_active 1: no camera
        RecordingDb db = recordDb(a);
        KoalaCamTest.login();
        int id = call(l -> KoalaCam.createSubject(0, "赵六", null, null, -1, null, "保卫部", null, null, 0, 0, null, 0,
                null, null, "J006", null, 0, 0, l)).getIntValue("id");
        // photo is the subject's face, alike is close to it and other is far from it; the test
        // expects alike to be recognized as the subject and other not.
        byte[] photo = face(224, 172, 140), alike = face(216, 166, 134), other = face(150, 100, 80);
        call(l -> KoalaCam.uploadSubjectPhoto(id, photo, l));
        String cam2 = screenToken("rtsp://admin@127.0.0.2"), cam3 = screenToken("rtsp://admin@127.0.0.3");
        // The stream count is taken before the settings call, so exactly two new streams must
        // appear.
        int streams = faceServer.streams().size();
        JSONObject body = new JSONObject("{devenabled:1,devip:'127.0.0.1',devport:8001,devdoorno:1,devtype:0,qrcom:1,"
                + "qrmode:0,pass_reg:1,pass_vivsub:1,pass_vivtemp:1,identity:0,dis_type:0,face_active:0,"
                + "face_server:'127.0.0.1:18112',face_server_user:'',face_server_pwd:'',output_server:'127.0.0.1'}");
        body.put("face_dev", CAMERAS).put("title_text", "星辰视频流人脸识别系统");
        // Sends the settings as mcode 800202 to the terminal's TCP port; face_dev carries the two
        // cameras.
        Manager.call(Terminal.port(a), Manager.frame(new JSONObject().put("head", new JSONArray().put(
                new JSONObject().put("mcode", "800202"))).put("body", new JSONArray().put(body)).toString()));
        Until.holds("camera streams", () -> faceServer.streams().size() == streams + 2);
        behindCheck(a);
        KoalaCamTest.boxRecognize(cam3, alike);
        Until.holds("lookup", () -> db.calls.size() == 1);
        // Job number J006, type 4, reader 3 from cam3's door, the output server's IP, and an image
        // attached.
        assertEquals("findActiveUser J006 4 3 127.0.0.1 true", db.calls.get(0));
        long first = System.currentTimeMillis();
        // Both of these come within 5 s of the first lookup: the same person from another camera,
        // then a face that matches no one.
        KoalaCamTest.boxRecognize(cam2, alike); // the same name within 5 s
        KoalaCamTest.boxRecognize(cam2, other); // a stranger
        // Sleeps until 6 s after the first lookup, then runs the pending main-looper work, so a
        // lookup for either recognition would have been recorded by the check that follows.
        Thread.sleep(Math.max(0, 6000 - (System.currentTimeMillis() - first)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.calls.size());
        KoalaCamTest.boxRecognize(cam2, alike);
        // More than 5 s have passed, so the same person is looked up again, now with reader 2 from
        // cam2.
        Until.holds("lookup after 5 s", () -> db.calls.size() == 2);
        assertEquals("findActiveUser J006 4 2 127.0.0.1 true", db.calls.get(1));
    }

    @Test
    public void keyIconStopsIdCardAndCameraMessages() throws Exception {
        MainActivity a = start("face_active", "int:0", "face_server", "127.0.0.1:18112", "face_dev_info",
                "[{\"ip\":\"127.0.0.4\",\"user\":\"admin\",\"doorno\":4}]", "identity_use", "int:3");
        RecordingDb db = recordDb(a);
        Until.holds("camera stream", () -> faceServer.streams().contains("rtsp://admin@127.0.0.4"));
        // With no dongle the key icon shows, and every later message is expected to be stopped.
        ActivityHost.step(a, 0); // the host starts SoftDogService: no dongle, the key icon shows
        assertEquals(View.VISIBLE, a.findViewById(R.id.key_error).getVisibility());
        Handler handler = ReflectionHelpers.getField(a, "mHandler");
        // An ID card sent straight to the handler as 20004, which would start a compare if it were
        // let through.
        handler.sendMessage(Message.obtain(handler, 20004, idCard(Color.rgb(224, 172, 140))));
        KoalaCamTest.login();
        int id = call(l -> KoalaCam.createSubject(0, "钱七", null, null, -1, null, null, null, null, 0, 0, null, 0,
                null, null, "J007", null, 0, 0, l)).getIntValue("id");
        byte[] photo = face(200, 140, 110);
        call(l -> KoalaCam.uploadSubjectPhoto(id, photo, l));
        // The server still recognizes the face, so only the app can be what stops the lookup.
        assertEquals("recognized", KoalaCamTest.boxRecognize(screenToken("rtsp://admin@127.0.0.4"), photo).getString("type"));
        ActivityHost.step(a, 1000);
        // Only the licence call reached the cloud, so the ID card message started no detect.
        assertEquals("[/megviicloud/v1/sdk/auth]", cloud.seen.toString());
        assertTrue(db.calls.isEmpty());
    }
}
