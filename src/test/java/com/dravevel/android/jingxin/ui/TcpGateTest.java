/*
 * Runs MainActivity2 against a GateRig with a TCP service file, a FIFO standing for the QR reader
 * on ttyS2 and a Relay stub. The tests follow a scan from the reader to the CHECK request, the
 * screen, the sound and the relay frames. A pass signalled by the relay then leads to the UPDATE
 * report or to a log line when the server is down. The tests also cover queued tickets, expiry of
 * one not passed and the 10 s window for repeat scans. @Before waits until the lane is known, so
 * every CHECK carries "P1,L1".
 */
package com.dravevel.android.jingxin.ui;

import static com.dravevel.android.jingxin.ui.GateRig.QR;
import static com.dravevel.android.jingxin.ui.GateRig.played;
import static com.dravevel.android.jingxin.ui.GateRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bsn.com.walkpass.R;
import gate.Relay;
import host.Until;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The TCP gate with the ticket server (TCP), the relay on ttyS3 and the QR reader on ttyS2. */
@RunWith(RobolectricTestRunner.class)
public class TcpGateTest {
    private static final String CHILD = "123456789012345";   // 儿童票, one pass a day
    private GateRig rig;
    private Relay relay;
    private ActivityController<MainActivity2> controller;
    private MainActivity2 gate;

    @Before
    public void start() throws Exception {
        rig = new GateRig("127.0.0.1:TCP:21");
        rig.fifo("ttyS2");
        relay = new Relay(rig.root);
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        gate = controller.get();
        // Clears the sounds played during start, so later played() calls see only what the scans
        // caused.
        played(0);
        Until.holds("lane known", () -> "P1,L1".equals(ReflectionHelpers.getField(gate, "config134")));
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        relay.stop();
        rig.stop();
    }

    private String check(String type, String code) {
        // check("TICKET", CHILD) gives "CHECK,TICKET,P1,L1,123456789012345,IN,21,0,END".
        return "CHECK," + type + ",P1,L1," + code + ",IN,21,0,END";
    }

    @Test
    public void aScanIsCheckedOverTcpOpensTheRelayAndIsShownOrRefused() throws Exception {
        rig.write("ttyS2", CHILD);
        Until.holds("shown", () -> text(gate, R.id.tv_1).equals("儿童票"));
        assertEquals(1, rig.seen(check("TICKET", CHILD)));
        assertEquals("二维码", text(gate, R.id.tv_2));
        assertEquals("1", text(gate, R.id.tv_3));
        assertEquals("T002", text(gate, R.id.tv_5));
        assertTrue(played(R.raw.ok));
        // The relay must have recorded the same four-character frame twice, once per open.
        Until.holds("relay opened at the scan and at the answer", () -> relay.received().equals("00F500F5"));
        rig.write("ttyS2", CHILD);  // again within 10 s: ignored
        // Five refused codes, each with its text and sound; the park hours are restored
        // afterwards.
        rig.refusals(gate);
        assertEquals("repeat ignored", 1, rig.seen(check("TICKET", CHILD)));
        rig.write("ttyS2", "P2TICKET");  // a refused code is released at once
        // The count is 2 because refusals already scanned P2TICKET once. The request shows it
        // checked as IC.
        Until.holds("checked again", () -> rig.seen(check("IC", "P2TICKET")) == 2);
        // A count of 4 is set first, so the reset to "0" is visible.
        BaseApplication.getAppContext().setToday_in_count(4);
        rig.write("ttyS2", "adminadminadminadmin");
        Until.holds("count reset", () -> text(gate, R.id.tv_6).equals("0"));
    }

    @Test
    public void aClosedGateReportsThePassAndShowsTheNextAnExitIsReported() throws Exception {
        rig.write("ttyS2", CHILD);
        Until.holds("shown", () -> text(gate, R.id.tv_1).equals("儿童票"));
        rig.write("ttyS2", "110101199001011234");  // an ID card number: IC, queued
        Until.holds("queued", () -> rig.seen(check("IC", "110101199001011234")) == 1 && text(gate, R.id.tv_1).isEmpty());
        // The test uses this relay message as the gate reporting a pass.
        relay.send("0,11,21,");
        Until.holds("passed", () -> rig.server.used(CHILD) == 1 && text(gate, R.id.tv_6).equals("1"));
        // The pass report leaves the device field empty, unlike CHECK.
        assertEquals(1, rig.seen("UPDATE,TICKET,P1,L1," + CHILD + ",IN,,1,END"));
        Until.holds("next shown", () -> text(gate, R.id.tv_1).equals("身份证"));
        assertEquals("IC/ID", text(gate, R.id.tv_2));
        assertEquals("T003", text(gate, R.id.tv_5));
        // This relay message must get an answer frame, and the queued ID card then counts as the
        // second pass.
        relay.send("-2,5,0,0,-1,0,-104,53,");
        Until.holds("sensor answered", () -> relay.received().endsWith("FE0500000000D9C5"));
        Until.holds("second pass", () -> rig.server.used("110101199001011234") == 1 && text(gate, R.id.tv_6).equals("2"));
        // Another relay message, reported to the server as an exit.
        relay.send("0,11,17,");
        Until.holds("exit", () -> rig.seen("UPDATE,OUT,P1,L1,100000000,out,,1,Endd") == 1 && rig.server.exits == 1);
        relay.send("0,11,21,");  // closed again with nothing new shown
        GateRig.run(1500);
        assertEquals("not counted again", "2", text(gate, R.id.tv_6));
        // The closing with nothing shown neither counts nor uses the ID card again.
        assertEquals(1, rig.server.used("110101199001011234"));
    }

    @Test
    public void aPassThatCannotBeReportedIsLogged() throws Exception {
        rig.write("ttyS2", CHILD);
        Until.holds("shown", () -> text(gate, R.id.tv_1).equals("儿童票"));
        // The server goes down before the pass, so the UPDATE cannot be sent and ends up in
        // ZhajiLog.txt.
        rig.server.tcpDown();
        relay.send("0,11,21,");
        Until.holds("logged", () -> GateRig.log().contains("--update失败：UPDATE,TICKET,P1,L1," + CHILD + ",IN,,1,END"));
    }

    @Test
    public void queuedPassesCountDownAnUnpassedOneExpiresAndRepeatsWaitTenSeconds() throws Exception {
        rig.write("ttyS2", CHILD);
        Until.holds("shown", () -> text(gate, R.id.tv_1).equals("儿童票"));
        rig.write("ttyS2", QR);  // 成人票, two passes: queued twice
        // Time of the first QR scan, the start of its 10 s repeat window.
        long scanned = System.currentTimeMillis();
        Until.holds("queued", () -> rig.seen(check("TICKET", QR)) == 1 && text(gate, R.id.tv_1).isEmpty());
        relay.send("0,11,21,");
        Until.holds("next shown", () -> text(gate, R.id.tv_1).equals("成人票"));
        assertEquals("first of two", "2", text(gate, R.id.tv_3));
        rig.write("ttyS2", QR);
        GateRig.run(7000);  // dropped 9 ticks after it was shown
        assertEquals("成人票", text(gate, R.id.tv_1));
        Until.holds("not passed: dropped", () -> text(gate, R.id.tv_1).isEmpty());
        assertEquals("scanned again within 10 s: ignored", 1, rig.seen(check("TICKET", QR)));
        // Runs until 10.5 s after the first QR scan: if 8 s have already passed, it runs for 2.5 s
        // more.
        GateRig.run(scanned + 10500 - System.currentTimeMillis());
        rig.write("ttyS2", QR);
        Until.holds("checked again", () -> rig.seen(check("TICKET", QR)) == 2);
        GateRig.run(500);
        // The server still holds the ticket as in use, so the screen shows that message and plays
        // no refusal sound.
        assertEquals("still held by the server (in use): no refusal", "二维码:开闸即通过", text(gate, R.id.tv_1));
        assertFalse(played(R.raw.tkterr));
    }
}
