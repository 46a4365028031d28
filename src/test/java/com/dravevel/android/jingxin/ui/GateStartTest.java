package com.dravevel.android.jingxin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import bsn.com.walkpass.R;
import android.widget.TextView;
import com.dravevel.android.jingxin.util.SpFile;
import host.ActivityHost;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** G1.1 and G2.1: the gate screens start from ZhajiService.txt in external storage. */
@RunWith(RobolectricTestRunner.class)
public class GateStartTest {
    private ActivityController<?> controller;

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void serviceFile(String text) throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "ZhajiService.txt").toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void ticketGateWithoutServiceFileSaysSo() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowToast.showedToast("闸机服务文件格式不错误,请修改或创建ZhajiService.txt内容"));
    }

    @Test
    public void ticketGateReadsServiceFileAndShowsItsClock() throws Exception {
        serviceFile("127.0.0.1:8090:7:127.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowToast.showedToast("闸机服务文件格式不错误,请修改或创建ZhajiService.txt内容"));
        assertEquals("http://127.0.0.1:8090", SpFile.getString("url"));
        assertEquals("7", SpFile.getString("ip"));
        Thread.sleep(1500);
        ActivityHost.step((MainActivity) controller.get(), 0);
        TextView clock = ((MainActivity) controller.get()).findViewById(R.id.tv_curtime);
        assertTrue(clock.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void tcpGateReadsServiceFileBeforeItConnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            serviceFile("127.0.0.1:" + server.getLocalPort() + ":21");
            controller = Robolectric.buildActivity(MainActivity2.class).setup();
            try (Socket link = server.accept()) {
                link.setSoTimeout(10000);
                byte[] buf = new byte[64];
                int n = link.getInputStream().read(buf);
                assertEquals("Start,13,21,end", new String(buf, 0, n, StandardCharsets.UTF_8));
            }
        }
    }
}
