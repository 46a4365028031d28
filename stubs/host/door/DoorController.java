/*
 * Stand-in for the network door controller that NetDoorController talks to (controllerType 0, 1
 * or 2). It listens on a loopback TCP port and serves each link as it comes, as a controller on a
 * network does: it records every byte the terminal sends on any link (upload request, time sync,
 * open frames; printed as hex with the link's number, one line per read) and, when told to, sends
 * the card frame of its type on the newest link: type 0 head F8, command 0E, card at bytes 7-10,
 * door at 11; types 1 and 2 head F8 or 7E, command 1E, card at bytes 10-13; 32 bytes in all. Like
 * a controller acknowledging a command, it sends each read back on its link a second later (after
 * the 500 ms the terminal waits before arming its 60 s no-reply watchdog on an open command), so
 * the terminal keeps its link; none of the three types reads those frames as a card. After
 * close() the links stay open but silent, and the watchdog remakes the link after a time sync.
 *
 * java door.DoorController PORT TYPE   then a line "card 001A2BFF" on stdin sends that card.
 * Tests make one with new DoorController(port, type) and call card(...).
 */
package door;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DoorController implements AutoCloseable {
    private final ServerSocket server;
    private final int type;
    private final StringBuffer received = new StringBuffer();
    private volatile Socket terminal;
    private volatile int connections;
    private volatile boolean closed;
    private final Timer replies = new Timer("door controller replies", true);
    private final Thread serving;

    public DoorController(int port, int type) throws IOException {
        this.type = type;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        serving = new Thread(this::serve, "door controller " + port);
        serving.setDaemon(true);
        serving.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                terminal = socket;
                int link = ++connections;
                System.out.println("DOOR: link " + link + " connected");
                Thread reader = new Thread(() -> read(socket, link), "door controller link " + link);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by close()
            }
        }
    }

    private void read(Socket socket, int link) {
        try (InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < n; i++) hex.append(String.format("%02X", buffer[i]));
                received.append(hex);
                System.out.println("DOOR: link " + link + " got " + hex);
                reply(socket, Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            // closed by the terminal
        }
    }

    private void reply(Socket socket, byte[] frame) {
        replies.schedule(new TimerTask() {
            @Override
            public void run() {
                if (closed) return;
                try {
                    send(socket, frame);
                } catch (IOException e) {
                    // the terminal closed this link
                }
            }
        }, 1000);
    }

    private static void send(Socket socket, byte[] frame) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(frame);
            socket.getOutputStream().flush();
        }
    }

    /** Sends the card frame of this controller's type, for a card number of 8 hex digits, on the newest link. */
    public void card(String number) throws IOException {
        byte[] frame = new byte[32];
        int at = type == 0 ? 7 : 10;
        frame[0] = (byte) (type == 2 ? 0x7E : 0xF8);
        frame[1] = (byte) (type == 0 ? 0x0E : 0x1E);
        for (int i = 0; i < 4; i++) {
            frame[at + i] = (byte) Integer.parseInt(number.substring(2 * i, 2 * i + 2), 16);
        }
        if (type == 0) frame[11] = 1;
        send(terminal, frame);
    }

    /** Everything received so far on all links, as upper-case hex. */
    public String received() {
        return received.toString();
    }

    /** How many times the terminal has connected. */
    public int connections() {
        return connections;
    }

    /**
     * Stops listening, like a controller that drops off the network: no goodbye on the link in
     * progress, which stays open but answers nothing until the terminal gives it up.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        // The listening socket is released only once the blocked accept has returned; until then
        // a new controller cannot bind the same port.
        try {
            serving.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        DoorController door = new DoorController(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("DOOR: listening on 127.0.0.1:" + args[0] + ", type " + args[1]);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (line.startsWith("card ")) {
                try {
                    door.card(line.substring(5).trim());
                } catch (Exception e) {
                    System.out.println("DOOR: " + e);
                }
            }
        }
        Thread.sleep(Long.MAX_VALUE); // stdin closed: keep serving until stopped
    }
}
