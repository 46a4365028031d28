/*
 * Checks the three card inputs: a QR reader read from a FIFO at dev/ttyS2 under a temporary root
 * that the walkpass.root property points at, a USB keyboard reader fed with key events, and a
 * network door controller. Every accepted read shows up as a toast "code = CHECK,...", and count()
 * counts exact matches, so a repeated read is seen as 2. DoorController listens on a free port and
 * records what the app sends it. startWithController() starts the activity aimed at it and returns
 * only after the upload request has arrived, so later checks run on a live link. The @After hook
 * closes the activity, database and door and clears the root property, so tests leave these in
 * fields for cleanup.
 */
package bsn.com.walkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import door.DoorController;
import host.Until;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** QR reader on serial, USB keyboard card reader, network door controller. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    /**
     * Closed in stop(), and closed part-way through one test so that the activity's database
     * connect fails.
     */
    private final Terminal.SilentDb db = new Terminal.SilentDb();
    private DoorController door;

    public ReadersTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        db.close();
        if (door != null) door.close();
        // Clears the root so that a later test in the same JVM does not resolve device paths under
        // this test's deleted temporary folder.
        System.clearProperty("walkpass.root");
    }

    /** The frame as the controller gets it: text frames (type 0) byte by byte in hex. */
    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        // Each character becomes two uppercase hex digits; for example, "AB" gives "4142".
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static String card(long number) {
        // The card number appears in decimal; for example, card(0x1A2B3CL) expects
        // "...,1715004,IN,...".
        return "code = CHECK,IC,2132,2158," + number + ",IN,127.0.0.1,0,END";
    }

    private static long count(String toast) {
        return Terminal.toasts().stream().filter(toast::equals).count();
    }

    private MainActivity startWithController(int type, String... more) throws Exception {
        int port = Terminal.freePort();
        door = new DoorController(port, type);
        // The controller's type and port come first; any extra settings in more are appended after
        // them by copyOf and arraycopy.
        String[] settings = {"NormalSettings/controllerEnable=int:0", "NormalSettings/controllerType=int:" + type,
                "NormalSettings/controllerPort=int:" + port};
        String[] all = java.util.Arrays.copyOf(settings, settings.length + more.length);
        System.arraycopy(more, 0, all, settings.length, more.length);
        controller = Terminal.start(all);
        // A type 0 controller receives text frames, so the request is expected as the ASCII hex of
        // "AAAA0301BB". The other types get the raw bytes followed by 27 zero bytes, that is 54
        // more zero digits.
        String upload = type == 0 ? ascii("AAAA0301BB") : "AAAA0301BB" + "00".repeat(27);
        // The door's received() log therefore starts with this request before any card is fed.
        Until.holds("upload request", () -> door.received().startsWith(upload));
        return controller.get();
    }

    @Test
    public void qrCodesOnTheSerialPortTakeTheTicketOrTheCardPath() throws Exception {
        File tty = new File(tmp.newFolder("dev"), "ttyS2");
        // The exit code must be 0 for the FIFO to exist. Opening a FIFO for writing waits until
        // the app has opened it for reading.
        assertEquals(0, new ProcessBuilder("mkfifo", tty.getPath()).start().waitFor());
        // Set before the activity starts, so the app finds dev/ttyS2 under the temporary folder.
        System.setProperty("walkpass.root", tmp.getRoot().getPath());
        startWithController(0);
        String open1 = ascii("FFF80EFF0000000101F1");
        try (FileOutputStream reader = new FileOutputStream(tty)) {
            reader.write("TK2025ABCDEF".getBytes(StandardCharsets.US_ASCII)); // more than 10: a ticket
            reader.flush();
            Until.holds("ticket", () -> count("code = CHECK,TICKET,2132,2158,TK2025ABCDEF,IN,127.0.0.1,0,END") == 1);
            // A ticket read also makes the app send the open frame for door 1.
            Until.holds("door 1", () -> door.received().contains(open1));
            // Keeps the two codes apart in time, so they are not read as one 22-character code.
            Thread.sleep(200);
            reader.write("00001A2B3C".getBytes(StandardCharsets.US_ASCII)); // 10: a card number in hex
            reader.flush();
            Until.holds("card", () -> count(card(0x1A2B3CL)) == 1);
            // With limit -1, trailing empty pieces are kept, so two occurrences of open1 split the
            // log into three pieces.
            Until.holds("door 1 again", () -> door.received().split(open1, -1).length == 3);
        }
    }

    private static void type(MainActivity activity, int... keys) {
        // Only ACTION_DOWN events are sent; the time gap between calls is what splits the keys
        // into numbers.
        for (int key : keys) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void usbReaderKeysMakeACardNumberWhileTheDbIsUp() throws Exception {
        controller = Terminal.start(db.setting());
        MainActivity activity = controller.get();
        // "12" is followed by an 80 ms gap, which is above 50 ms, so it is left as a number of its
        // own.
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        Thread.sleep(80); // 50 ms or more between keys starts a new number
        type(activity, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_G,
                KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F);
        Until.holds("card 34CD56EF", () -> count(card(0x34CD56EFL)) == 1); // G is no hex key: skipped
        // Exactly one IC check shows that the short "12" was not sent as a card.
        assertEquals(1, Terminal.toasts().stream().filter(t -> t.contains("CHECK,IC")).count());

        db.close(); // the DB connect fails: its state turns bad and the keys go nowhere
        // Waits for the error icon as proof that the database state is bad before typing.
        Until.holds("DB icon", () -> activity.findViewById(R.id.tv_database_error).getVisibility() == View.VISIBLE);
        Thread.sleep(80);
        type(activity, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D,
                KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9);
        // 500 ms of frames gives a toast time to appear had the number been sent.
        Terminal.frames(activity, 500);
        assertEquals(0, count(card(0xABCDEF09L)));
    }

    @Test
    public void aLongerUsbNumberIsSentOnceAndAShortQrCodeWithoutHexIsDropped() throws Exception {
        File tty = new File(tmp.newFolder("dev"), "ttyS2");
        assertEquals(0, new ProcessBuilder("mkfifo", tty.getPath()).start().waitFor());
        System.setProperty("walkpass.root", tmp.getRoot().getPath());
        controller = Terminal.start(db.setting());
        MainActivity activity = controller.get();
        // ten hex keys and Enter: the card is the first eight, sent once
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_E,
                KeyEvent.KEYCODE_ENTER);
        // A count of exactly 1 also shows that Enter did not send the number a second time.
        Until.holds("card 1A2B3C4D", () -> count(card(0x1A2B3C4DL)) == 1);
        try (FileOutputStream reader = new FileOutputStream(tty)) {
            reader.write("XYZ12".getBytes(StandardCharsets.US_ASCII)); // short, so the card path, but no hex
            reader.flush();
            // A gap so the next code arrives as a separate read.
            Thread.sleep(200);
            reader.write("00001A2B3C".getBytes(StandardCharsets.US_ASCII));
            reader.flush();
            // The 10-character code after the dropped one is still read as card 0x1A2B3C.
            Until.holds("next card", () -> count(card(0x1A2B3CL)) == 1);
        }
        // Two IC checks in all: the USB card and the second QR code; "XYZ12" added none.
        assertEquals(2, Terminal.toasts().stream().filter(t -> t.contains("CHECK,IC")).count());
    }

    @Test
    public void controllerCardFramesOfEachTypeOpenTheDoorAndTheTimeIsSynced() throws Exception {
        // Indexed by controller type. Type 0 frames are in ASCII hex; the last four digits of
        // types 1 and 2 are the CRC that crc() computes.
        String[] open = {ascii("FFF80EFF0000000101F1"), "F8202ED0000000000101" + "20FB", "7E200000000000000101" + "84EC"};
        // Two-digit year, for example 25 for 2025, which every sync frame ends with.
        String yy = String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100);
        String[] sync = {ascii("FFF803FF00000007" + yy), "F81112341234560007" + yy, "7E1112341234560007" + yy};
        // Each pass starts its own activity and door and closes them at the end, so stop() only
        // has to clean up after a failing pass.
        for (int type = 0; type < 3; type++) {
            MainActivity activity = startWithController(type, db.setting());
            door.card("1A2B3C4D");
            Until.holds("card of type " + type, () -> count(card(0x1A2B3C4DL)) == 1);
            int t = type;
            Until.holds("open frame of type " + type, () -> door.received().contains(open[t]));
            // the same card again within 3 s is dropped, another card is not
            door.card("1A2B3C4D");
            door.card("0000BEEF");
            Until.holds("second card", () -> count(card(0xBEEFL)) == 1);
            // Still one read of the first card: its repeat inside the 3 s window was dropped.
            assertEquals(1, count(card(0x1A2B3C4DL)));
            // Advances the main looper clock by 60 s so that the periodic time sync fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Until.holds("time sync of type " + type, () -> door.received().contains(sync[t]));
            controller.pause().stop().destroy();
            controller = null;
            door.close();
            // Clears the toasts so that the next type's counts start from zero.
            org.robolectric.shadows.ShadowToast.reset();
        }
    }

    @Test
    public void statusIconFollowsTheControllerLink() throws Exception {
        // Nothing listens on this port yet, so the app's connect is refused.
        int port = Terminal.freePort();
        controller = Terminal.start("NormalSettings/controllerEnable=int:0", "NormalSettings/controllerType=int:2",
                "NormalSettings/controllerPort=int:" + port);
        MainActivity activity = controller.get();
        View icon = activity.findViewById(R.id.tv_controller_error);
        // the first refusal may come before the listener is set: the 60 s retry reports it too
        Until.holds("no controller: icon", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return icon.getVisibility() == View.VISIBLE;
        });
        // A controller now listens on the same port, ready for the next 60 s retry.
        door = new DoorController(port, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // retried every 60 s, at times twice
        Until.holds("connected: no icon", () -> door.connections() > 0 && icon.getVisibility() == View.GONE);
        door.close(); // off the network: the link goes silent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // time sync
        // The sync sent at the previous step gets no reply; 61 s later the link counts as dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // no reply: link dropped
        Until.holds("link dropped: icon", () -> icon.getVisibility() == View.VISIBLE);
        door = new DoorController(port, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Until.holds("reconnected: no icon", () -> door.connections() > 0 && icon.getVisibility() == View.GONE);
    }

    /** CRC-16/XMODEM (0x1021, from 0) of hex bytes from..to-1, as the open frames of types 1 and 2 carry it. */
    private static String crc(String hex, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc << 1 ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
        }
        return String.format("%04X", crc);
    }

    @Test
    public void timeSyncOfTypes1And2CarriesTheFrameCrc() throws Exception {
        // Checks the helper against an open frame whose CRC appears in the table above before it
        // is used on sync frames.
        assertEquals("84EC", crc("7E200000000000000101", 1, 10)); // the type 2 open frame's own
        for (int type = 1; type < 3; type++) {
            startWithController(type);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            String head = (type == 1 ? "F8" : "7E") + "1112341234560007";
            // The leading .* lets the frame sit anywhere in the log; the 20 extra digits make sure
            // the whole 36-digit frame has arrived.
            Until.holds("time sync of type " + type, () -> door.received().matches(".*" + head + ".{20}.*"));
            // 36 hex digits make an 18-byte frame: bytes 1 to 15 are covered, and digits 32 to 35
            // hold the CRC.
            String frame = door.received().substring(door.received().indexOf(head)).substring(0, 36);
            assertEquals(frame, crc(frame, 1, 16), frame.substring(32));
            controller.pause().stop().destroy();
            controller = null;
            door.close();
        }
    }

    @Test
    public void shortRepliesRepeatNoCardAndALinkTheControllerEndsIsMadeAgain() throws Exception {
        // A raw socket instead of DoorController gives byte-level control over what the app reads.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept() fails after 20 s instead of hanging the test.
            server.setSoTimeout(20000);
            controller = Terminal.start(db.setting(), "NormalSettings/controllerEnable=int:0",
                    "NormalSettings/controllerType=int:2", "NormalSettings/controllerPort=int:" + server.getLocalPort());
            Socket link = server.accept();
            // The type 2 upload request is 32 bytes: the 5 bytes AAAA0301BB and 27 zeros.
            new DataInputStream(link.getInputStream()).readFully(new byte[32]); // upload request
            // The 36 bytes are the 4-byte reply followed by a 32-byte card frame starting at index
            // 4, with the card bytes 1A 2B 3C 4D at indexes 14 to 17.
            byte[] reply = {(byte) 0xAA, (byte) 0xAA, 3, 1}, frame = new byte[36]; // a reply, then a card frame
            System.arraycopy(reply, 0, frame, 0, 4);
            frame[4] = 0x7E;
            frame[5] = 0x1E;
            frame[14] = 0x1A;
            frame[15] = 0x2B;
            frame[16] = 0x3C;
            frame[17] = 0x4D;
            // Sent in one write, so the reply and the card frame arrive in the same read.
            link.getOutputStream().write(frame);
            Until.holds("card", () -> count(card(0x1A2B3C4DL)) == 1);
            Thread.sleep(4200); // past the 3 s in which a card's repeats are dropped
            // The 4-byte reply alone must not bring back the last card as a new read.
            link.getOutputStream().write(reply);
            Thread.sleep(500);
            Terminal.frames(controller.get(), 1000);
            assertEquals("one card, one read", 1, count(card(0x1A2B3C4DL)));

            link.getInputStream().skip(link.getInputStream().available()); // the open frame
            link.close(); // the controller ends the link
            Thread.sleep(300);
            int logs = ShadowLog.getLogsForTag("NetDoorController").size();
            Thread.sleep(500);
            // Fewer than 5 new log lines in 500 ms shows that the reader does not keep looping on
            // the closed stream.
            assertTrue("reads after the end", ShadowLog.getLogsForTag("NetDoorController").size() - logs < 5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // time sync
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // no reply: link made again
            // Returns only if the app connects again within the 20 s timeout; otherwise accept()
            // throws and the test fails.
            server.accept().close();
        }
    }

    @Test
    public void aSilentLinkIsMadeAgainOnce() throws Exception {
        int port = Terminal.freePort();
        door = new DoorController(port, 2);
        controller = Terminal.start("NormalSettings/controllerEnable=int:0", "NormalSettings/controllerType=int:2",
                "NormalSettings/controllerPort=int:" + port);
        Until.holds("connected", () -> door.connections() == 1);
        door.close(); // the link goes silent, another controller listens at the address
        door = new DoorController(port, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // time sync
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // no reply: watchdog and next sync at once
        Until.holds("link made again", () -> door.connections() > 0);
        Thread.sleep(1000);
        // Still exactly one connection after a second: the watchdog and the sync, though due at
        // once, made only one new link.
        assertEquals(1, door.connections());
    }
}
