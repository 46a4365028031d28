/*
 * Sends one caller-supplied text message as a single UDP datagram to a given host and port when
 * the thread runs, then ends.
 */
package bsn.com.walkpass.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpCommunityClient extends Thread {

    private static final String TAG = "UdpCommunityClient";

    private static final String SPLIT_STRING = "|";
    private int mPort = 0;
    private String mHost;
    private String mMsg;

    public UdpCommunityClient(String host, int port, String msg) {
        mHost = host;
        mMsg = msg;
        mPort = port;
    }

    @Override
    public void run() {
        senddata(mMsg, mHost);
    }

    private String String(byte[] in, String charsetNname) {
        return null;
    }


    private void senddata(String message, String servIP) {
        // Broadcast is enabled, so the host may also be a broadcast address. The socket closes
        // after the send, and any error is only printed.
        try (DatagramSocket dSocket = new DatagramSocket()) {
            InetAddress serverAddress = InetAddress
                    .getByName(servIP);
            dSocket.setBroadcast(true);
            byte[] outBuf = message.getBytes();
            DatagramPacket dPacket = new DatagramPacket(outBuf, outBuf.length,
                    serverAddress, mPort);
            dSocket.send(dPacket);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
