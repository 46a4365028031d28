/*
 * Stand-in for the gate relay board on the serial port /dev/ttyS3 (NetDoorController2 of
 * com.dravevel.android.jingxin.ui.MainActivity2): socat makes a pty whose link is ROOT/dev/ttyS3
 * (ROOT = the app's walkpass.root) and joins its other end to this program. What the app writes is
 * kept as hex (00F5 opens the gate, FE0500000000D9C5 answers the sensor's close code); send() puts a
 * gate code, the app's comma-separated signed bytes, on the line:
 *   0,11,21,                 gate closed after a passage
 *   -2,5,0,0,-1,0,-104,53,   closed, reported by the passage sensor (the app answers FE0500000000D9C5)
 *   0,11,17,                 exit
 * java gate.Relay ROOT; stdin lines are gate codes to send.
 */
package gate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Relay {
    private final Process socat;
    private final StringBuffer received = new StringBuffer();

    public Relay(File root) throws Exception {
        File link = new File(root, "dev/ttyS3");
        link.getParentFile().mkdirs();
        socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        new Thread(() -> {
            try (InputStream in = socat.getInputStream()) {
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) != -1; ) {
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < n; i++) hex.append(String.format("%02X", buf[i]));
                    received.append(hex);
                    System.out.println("relay got: " + hex);
                }
            } catch (Exception e) {
                // socat gone
            }
        }, "relay").start();
        for (int i = 0; i < 100 && !link.exists(); i++) Thread.sleep(50);
    }

    /** Everything the app wrote, as hex. */
    public String received() {
        return received.toString();
    }

    public void send(String code) throws Exception {
        String[] bytes = code.split(",");
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(bytes[i].trim());
        OutputStream os = socat.getOutputStream();
        os.write(out);
        os.flush();
    }

    public void stop() {
        socat.destroy();
    }

    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(new File(args[0]));
        System.out.println("relay on " + args[0] + "/dev/ttyS3; gate codes on stdin");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) relay.send(line);
        }
        relay.stop();
    }
}
