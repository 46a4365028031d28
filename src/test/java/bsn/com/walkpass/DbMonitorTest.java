package bsn.com.walkpass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import host.Until;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;
import sqlserver.TdsServer;

/** The DB connection monitor, through the walkpass activity, with a relay to the SQL Server stand-in that can stall. */
@RunWith(RobolectricTestRunner.class)
public class DbMonitorTest {
    private TdsServer server;
    private ServerSocket relay;
    private volatile boolean stalled;   // held connections stop passing data, new ones are closed at once
    private final AtomicInteger connections = new AtomicInteger();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        stalled = false;
        relay.close();
        server.close();
    }

    private void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; out.write(b, 0, n)) {
                    while (stalled) Thread.sleep(10);
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static int dbIcon(MainActivity activity) {
        return activity.findViewById(R.id.tv_database_error).getVisibility();
    }

    @Test
    public void monitorConnectsSetsTheClockAndReconnectsAfterAStalledCheck() throws Exception {
        server = new TdsServer(0);
        relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket app = relay.accept();
                    connections.incrementAndGet();
                    if (stalled) {
                        app.close();
                        continue;
                    }
                    Socket db = new Socket(InetAddress.getLoopbackAddress(), server.port());
                    pipe(app, db);
                    pipe(db, app);
                } catch (Exception ignored) {
                }
            }
        }).start();
        stalled = true;  // the server does not answer at start: the DB icon shows
        controller = Terminal.start("DbSettings/SqlServerAddr=127.0.0.1:" + relay.getLocalPort());
        MainActivity activity = controller.get();
        Until.holds("DB icon on", () -> dbIcon(activity) == View.VISIBLE);
        assertEquals(1, connections.get());

        stalled = false;  // the check a minute later connects, and the icon goes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Until.holds("DB icon off", () -> dbIcon(activity) == View.GONE);
        assertEquals(2, connections.get());

        // the next check reads GETDATE and sets the device clock from it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Until.holds("device clock set", () -> Math.abs(ShadowSystem.currentTimeMillis() - System.currentTimeMillis()) < 5000);

        stalled = true;  // a check that gets no answer in 3 s shows the error and reconnects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Until.holds("DB icon on after 3 s", () -> dbIcon(activity) == View.VISIBLE);
        Until.holds("reconnect tried", () -> connections.get() >= 3);

        int tried = connections.get();
        stalled = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Until.holds("reconnected", () -> connections.get() > tried && dbIcon(activity) == View.GONE);
    }
}
