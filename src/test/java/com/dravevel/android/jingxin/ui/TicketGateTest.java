/*
 * Drives MainActivity under Robolectric against a GateRig, which feeds the ttyS2 and ttyS6 readers
 * and answers ticket checks, and a GateBoard that records the frames the gate sends and can report
 * passages. Each test opens the screen itself after start() has built the rig, the readers and the
 * board, and stop() tears them down in reverse order. Waits go through Until.holds, which advances
 * the main looper in real time, and through GateRig.run. This lets timed behaviour such as
 * resending, the clock and ticket expiry be observed as on a device.
 */
package com.dravevel.android.jingxin.ui;

import static com.dravevel.android.jingxin.ui.GateRig.QR;
import static com.dravevel.android.jingxin.ui.GateRig.played;
import static com.dravevel.android.jingxin.ui.GateRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import bsn.com.walkpass.R;
import bsn.com.walkpass.util.Datetimeutil;
import com.dravevel.android.jingxin.util.SpFile;
import gate.GateBoard;
import gate.TicketServer;
import host.Until;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The ticket gate with the ticket server (HTTP), the gate board (UDP) and its readers. */
@RunWith(RobolectricTestRunner.class)
public class TicketGateTest {
    /**
     * Recreated before every test, so no queue, count or server state carries over from one test
     * to the next.
     */
    private GateRig rig;
    private GateBoard board;
    private ActivityController<MainActivity> controller;
    private MainActivity gate;

    @Before
    public void start() throws Exception {
        rig = new GateRig("127.0.0.1:PORT:7:127.0.0.1");
        // In the tests below, codes written to ttyS2 reach the gate as scans and lines written to
        // ttyS6 as ID-card reads.
        rig.fifo("ttyS2");
        rig.fifo("ttyS6");
        board = new GateBoard(6000);
    }

    /**
     * Kept out of start() so a test can set board state such as ack before the activity comes up.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        gate = controller.get();
        played(0);  // sounds of earlier tests forgotten
    }

    @After
    public void stop() throws Exception {
        // Null when a test has already destroyed the screen itself and cleared the field, so it is
        // not destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        board.stop();
        rig.stop();
    }

    /**
     * Counts the entries equal to that frame while holding the list's monitor, so an addition made
     * under the same monitor from another thread cannot interleave with the count.
     */
    private long opens() {
        synchronized (board.seen) {
            return board.seen.stream().filter("5A5A01F5"::equals).count();
        }
    }

    @Test
    public void everyReaderChecksItsCodeAndAnOkOpensTheGateUntilAcknowledged() throws Exception {
        // With acknowledgements withheld the gate has to keep repeating the frame that opens()
        // counts; acknowledgements are switched on once three copies have been seen.
        board.ack = false;
        open();
        gate.findViewById(R.id.btn_50).performClick();
        gate.findViewById(R.id.btn_50).performClick();  // still being checked: not sent again
        Until.holds("ticket shown", () -> text(gate, R.id.tv_1).equals("成人票"));
        // Exactly one check despite the two clicks.
        assertEquals(1, rig.seen("/CheckTicket,TICKET," + QR));
        assertEquals("二维码", text(gate, R.id.tv_2));
        assertEquals("T001", text(gate, R.id.tv_5));
        assertTrue(played(R.raw.ok));
        Until.holds("open command resent", () -> opens() >= 3);
        // The 1 s wait before taking the baseline leaves room for a repeat already due; after that
        // the count must not grow over a further 1.5 s.
        board.ack = true;
        GateRig.run(1000);
        long sent = opens();
        GateRig.run(1500);
        assertEquals("no more after the acknowledgement", sent, opens());

        // A 15-digit code on ttyS2 is checked as a TICKET.
        rig.write("ttyS2", "123456789012345");
        // The keyboard reader types shift-letter pairs and digits spelling MEMBER01, ending with
        // Enter; that code is checked as IC.
        for (int key : new int[]{KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_E,
                KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_B,
                KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_R,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // A tab-separated ID-card record; only its id field is sent for checking, as IC.
        rig.write("ttyS6", "type=1\tname=张三\tid=110101199001011234\n");
        // Three codes arrive back to back; the test waits for all three checks, then for the
        // wrong-park refusal and its own sound.
        rig.write("ttyS2", "P2TICKET");
        Until.holds("all checked", () -> rig.seen("/CheckTicket,TICKET,123456789012345") == 1
                && rig.seen("/CheckTicket,IC,MEMBER01") == 1 && rig.seen("/CheckTicket,IC,110101199001011234") == 1);
        Until.holds("wrong park", () -> text(gate, R.id.tv_1).equals("园区错"));
        assertTrue(played(R.raw.error_park));
    }

    @Test
    public void aPassageCountsTheTicketAndShowsTheNextInQueue() throws Exception {
        open();
        gate.findViewById(R.id.btn_50).performClick();  // 成人票, two passes left today: queued twice
        Until.holds("shown", () -> text(gate, R.id.tv_3).equals("2"));
        GateRig.run(2500);  // passage reports count from 2 ticks after the gate opened
        // Baseline taken before the passage, so a later rise shows the gate opening again for the
        // second queued pass.
        long opened = opens();
        // The passage must raise tv_6 to 1, drop tv_3 from 2 to 1 and mark the ticket used once on
        // the server.
        board.pass();
        Until.holds("counted, next shown", () -> text(gate, R.id.tv_6).equals("1") && text(gate, R.id.tv_3).equals("1"));
        Until.holds("in park", () -> rig.server.used(QR) == 1);
        assertEquals(1, rig.seen("/InPark,TICKET,T001"));
        Until.holds("opened for the next", () -> opens() > opened);
        // A second passage report counts the second queued pass, bringing the server's use count
        // to 2 and emptying the queue.
        board.passedStatus();
        Until.holds("second counted", () -> rig.server.used(QR) == 2 && text(gate, R.id.tv_6).equals("2"));
        Until.holds("queue empty", () -> text(gate, R.id.tv_1).isEmpty());
        board.passedStatus();  // reported again with nothing new shown
        // Gives the repeated report time to be handled before checking that the count did not
        // move.
        GateRig.run(1500);
        assertEquals("not counted again", "2", text(gate, R.id.tv_6));
    }

    @Test
    public void whileTheServerIsDownAPassIsLoggedAndAScanIsNotHeld() throws Exception {
        open();
        gate.findViewById(R.id.btn_50).performClick();
        Until.holds("shown", () -> text(gate, R.id.tv_1).equals("成人票"));
        // Kept so a replacement server can listen where the gate already points.
        int port = rig.server.httpPort();
        rig.server.stop();
        GateRig.run(2500);  // passage reports count from 2 ticks after the gate opened
        // Both the passage report and the next scan now fail against the stopped server; the test
        // waits for each failure in the gate's log.
        board.pass();
        rig.write("ttyS2", "MEMBER01");
        Until.holds("both failed", () -> GateRig.log().contains("--inparkErrorT001") && GateRig.log().contains("--error "));
        // A fresh server with the same store; the same code written again must be checked, which
        // shows the failed scan was not kept pending.
        TicketServer back = new TicketServer(port, 0);
        try {
            back.addAll("stubs/host/gate/store.txt");
            rig.write("ttyS2", "MEMBER01");
            Until.holds("checked once the server is back", () -> back.seen.contains("/CheckTicket,IC,MEMBER01"));
        } finally {
            back.stop();
        }
    }

    @Test
    public void aClosedScreenStopsItsClockItsReceiverAndItsCardReader() throws Exception {
        open();
        // The screen is torn down inside the test and the field cleared, so stop() skips it.
        controller.pause().stop().destroy();
        controller = null;
        // The clock text is read after 1.5 s and compared after 2 s more; equal text shows it
        // stopped ticking.
        GateRig.run(1500);
        String clock = text(gate, R.id.tv_curtime);
        // An ID-card line after destruction must lead to no check.
        rig.write("ttyS6", "type=1\tname=张三\tid=110101199001011234\n");
        GateRig.run(2000);
        assertEquals(clock, text(gate, R.id.tv_curtime));
        assertEquals(0, rig.seen("/CheckTicket,IC,110101199001011234"));
        // No broadcast receiver for the tcpClientReceiver action may remain registered with the
        // application.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("tcpClientReceiver")));
    }

    @Test
    public void adminCodesResetTheCountUploadTheLogAndMoveTheDoor() throws Exception {
        open();
        File log = new File(Environment.getExternalStorageDirectory(), "ZhajiLog.txt");
        // The line written at startup must already be on disk.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("--机芯地址"));
        gate.writeFile(log.getPath(), "--a line", true);
        assertEquals("closed after each write", 0, GateRig.openLogs());
        // The current time minus 5 × 86 400 000 ms, five days, formatted with the pattern dd makes
        // the stored day differ from today; together with a count of 5 this lets the codes below
        // show a reset to 0.
        BaseApplication.getAppContext().setToday_in_count(5);
        SpFile.putString("date", Datetimeutil.setTimeType("" + (System.currentTimeMillis() - 5 * 86400000L), "dd"));
        // Written back to back; each of the three door codes must produce its own board frame, and
        // the uploaded log must end with --reset log and lack the startup line.
        for (String code : new String[]{"door_up", "door_down", "door_zero", "adminadminadminadmin", "update"}) {
            rig.write("ttyS2", code);
        }
        Until.holds("door moved", () -> board.seen.containsAll(List.of("5A5A017D", "5A5A018D", "5A5A019D")));
        Until.holds("count reset", () -> text(gate, R.id.tv_6).equals("0"));
        Until.holds("log uploaded", () -> rig.server.seen.stream().anyMatch(s -> s.startsWith("upload:")));
        String upload = rig.server.seen.stream().filter(s -> s.startsWith("upload:")).findFirst().get();
        assertTrue("log begun again after 5 days: " + upload, upload.endsWith("--reset log") && !upload.contains("机芯地址"));
    }

    @Test
    public void refusalsShowTheirReasonAndAnUnpassedTicketExpires() throws Exception {
        open();
        // A three-character code still goes out as a TICKET check, and without the prompt sound.
        rig.write("ttyS2", "110");
        Until.holds("110 is a ticket", () -> rig.seen("/CheckTicket,TICKET,110") == 1);
        assertFalse("no beep for 110", played(R.raw.promptsound));
        // Runs GateRig's refusal sequence on this screen; during it P2TICKET, eight characters
        // long, is checked as IC.
        rig.refusals(gate);
        assertEquals("8 characters: IC", 1, rig.seen("/CheckTicket,IC,P2TICKET"));
        gate.findViewById(R.id.btn_50).performClick();
        Until.holds("shown", () -> text(gate, R.id.tv_1).equals("成人票"));
        gate.findViewById(R.id.btn_50).performClick();  // answered, so checked again: in use, nothing shown
        Until.holds("checked again", () -> rig.seen("/CheckTicket,TICKET," + QR) == 2);
        GateRig.run(11000);  // dropped 14 ticks after it was shown
        assertEquals("in use: no refusal", "成人票", text(gate, R.id.tv_1));
        // Still shown at 11 s, the ticket must then disappear within the further 10 s that
        // Until.holds allows.
        Until.holds("not passed in 15 s: dropped", () -> text(gate, R.id.tv_1).isEmpty());
    }
}
