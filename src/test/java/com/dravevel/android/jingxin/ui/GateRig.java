package com.dravevel.android.jingxin.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import bsn.com.walkpass.R;
import bsn.com.walkpass.Sound.Sound;
import gate.TicketServer;
import host.ActivityHost;
import host.Until;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the gate tests share: local settings, serial devices under walkpass.root, ZhajiService.txt, the ticket server and its store. */
class GateRig {
    static final String QR = "fYfwC27cWvq+RX9B4CYrzw==";    // btn_50's code; tickets: stubs/host/gate/store.txt
    final File root;
    final TicketServer server;

    /** serviceFile: ZhajiService.txt (PORT and TCP stand for the server's ports), null for none. */
    GateRig(String serviceFile) throws Exception {
        root = Files.createTempDirectory("gate").toFile();
        new File(root, "dev").mkdirs();
        System.setProperty("walkpass.root", root.getPath());
        System.setProperty("host.settings", "stubs/local.settings");
        ActivityHost.prepare(RuntimeEnvironment.getApplication());
        server = new TicketServer(0, 0);
        server.addAll("stubs/host/gate/store.txt");
        if (serviceFile != null) {
            Files.write(new File(Environment.getExternalStorageDirectory(), "ZhajiService.txt").toPath(),
                    serviceFile.replace("PORT", "" + server.httpPort()).replace("TCP", "" + server.tcpPort()).getBytes(StandardCharsets.UTF_8));
        }
    }

    void stop() throws Exception {
        server.stop();
        for (File f : new File(root, "dev").listFiles()) f.delete();
        new File(root, "dev").delete();
        root.delete();
    }

    void fifo(String name) throws Exception {
        new ProcessBuilder("mkfifo", new File(root, "dev/" + name).getPath()).start().waitFor();
    }

    /** Bytes on a reader's line, as the device sends them. */
    void write(String name, String text) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(new File(root, "dev/" + name), "rw")) {  // never waits for a reader
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Thread.sleep(150);  // one record per write
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the sound was played since the last call. */
    static boolean played(int raw) {
        SoundPool pool = ReflectionHelpers.getField(Sound.getInstance(null), "soundPool");
        boolean played = shadowOf(pool).wasResourcePlayed(raw);
        shadowOf(pool).clearPlayed();
        return played;
    }

    /** Codes the server refuses, scanned on the QR reader: each reason shown with its sound. */
    void refusals(Activity gate) throws Exception {
        Object[][] cases = {{"UNKNOWN", "无效票", R.raw.tkterr}, {"P2TICKET", "园区错", R.raw.error_park},
                {"OLDTICKET", "日期错", R.raw.error_date}, {"FULLTICKET", "已入园", R.raw.error_has_in},
                {"MEMBER01", "已闭园", R.raw.error_time}};
        for (Object[] c : cases) {
            if (c[1].equals("已闭园")) server.add("park P1 00:00 00:00");
            write("ttyS2", (String) c[0]);
            Until.holds((String) c[1], () -> text(gate, R.id.tv_1).equals(c[1]));
            assertTrue((String) c[1], played((Integer) c[2]));
        }
        server.add("park P1 00:00 23:59:59");
    }

    /** Lets real time pass with the main looper running. */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The gate's log, ZhajiLog.txt in external storage. */
    static String log() {
        try {
            return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ZhajiLog.txt").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Descriptors this process holds open on the gate's log. */
    static long openLogs() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith("ZhajiLog.txt");
                } catch (IOException e) {
                    return false;  // closed meanwhile
                }
            }).count();
        }
    }

    int seen(String request) {
        synchronized (server.seen) {
            return (int) server.seen.stream().filter(request::equals).count();
        }
    }
}
