/*
 * Builds the gate activities from a GateRig, whose constructor writes ZhajiService.txt (or
 * nothing) and starts a ticket server. Three outcomes are checked: a toast refusing a missing or
 * malformed file, MainActivity reading the file and showing the HTTP server's status, and
 * MainActivity2 asking for its lane over TCP, sending heartbeats and reconnecting. Each test
 * creates its own rig. @After destroys the activity, if one is still set, before stopping the rig.
 */
package com.dravevel.android.jingxin.ui;

import static com.dravevel.android.jingxin.ui.GateRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import bsn.com.walkpass.R;
import com.dravevel.android.jingxin.util.SpFile;
import host.Until;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The gate screens start from ZhajiService.txt in external storage. */
@RunWith(RobolectricTestRunner.class)
public class GateStartTest {
    /**
     * showedToast compares the whole text, so this must match the shown toast exactly.
     */
    private static final String BAD_FILE = "闸机服务文件格式不错误,请修改或创建ZhajiService.txt内容";
    private ActivityController<?> controller;
    private GateRig rig;

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        rig.stop();
    }

    @Test
    public void aMissingOrBadServiceFileIsRefused() throws Exception {
        rig = new GateRig(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowToast.showedToast(BAD_FILE));
        controller.pause().stop().destroy();
        // Cleared so that the second check cannot pass on the first activity's toast.
        ShadowToast.reset();
        rig.stop();
        // A file holding only an address and a port, fewer fields than the TCP test below writes,
        // is refused by MainActivity2 as well.
        rig = new GateRig("127.0.0.1:8090");
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        assertTrue(ShadowToast.showedToast(BAD_FILE));
    }

    @Test
    public void ticketGateReadsServiceFileShowsItsClockAndTheServerStatus() throws Exception {
        // PORT becomes the HTTP port. The first two fields form the url, and the third, "7", is
        // stored as "ip", as the next assertions show.
        rig = new GateRig("127.0.0.1:PORT:7:127.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity gate = (MainActivity) controller.get();
        assertFalse(ShadowToast.showedToast(BAD_FILE));
        assertEquals("http://127.0.0.1:" + rig.server.httpPort(), SpFile.getString("url"));
        assertEquals("7", SpFile.getString("ip"));
        // Until.holds waits in real time, long enough for at least one status check.
        Until.holds("server reached (every 5 s)", () -> text(gate, R.id.tv_conect2).equals("通信正常"));
        assertEquals("网络状态正常,", text(gate, R.id.tv_conect));
        assertTrue(text(gate, R.id.tv_curtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Stopping the server must turn the shown status to the failure text.
        rig.server.stop();
        Until.holds("server gone", () -> text(gate, R.id.tv_conect2).equals("通信异常"));
    }

    @Test
    public void tcpGateAsksForItsLaneKeepsTheLinkAliveAndReconnects() throws Exception {
        // TCP becomes the server's TCP port. The 21 then appears in the requests the server sees,
        // as in "Start,13,21,end" and "Test,21,,".
        rig = new GateRig("127.0.0.1:TCP:21");
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        // config134 holds the lane the server sent back.
        Until.holds("lane", () -> "P1,L1".equals(ReflectionHelpers.getField(controller.get(), "config134")));
        assertEquals(1, rig.seen("Start,13,21,end"));
        Until.holds("heartbeat every 2 s", () -> rig.seen("Test,21,,") >= 2);
        rig.server.tcpDown();
        // 2.5 s with the link down. The beat count taken afterwards is the baseline that a
        // reconnect must exceed.
        GateRig.run(2500);
        int beats = rig.seen("Test,21,,");
        rig.server.tcpUp();
        Until.holds("reconnected", () -> rig.seen("Test,21,,") > beats);
        controller.pause().stop().destroy();
        controller = null;
        // The first 2.5 s lets any beat already under way land. The 4.5 s after it spans more than
        // two 2 s intervals, so any heartbeat still running would show up.
        GateRig.run(2500);
        int last = rig.seen("Test,21,,");
        GateRig.run(4500);
        assertEquals("no heartbeat once closed", last, rig.seen("Test,21,,"));
        assertFalse("link closed", TcpClient.isServiceConnect);
        // Closing also unregisters the activity's tcpClientReceiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("tcpClientReceiver")));
    }
}
