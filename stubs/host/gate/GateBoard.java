/*
 * Stand-in for the gate board of the ticket gate (com.dravevel.android.jingxin.ui.MainActivity, over
 * UDPSocket): listens on 127.0.0.1:PORT (6000 as UDPSocket sends) and answers the sender.
 * Every answer is one 28-byte frame: 5A 5A 02 <command> <door: 0 shut, 1 open, 2 up, 3 down> 0... <passed>,
 * whose last byte (hex position 55) is 1 when a person passed.
 *   5A5A01F5 open      -> frame F5 (acknowledgement; none while ack is false), door open
 *   5A5A017D/8D/9D     -> door up / down / back to zero, frame with that command
 *   pass()             -> frame 3C: a person went through, door shut
 *   passedStatus()     -> status frame 10 with the passed flag set
 * java gate.GateBoard [PORT]; stdin lines "pass", "status", "ack on|off".
 */
package gate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GateBoard {
    private final DatagramSocket socket;
    /** Commands received, as hex. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean ack = true;
    private volatile SocketAddress app;
    private volatile int door;

    public GateBoard(int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        new Thread(this::receive, "gate-board").start();
    }

    private void receive() {
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < p.getLength(); i++) hex.append(String.format("%02X", buf[i]));
                seen.add(hex.toString());
                System.out.println("gate board: " + hex);
                app = p.getSocketAddress();
                int cmd = p.getLength() == 4 ? buf[3] & 0xFF : -1;
                if (cmd == 0xF5) {
                    door = 1;
                    if (ack) send(0xF5, 0);
                } else if (cmd == 0x7D || cmd == 0x8D || cmd == 0x9D) {
                    door = cmd == 0x7D ? 2 : cmd == 0x8D ? 3 : 0;
                    send(cmd, 0);
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    private void send(int cmd, int passed) throws Exception {
        byte[] frame = new byte[28];
        frame[0] = 0x5A;
        frame[1] = 0x5A;
        frame[2] = 0x02;
        frame[3] = (byte) cmd;
        frame[4] = (byte) door;
        frame[27] = (byte) passed;
        if (app != null) socket.send(new DatagramPacket(frame, frame.length, app));
    }

    /** A person went through the open gate. */
    public void pass() throws Exception {
        door = 0;
        send(0x3C, 0);
    }

    /** The status message telling that a person went through. */
    public void passedStatus() throws Exception {
        door = 0;
        send(0x10, 1);
    }

    public void stop() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        GateBoard board = new GateBoard(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("pass")) board.pass();
            else if (line.equals("status")) board.passedStatus();
            else if (line.startsWith("ack")) board.ack = line.endsWith("on");
        }
        Thread.currentThread().join();
    }
}
