/*
 * Drives the terminal's UDP jobs over loopback. The test plays the search/config tool, sending to
 * 10888, and a ticket source, sending to 8002. It holds the ports the terminal answers on (10887,
 * 8002, 8001) with Terminal.hold, so it can read the replies back. Each test starts the activity
 * through Terminal.startUdp and sends malformed datagrams before the valid one, so the first reply
 * read can only answer the valid message. It then checks preferences, the su log, the door stub,
 * the card views and the pass log. The @After method frees every port, so the next test can bind
 * the same fixed numbers again.
 */
package bsn.com.walkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;
import door.DoorController;
import host.Until;
import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** UDP search and config on 10888, ticket results on 8002. */
@RunWith(RobolectricTestRunner.class)
public class UdpJobsTest {
    /**
     * Set only once startUdp returns, so it is still null when a test fails earlier; stop()
     * null-checks every field for that reason.
     */
    private ActivityController<MainActivity> controller;
    private DatagramSocket listener;
    private DatagramSocket replies;
    private DoorController door;

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (listener != null) listener.close();
        if (replies != null) replies.close();
        if (door != null) door.close();
    }

    /** A search/config tool message: 4-digit length, then the fields joined by "|". */
    private static String tool(String fields) {
        return String.format("%04d", fields.length()) + "|" + fields;
    }

    @Test
    public void searchIsAnsweredAndConfigForThisDeviceIsApplied() throws Exception {
        // The answer to a search arrives on 10887, as receive(listener) below shows.
        listener = Terminal.hold(10887);
        // The tool listens on 8002 for the config answer; here it holds that port first.
        replies = Terminal.hold(8002);
        // Earlier runs may have appended to the su log, so only the text after its length at this
        // point is checked.
        File suLog = new File("target/su.log");
        String suBefore = suLog.exists() ? new String(Files.readAllBytes(suLog.toPath())) : "";
        // false because this test already holds 8002: startUdp would otherwise wait up to three
        // minutes in hold(8002) and then throw.
        controller = Terminal.startUdp(false, "NormalSettings/LocalName=东门");

        Terminal.udp(10888, tool("0F|127.0.0.1")); // too few fields: dropped
        Terminal.udp(10888, tool("0F|127.0.0.1|127.0.0.1|255.0.0.0"));
        // Waits up to 5 s. The datagram read here is the answer to the four-field search, because
        // the shorter one before it was dropped.
        String answer = Terminal.receive(listener);
        String[] f = answer.split("\\|");
        // The prefix is four digits plus "|", so the declared length equals the answer's length
        // minus 5.
        assertEquals(answer.length() - 5, Integer.parseInt(f[0]));
        assertEquals("0F", f[1]);
        // The LocalName given at start comes back Base64-encoded as UTF-8.
        assertEquals("东门", new String(Base64.getMimeDecoder().decode(f[5]), StandardCharsets.UTF_8));
        assertEquals("127.0.0.1", f[6]);
        // Field 10 carries the TCP port that Terminal.start chose with freePort.
        assertEquals(String.valueOf(Terminal.port(controller.get())), f[10]);

        // The config message carries the name as GBK bytes, unlike the UTF-8 of the search answer;
        // the preference read at the end shows it decoded back to the same text.
        String name = Base64.getEncoder().encodeToString("西门".getBytes(Charset.forName("GBK")));
        String params = "|255.0.0.0|" + name + "|10.0.0.5|255.255.255.0|10.0.0.1|12:34:56:78:9A:BC|6000|10.0.0.2";
        Terminal.udp(10888, tool("0E|10.9.9.9|127.0.0.1" + params)); // for another device: ignored
        Terminal.udp(10888, tool("0E|127.0.0.1|127.0.0.1|255.0.0.0")); // too few fields: dropped
        Terminal.udp(10888, tool("0E|127.0.0.1|127.0.0.1" + params));
        // The config reply comes back on 8002 with the command code and the address echoed.
        String[] a = Terminal.receive(replies).split("\\|");
        assertEquals("0E", a[1]);
        assertEquals("127.0.0.1", a[2]);
        SharedPreferences prefs = controller.get().getSharedPreferences("NormalSettings", 0);
        assertEquals("西门", prefs.getString("LocalName", null));
        assertEquals("10.0.0.5", prefs.getString("LocalAddr", null));
        // LocalPort moves from the free port chosen at start to the 6000 of the message.
        assertEquals(6000, prefs.getInt("LocalPort", 0));
        // SettupNetwork hands the new address to the root shell (the su stand-in records it), then reboot
        Until.holds("su commands", () -> read(suLog).substring(suBefore.length()).contains("reboot"));
        // Read again after the wait, because the log could still have grown before reboot was
        // seen.
        String su = read(suLog).substring(suBefore.length());
        assertTrue(su, su.contains("update secure set value='10.0.0.5' where name='eth_ip';"));
        assertTrue(su, su.contains("value='10.0.0.1' where name='eth_route'") && !su.contains("10.9.9.9"));
    }

    /**
     * Returns "" for a missing or unreadable file, so the polling loops keep waiting instead of
     * throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void ticketResultsShowTheCardOpenTheDoorAndReportThePass() throws Exception {
        int port = Terminal.freePort();
        // A door controller stub on a free port; the terminal is pointed at it through the
        // controllerPort setting.
        door = new DoorController(port, 1);
        listener = Terminal.hold(8001); // output_server:8001
        // true: here the test does not hold 8002, so startUdp waits for the community server to
        // bind it as well.
        controller = Terminal.startUdp(true, "NormalSettings/controllerEnable=int:0", "NormalSettings/controllerType=int:1",
                "NormalSettings/controllerPort=int:" + port, "NormalSettings/doorNumber=int:2");
        MainActivity activity = controller.get();
        // Tickets are sent only once the stub has received bytes, so the door link is up before
        // the door must open.
        Until.holds("controller connected", () -> door.received().startsWith("AAAA0301BB"));

        Terminal.udp(8002, "OPEN,TICKET,jq01"); // too few fields: dropped
        Terminal.udp(8002, "OPEN,TICKET,jq01,xm02,SN123456789,张三,100,5,0,0,2025-12-31 23:59:59");
        ViewGroup cards = activity.findViewById(R.id.person_widget_landscape);
        Until.holds("success card", () -> cards.getChildCount() == 1);
        assertEquals("张三", text(cards, R.id.legalperson_name));
        // For this message the serial SN123456789 is shown as "***456789": its last six characters
        // behind three stars.
        assertEquals("***456789", text(cards, R.id.legalperson_department));
        assertEquals("二维码", text(cards, R.id.legalperson_recgtype));
        // Only the date part of the message's time stamp is shown.
        assertEquals("2025-12-31", text(cards, R.id.legalperson_datetime));
        // door 2 (the doorNumber setting) in the type-1 open frame
        Until.holds("door 2 opened", () -> door.received().contains("F8204E0E000000000102EEC6"));
        // the pass is logged at once and reported to output_server:8001 two seconds later
        String update = "UPDATE,TICKET,jq01,xm02,SN123456789,IN,127.0.0.1,1,END";
        File passLog = new File(Environment.getExternalStorageDirectory(), "PassLog.txt");
        // logged right after the report is scheduled: waited for without letting device time pass
        for (long end = System.currentTimeMillis() + 10000; !read(passLog).contains(" " + update + "\n"); Thread.sleep(20)) {
            // The wait is bounded by 10 s of real time.
            if (System.currentTimeMillis() > end) fail("never: pass logged");
        }
        long logged = SystemClock.uptimeMillis(); // frames of the card's animation move the clock on too
        // This stops just short of the 2 s report delay: at logged+1900 nothing may have arrived
        // yet. The 200 ms of frames that follow pass logged+2000, and then the report must arrive.
        Terminal.framesUntil(activity, "1.9 s", () -> SystemClock.uptimeMillis() >= logged + 1900);
        // A 300 ms timeout keeps assertNothing short; receive() sets the timeout back to 5000
        // before reading.
        listener.setSoTimeout(300);
        assertNothing(listener);
        Terminal.frames(activity, 200);
        assertEquals(update, Terminal.receive(listener));

        Terminal.udp(8002, "FAIL,TICKET,jq01,xm02,SN987654321,票已使用,100,5,0,0,2025-12-31 23:59:59");
        // New cards are appended, so the error card is the last child, and it is recognised by its
        // reason view.
        Until.holds("error card", () -> cards.getChildCount() > 0
                && cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.illegalperson_reason) != null);
        assertEquals("票已使用", ((TextView) cards.getChildAt(cards.getChildCount() - 1)
                .findViewById(R.id.illegalperson_reason)).getText().toString());
        Thread.sleep(700); // an UPDATE would be scheduled after the door's 600 ms
        // 3000 ms of device time covers the 2 s report delay, so this silence shows a failed
        // ticket is not reported.
        Terminal.frames(activity, 3000);
        listener.setSoTimeout(300);
        assertNothing(listener);
    }

    /**
     * Passes only when the receive times out; the caller sets the timeout first.
     */
    private static void assertNothing(DatagramSocket socket) throws Exception {
        try {
            socket.receive(new java.net.DatagramPacket(new byte[100], 100));
            fail("nothing sent yet");
        } catch (SocketTimeoutException expected) {
            // nothing sent
        }
    }

    private static String text(ViewGroup cards, int id) {
        // Reads from the first card, which is right only while the success card is the only one.
        return ((TextView) cards.getChildAt(0).findViewById(id)).getText().toString();
    }
}
