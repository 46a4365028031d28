package bsn.com.walkpass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.Toast;
import host.ActivityHost;
import host.Until;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The walkpass terminal as the tests start and drive it (stubs/local.settings first, as the host does). */
final class Terminal {
    private Terminal() {
    }

    /** Settings "File/key=value" as in a SETTINGS file; returns once the TCP server is bound. */
    static ActivityController<MainActivity> start(String... settings) throws Exception {
        // A new process on the device: no screen singleton kept from an earlier start.
        ReflectionHelpers.setStaticField(bsn.com.walkpass.DisplayInfo.DispDevicesInfo.class, "dispDevicesInfo", null);
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("host.settings", "stubs/local.settings");
        System.setProperty("walkpass.broadcast", "127.0.0.1"); // as the start command: no answer goes out by broadcast
        ActivityHost.prepare(app);
        ActivityHost.put(app, "NormalSettings", "LocalPort", "int:" + freePort());
        for (String line : settings) {
            int slash = line.indexOf('/'), eq = line.indexOf('=');
            ActivityHost.put(app, line.substring(0, slash), line.substring(slash + 1, eq), line.substring(eq + 1));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Until.holds("TCP server bound", () -> bound(activity, "tcpServer", "serverSocket"));
        return controller;
    }

    /**
     * A start with the UDP servers bound (10888, and 8002 unless the test holds it): tests of other
     * checkouts on this machine bind them too, so it waits for them to be free and starts again
     * while one was taken in between.
     */
    static ActivityController<MainActivity> startUdp(boolean with8002, String... settings) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try (DatagramSocket a = hold(10888); DatagramSocket b = with8002 ? hold(8002) : null) {
                // free now
            }
            ActivityController<MainActivity> controller = start(settings);
            Thread.sleep(500);
            if (bound(controller.get(), "udpServer", "dSocket")
                    && (!with8002 || bound(controller.get(), "udpCommunityServer", "dSocket")) || attempt == 5) {
                return controller;
            }
            controller.pause().stop().destroy();
        }
    }

    private static boolean bound(MainActivity activity, String server, String socket) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, server), socket) != null;
    }

    static int port(MainActivity activity) {
        return activity.getSharedPreferences("NormalSettings", 0).getInt("LocalPort", 0);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Binds a UDP port on 127.0.0.1, waiting (up to 3 min) while a test process of another checkout holds it. */
    static DatagramSocket hold(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(300)) {
            try {
                return new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    static void udp(int port, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    static String receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.setSoTimeout(5000);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(toast), "text")));
        }
        return texts;
    }

    /** Lets millis of device time pass in 50 ms frames (looper run, screen drawn, so view animations run). */
    static void frames(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ActivityHost.frame(activity);
        }
    }

    /** Frames until the condition holds, up to 60 s of device time. */
    static void framesUntil(Activity activity, String what, BooleanSupplier condition) {
        for (int t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > 60000) throw new AssertionError("never: " + what);
            frames(activity, 50);
        }
    }

    /**
     * A database address where the connection is taken and never answered, so the terminal's DB
     * state stays as it starts (good) until close(), when the connect fails.
     */
    static final class SilentDb implements AutoCloseable {
        private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        private final List<Socket> taken = new ArrayList<>();

        SilentDb() throws IOException {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        synchronized (taken) {
                            taken.add(socket);
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        String setting() {
            return "DbSettings/SqlServerAddr=127.0.0.1:" + server.getLocalPort();
        }

        int connections() {
            synchronized (taken) {
                return taken.size();
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
            synchronized (taken) {
                for (Socket socket : taken) socket.close();
            }
        }
    }
}
