/*
 * Keeps one TCP connection to the server and turns what it reads into in-app broadcasts. run() is
 * meant for a worker thread and blocks while receiving. The running flag makes an overlapping run
 * return at once, and the closed flag stops any further run. send() writes on the connection that
 * run() set up, waiting for it when not on the main thread, and close() ends the connection by
 * closing that socket.
 */
package com.dravevel.android.jingxin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 票务服务器 TCP 客户端：run() 连接 serviceIP:servicePort 并一直接收，每次读到的数据
 * （UTF-8 文本）作为一条消息，以广播 "tcpClientReceiver"（extra 同名）交给界面。
 * 连接断开后 isServiceConnect 为 false，由界面心跳再次 execute 本对象重连。
 */
public class TcpClient implements Runnable {
    private static final String TAG = "TcpClient";
    private static final int TIMEOUT = 5000;
    /**
     * Static, so it reflects the most recent connection state of any instance.
     */
    public static volatile boolean isServiceConnect = false;

    private final String serviceIP;
    private final Integer servicePort;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Socket connected;  // 已连接的 socket，未连接为 null
    private volatile boolean closed;    // close() 之后不再连接

    public TcpClient(String serviceIP, Integer servicePort) {
        this.serviceIP = serviceIP;
        this.servicePort = servicePort;
    }

    @Override
    public void run() {
        // compareAndSet lets only one thread connect and read at a time. The flag is cleared in
        // finally, so the next execute can reconnect.
        if (closed || !running.compareAndSet(false, true)) {
            return;     // 已关闭，或已在连接或接收中
        }
        Socket socket = new Socket();
        try {
            // Gives up after 5000 ms if the server does not answer.
            socket.connect(new InetSocketAddress(serviceIP, servicePort), TIMEOUT);
            connected = socket;
            isServiceConnect = true;
            Log.i(TAG, "connected " + serviceIP + ":" + servicePort);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            int len;
            // Each read becomes one broadcast as it is, with no framing, so a broadcast holds
            // exactly what one read returned.
            while ((len = in.read(buf)) != -1) {
                // Needs a non-null Application, so BaseApplication.onCreate must have run before
                // run() receives data.
                Context context = BaseApplication.getAppContext();
                Intent intent = new Intent("tcpClientReceiver");
                intent.setPackage(context.getPackageName());
                intent.putExtra("tcpClientReceiver", new String(buf, 0, len, StandardCharsets.UTF_8));
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "connection " + serviceIP + ":" + servicePort + " failed: " + e);
        } finally {
            // Runs on every exit path, whether the server closed, the connect timed out or close()
            // was called, so the next heartbeat execute can connect again.
            isServiceConnect = false;
            connected = null;
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            running.set(false);
        }
    }

    /** 断开连接，结束接收，此后不再连接（界面销毁时） */
    public void close() {
        closed = true;
        // Closing the socket makes the read blocked in run() throw, which ends the receive loop.
        Socket s = connected;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 发送一条消息；未连接时（主线程除外）最多等待连接 5 秒。
     *
     * @return 是否发送成功
     */
    public synchronized boolean send(String msg) {
        // On the main thread end is 0, so the loop is skipped and an unconnected client returns
        // false at once instead of blocking the UI. On other threads it polls every 100 ms for up
        // to 5000 ms.
        long end = Looper.myLooper() == Looper.getMainLooper() ? 0 : System.currentTimeMillis() + TIMEOUT;
        Socket s = connected;
        try {
            while (s == null && System.currentTimeMillis() < end) {
                // wait needs this object's monitor, which synchronized provides. Nothing in this
                // class notifies, so each wait simply times out after 100 ms.
                wait(100);
                s = connected;
            }
            if (s == null) {
                return false;
            }
            OutputStream out = s.getOutputStream();
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "send failed: " + e);
            try {
                s.close();     // 结束接收，由心跳重连
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
