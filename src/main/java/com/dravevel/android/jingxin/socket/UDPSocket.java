/*
 * Exchanges byte packets with a device over UDP from one local socket bound to a system-chosen
 * port. startUDPSocket opens the socket and starts a thread that converts each incoming datagram
 * to uppercase hex and broadcasts it within the app. sendMessage queues hex commands on a
 * single-thread executor, so they go out one at a time in call order. Both threads share the
 * socket field, which is why it is volatile.
 */
package com.dravevel.android.jingxin.socket;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bsn.com.walkpass.NetDoorController.NetDoorController2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 与闸机主板的 UDP 通信。命令是十六进制字符串（如 "5A5A01F5" 开门），按字节发往
 * udpIP:BOARD_PORT；主板回给本机发送端口的每个数据包转为大写十六进制字符串，
 * 以广播 "tcpClientReceiver"（extra 同名）交给界面。
 */
public class UDPSocket {
    private static final String TAG = "UDPSocket";
    private static final int BOARD_PORT = 6000;   // 闸机主板端口

    private final Context context;
    private final String ip;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Replaced by startUDPSocket. While it is closed, sends drop their command, and a later start
     * opens a new socket.
     */
    private volatile DatagramSocket socket;

    public UDPSocket(Context context, String ip) {
        this.context = context.getApplicationContext();
        this.ip = ip;
    }

    /** 打开 socket 并开始接收；已打开时什么也不做 */
    public synchronized void startUDPSocket() {
        if (socket != null && !socket.isClosed()) {
            return;
        }
        try {
            // No port is given, so the system picks a free local port, and replies must come back
            // to that port.
            final DatagramSocket s = new DatagramSocket();
            socket = s;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread is handed its own socket, so a later restart never moves an older
                    // loop onto the new socket.
                    receive(s);
                }
            }, TAG).start();
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
        }
    }

    private void receive(DatagramSocket s) {
        // Reused for every packet; only the first getLength() bytes are current.
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < packet.getLength(); i++) {
                    // Example: bytes 0x5A and 0x0F become "5A0F". A negative byte such as -1
                    // prints as FF, because the formatter treats byte values as unsigned.
                    hex.append(String.format(Locale.US, "%02X", buf[i]));
                }
                Intent intent = new Intent("tcpClientReceiver");
                // setPackage limits delivery to this app's own receivers.
                intent.setPackage(context.getPackageName());
                intent.putExtra("tcpClientReceiver", hex.toString());
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e(TAG, "receive failed: " + e);
                // Any receive error closes the socket. That ends this loop, and later sends drop
                // their commands until startUDPSocket is called again.
                s.close();
            }
        }
    }

    /** 在后台线程发送一条十六进制命令 */
    public void sendMessage(final String hex) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Read once, so the null check and the send use the same socket.
                DatagramSocket s = socket;
                try {
                    if (s == null || s.isClosed()) {
                        Log.e(TAG, "not started, dropped " + hex);
                        return;
                    }
                    byte[] data = NetDoorController2.hexStringToBytes(hex);
                    s.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), BOARD_PORT));
                } catch (Exception e) {
                    Log.e(TAG, "send " + hex + " failed: " + e);
                }
            }
        });
    }
}
