/*
 * Drives the activity's TCP management port. Commands are JSON objects with a head holding an
 * mcode and an optional body array, framed by Manager.frame. call() sends the given pieces to the
 * running activity's port and parses the reply, and body() requires rcode 0000 before returning
 * the first body entry. The tests cover framing, heartbeat, database settings, normal settings,
 * adverts and an update over FTP. update() points walkpass.root at a temporary folder, clears the
 * UpdateApp instance, and starts the activity and an FTP host before sending the command;
 * sendUpdate() reuses that host. stop() tears everything down, so fields hold whatever a test
 * starts.
 */
package bsn.com.walkpass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import door.DoorController;
import ftp.FtpHost;
import host.Until;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import javax.imageio.ImageIO;
import manager.Manager;
import org.apache.ftpserver.FtpServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings, adverts and update, sent over TCP by the management tool stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private final Terminal.SilentDb db = new Terminal.SilentDb();
    private DoorController door;
    /**
     * Set by update(), so that sendUpdate() can send a second command to the same host.
     */
    private FtpServer ftp;
    private int ftpPort;

    public RemoteSettingsTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        db.close();
        if (door != null) door.close();
        if (ftp != null) ftp.stop();
        System.clearProperty("walkpass.root");
    }

    private JSONObject call(String... pieces) throws Exception {
        // Needs a started controller; each piece is passed on to Manager.call in order.
        return new JSONObject(Manager.call(Terminal.port(controller.get()), pieces));
    }

    private static String command(String mcode, String body) {
        // For example, command("800203", null) gives {"head":[{"mcode":"800203"}]}; a body string
        // is wrapped as ,"body":[...].
        return "{\"head\":[{\"mcode\":\"" + mcode + "\"}]" + (body == null ? "" : ",\"body\":[" + body + "]") + "}";
    }

    private static JSONObject body(JSONObject reply) throws Exception {
        assertEquals("0000", reply.getJSONArray("head").getJSONObject(0).getString("rcode"));
        return reply.getJSONArray("body").getJSONObject(0);
    }

    @Test
    public void framingHeartbeatAndDbSettings() throws Exception {
        controller = Terminal.start();
        // heartbeat: the head comes back with msgatr 11 and rcode 0000, the body dropped
        JSONObject reply = call(Manager.frame(command("100101", "{\"x\":1}")));
        assertEquals("11", reply.getJSONArray("head").getJSONObject(0).getString("msgatr"));
        assertTrue(reply.isNull("body"));
        // a frame split over two writes is joined by its 8-digit length; plain JSON is taken unencoded too
        String get = Manager.frame(command("800203", null));
        assertEquals("127.0.0.1:1433", body(call(get.substring(0, 12), get.substring(12))).getString("server"));
        String plain = command("800203", null);
        // A hand-made frame: the plain JSON length as 8 zero-padded digits, then the JSON itself.
        assertEquals("walkpass", body(call(String.format("%08d", plain.length()) + plain)).getString("dbname"));
        // a length read in two pieces; a set without its body, a frame without a head or an empty one, answered by
        // nothing, and the next frame in the same write still answered
        String beat = Manager.frame(command("100101", null));
        for (String[] pieces : new String[][] {{beat.substring(0, 4), beat.substring(4)}, {Manager.frame("{}") + beat},
                {Manager.frame(command("800202", null)) + beat}, {Manager.frame("{\"body\":[]}") + beat}}) {
            // The first reply read is always the heartbeat's, so the frame in front of it got no
            // reply.
            assertEquals("100101", call(pieces).getJSONArray("head").getJSONObject(0).getString("mcode"));
        }

        // Kept so that, after the set, the test can check the helper was replaced.
        Object helper = ReflectionHelpers.getField(controller.get(), "sqlServerHelper");
        // The database address is the part of the setting after '='.
        String address = db.setting().substring(db.setting().indexOf('=') + 1);
        call(Manager.frame(command("800201", "{\"server\":\"" + address + "\",\"dbname\":\"门禁\",\"user\":\"u\",\"password\":\"p\"}")));
        SharedPreferences prefs = controller.get().getSharedPreferences("DbSettings", 0);
        assertEquals(address, prefs.getString("SqlServerAddr", null));
        assertEquals("门禁", prefs.getString("SqlServerDbname", null));
        // SqlServerHelper restarted with the new address: it connects there
        assertNotSame(helper, ReflectionHelpers.getField(controller.get(), "sqlServerHelper"));
        // db.connections() counts connects that reach the database, proving the helper uses the
        // stored address.
        Until.holds("DB connect at the new address", () -> db.connections() > 0);
        // The stored name is returned by the next read.
        assertEquals("门禁", body(call(Manager.frame(command("800203", null)))).getString("dbname"));
    }

    @Test
    public void normalSettingsAreStoredAndApplied() throws Exception {
        controller = Terminal.start("NormalSettings/dis_type=int:0", "NormalSettings/title_text=东门通道");
        MainActivity activity = controller.get();
        JSONObject info = body(call(Manager.frame(command("800204", null))));
        assertEquals("东门通道", info.getString("title_text"));
        assertEquals(1, info.getInt("devenabled"));

        int port = Terminal.freePort();
        door = new DoorController(port, 1);
        // Starts from the current settings and changes the controller's port, type and flag, the
        // display type and the title.
        info.put("devenabled", 0).put("devport", port).put("devtype", 1).put("dis_type", 2)
                .put("title_text", "西门通道").put("face_dev", "[]");
        call(Manager.frame(command("800202", info.toString())));
        SharedPreferences prefs = activity.getSharedPreferences("NormalSettings", 0);
        assertEquals(0, prefs.getInt("controllerEnable", -1));
        assertEquals("西门通道", prefs.getString("title_text", null));
        // the controller address changed: the controller starts and asks for card upload
        Until.holds("upload request", () -> door.received().startsWith("AAAA0301BB"));
        // display type switch and the new title
        Until.holds("TV display", () -> activity.findViewById(R.id.disp_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.disp_smallpanel_landscape).getVisibility());
        assertEquals("西门通道", ((TextView) activity.findViewById(R.id.headtitle)).getText().toString());
        // The new display type is also what the next read returns.
        assertEquals(2, body(call(Manager.frame(command("800204", null)))).getInt("dis_type"));
    }

    private static String image(int width, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black image 20 pixels high in the given format; the width differs per advert.
        ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), format, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void advertsLandAsFilesAndOnTheTvAdScreens() throws Exception {
        controller = Terminal.start("NormalSettings/dis_type=int:2");
        MainActivity activity = controller.get();
        call(Manager.frame(command("800101", "{\"photo\":\"" + image(64, "jpg") + "\"},{\"photo\":\"\"},{\"photo\":\""
                + image(48, "png") + "\"}")));
        File files = activity.getFilesDir();
        // Files are numbered by their place in the body, and the .jpg name is also used for the
        // PNG.
        assertTrue(new File(files, "adv1.jpg").length() > 0 && new File(files, "adv3.jpg").length() > 0);
        Until.holds("ad 1 shown", () -> activity.findViewById(R.id.ad1).getBackground() instanceof BitmapDrawable);
        assertTrue(activity.findViewById(R.id.ad3).getBackground() instanceof BitmapDrawable);
        assertTrue("empty photo skipped", !new File(files, "adv2.jpg").exists());
    }

    private void update(String password, int size) throws Exception {
        File root = tmp.newFolder("root");
        // mnt/sdcard must exist under the root, because the APK is written there.
        new File(root, "mnt/sdcard").mkdirs();
        System.setProperty("walkpass.root", root.getPath());
        // Cleared so that an UpdateApp instance from an earlier test is not reused.
        ReflectionHelpers.setStaticField(bsn.com.walkpass.UpdateApp.UpdateApp.class, "updateApp", null);
        controller = Terminal.start();
        ftpPort = Terminal.freePort();
        // Serves the temporary root with the login upd and secret.
        ftp = FtpHost.start(ftpPort, tmp.getRoot(), "upd", "secret");
        sendUpdate(password, size);
    }

    private void sendUpdate(String password, int size) throws Exception {
        call(Manager.frame(command("100102", "{\"port\":" + ftpPort + ",\"user\":\"upd\",\"password\":\"" + password
                + "\",\"file\":\"walkpass.apk\",\"filesize\":" + size + "}")));
    }

    @Test
    public void updateIsDownloadedOverFtpAndOpened() throws Exception {
        // 300000 random bytes with a fixed seed, so a wrong or partial download shows in the byte
        // comparison.
        byte[] apk = new byte[300000];
        new Random(1).nextBytes(apk);
        Files.write(new File(tmp.getRoot(), "walkpass.apk").toPath(), apk);
        update("secret", apk.length);
        MainActivity activity = controller.get();
        Until.holds("APK opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File got = new File(intent.getData().getPath());
        // The APK is stored under mnt/sdcard inside the temporary root.
        assertEquals(new File(System.getProperty("walkpass.root"), "mnt/sdcard/walkpass.apk"), got);
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
        ProgressBar bar = activity.findViewById(R.id.pb_progressbar);
        // The bar ends at the file size, which is also its maximum.
        Until.holds("progress at the end", () -> bar.getProgress() == apk.length);
        assertEquals(apk.length, bar.getMax());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_text).getVisibility());
    }

    @Test
    public void failedUpdateShowsTheRedToastAndTheNextOneDownloads() throws Exception {
        update("wrong", 1000);
        // The failure toast carries its own view, so a non-null view marks it.
        Until.holds("red toast", () -> ShadowToast.getLatestToast().getView() != null);
        TextView text = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("升级失败"));
        // Opaque red in ARGB.
        assertEquals(0xFFFF0000, text.getCurrentTextColor());
        // No install is started after the failed download.
        assertTrue(shadowOf(controller.get()).peekNextStartedActivity() == null);
        // the failed login leaves no connection behind: the next command downloads and opens the APK
        Files.write(new File(tmp.getRoot(), "walkpass.apk").toPath(), new byte[1000]);
        sendUpdate("secret", 1000);
        Until.holds("APK opened", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
    }
}
