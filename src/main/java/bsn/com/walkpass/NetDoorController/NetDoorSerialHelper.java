/*
 * Opens a device node as a serial port, writes commands to it and delivers incoming bytes to a
 * subclass in bursts. open() checks the path and starts a daemon reader thread that opens its own
 * input stream, then opens the output stream that send() uses. The reader gathers bytes until
 * about 50 ms pass with nothing new, or until the 1024-byte buffer is full, then calls
 * onDataReceived on that thread. setPort must be called before open(), and open() before send().
 */
package bsn.com.walkpass.NetDoorController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

import bsn.com.walkpass.util.BsnLog;

/**
 * 串口收发：设备文件为 System.getProperty("walkpass.root", "") + 串口名（设备上即 /dev/ttyS3）。
 * 波特率只保存，不设置 termios。读线程把一次连续到达的字节（约 50 ms 无新数据为止）当作一条记录交给
 * onDataReceived，在读线程上回调。
 */
public abstract class NetDoorSerialHelper {
    private static final String TAG = "SerialHelper";
    /**
     * Quiet gap in milliseconds that ends one record.
     */
    private static final int QuietMs = 50;
    private String sPort;
    private int iBaudRate;
    /**
     * Assigned at the end of open(); send() writes through it.
     */
    private OutputStream mOutputStream;

    public void setPort(String sPort) {
        this.sPort = sPort;
    }

    protected String getPort() {
        return sPort;
    }

    public void setBaudRate(int iBaud) {
        iBaudRate = iBaud;
    }

    /**
     * 设备不存在抛 IOException，不可读写抛 SecurityException。
     * 读端在读线程里打开（FIFO 要等到对端打开才返回），写端在这里打开。
     */
    public void open() throws SecurityException, IOException, InvalidParameterException {
        // With walkpass.root unset, the port name is used as the whole path.
        final File device = new File(System.getProperty("walkpass.root", "") + sPort);
        if (!device.exists()) {
            throw new IOException("no serial device " + device);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write permission on " + device);
        }
        Thread readThread = new Thread("serial " + sPort) {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try (InputStream in = new FileInputStream(device)) {
                    while (!isInterrupted()) {
                        int size = in.read(buffer);
                        // End of stream ends the reader thread.
                        if (size < 0) {
                            break;
                        }
                        // 一个码可能分几次到达：收到约 50 ms 无新数据为止
                        while (size < buffer.length) {
                            // Example: 20 bytes arrive, then 12 more within 50 ms. The second read
                            // appends them at offset 20, the next check finds nothing available,
                            // and one 32-byte record is delivered.
                            Thread.sleep(QuietMs);
                            if (in.available() <= 0) {
                                break;
                            }
                            // The read length is capped by what is available and by the space
                            // left, so size never passes 1024. A full buffer ends the record even
                            // if more bytes are waiting; those bytes start the next record.
                            size += in.read(buffer, size, Math.min(in.available(), buffer.length - size));
                        }
                        if (size > 0) {
                            onDataReceived(buffer, size);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Both an I/O error and an interrupt during the sleep end the thread quietly,
                    // and nothing restarts it.
                    BsnLog.d(TAG, "read " + sPort + " stopped: " + e);
                }
            }
        };
        // Daemon, so the blocked reader never keeps the process alive.
        readThread.setDaemon(true);
        readThread.start();
        mOutputStream = new FileOutputStream(device);
    }

    public void send(byte[] bOutArray) {
        try {
            // Write failures are only logged, and the caller gets no signal.
            mOutputStream.write(bOutArray);
            mOutputStream.flush();
        } catch (IOException e) {
            BsnLog.d(TAG, "send " + sPort + " failed: " + e);
        }
    }

    /**
     * 每条记录回调一次，data 只在回调期间有效（读线程会复用它）。
     */
    protected abstract void onDataReceived(byte[] data, int len);
}
