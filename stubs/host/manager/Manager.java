/*
 * Stand-in for the management PC's settings tool that talks to the terminal's TcpServer: each
 * command is a JSON text {"head":[{"mcode":...}],"body":[...]} sent as 8 digits of length and then
 * the Base64 of its GB2312 bytes; the reply comes back framed the same way and is decoded here.
 *
 * java manager.Manager PORT JSON   sends JSON to 127.0.0.1:PORT and prints the decoded reply.
 */
package manager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Manager {
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** One command in the terminal's framing. */
    public static String frame(String json) {
        String base64 = Base64.getEncoder().encodeToString(json.getBytes(GB2312));
        return String.format("%08d", base64.length()) + base64;
    }

    /** Sends the pieces in turn (100 ms apart) on one connection and returns the decoded reply. */
    public static String call(int port, String... pieces) throws IOException, InterruptedException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(15000);
            OutputStream out = socket.getOutputStream();
            for (String piece : pieces) {
                out.write(piece.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] length = new byte[8];
            in.readFully(length);
            byte[] base64 = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII))];
            in.readFully(base64);
            return new String(Base64.getDecoder().decode(base64), GB2312);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(call(Integer.parseInt(args[0]), frame(args[1])));
    }
}
