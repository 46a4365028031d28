/*
 * Receives UDP datagrams on one port in a loop and turns each one into listener calls. On the
 * search-server port the text is a '|'-separated configuration message, parsed into request and
 * device records. On any other port it is a ','-separated check result, mapped to an open flag and
 * a card-type label. Callbacks run on the receiving thread and are skipped while no listener is
 * set. onFinish stops the loop by clearing the life flag and closing the socket.
 */
package bsn.com.walkpass.udp;

import android.text.TextUtils;
import android.util.Base64;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.util.BsnLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UdpServer implements Runnable {
    private static final String TAG = "UdpServer";

    private int mPort;
    private static final int SERVEROPRT = 10887;

    /**
     * Checked once per pass of the loop; clearing it alone does not wake a thread blocked in
     * receive.
     */
    private boolean life = true;
    private static final String libSoName = " ";
    private UdpServerListener mListener;
    private DatagramSocket dSocket;
    private static final char[] mChars = "0123456789ABCDEF".toCharArray();


    public interface UdpServerListener {
        void SearchRequest(Constants.RequestInfo info);
        void SetDevInfo(Constants.RequestInfo info, Constants.DeviceInfo devinfo);
        void checkResult(boolean open_flag, String cardtype, String type, String devIP, String devNetmask, String devGateway, String name,String serverIP,String serverNetmask,String devDNS);
    }

    public UdpServer(int port) {
        mPort = port;
    }

    /**
     * Closing makes the blocked receive throw SocketException, which run catches before its
     * finally block logs and closes.
     */
    public void onFinish() {
        mListener = null;
        life = false;
        // 关闭 socket 结束阻塞中的 receive，放开端口
        if (dSocket != null) {
            dSocket.close();
        }
    }


    public void setOnListene(UdpServerListener listener) {
        mListener = listener;
    }

    public void disLinstener() {
        mListener = null;
    }

    public boolean isLife() {
        return life;
    }

    public void setLife(boolean life) {
        this.life = life;
    }


    /**
     * Returns null for null or empty input or when decoding fails. The decoded bytes are read as
     * GBK text.
     */
    String ConvertFromBase64(String src){
        String dst = null;
        if(!TextUtils.isEmpty(src)){
            try {
                byte[] in = src.getBytes("utf-8");
                dst = new String(Base64.decode(in,0,in.length,Base64.DEFAULT),"gbk");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return dst;
    }

    /**
     * Field order is: 0 open marker, 1 card kind, 2 server IP, 3 server netmask, 4 name, 5 device
     * IP, 6 netmask, 7 gateway, 10 DNS; fields 8 and 9 are not passed on. split drops trailing
     * empty fields, so a message whose last fields are empty can fall below 11 and be logged as
     * bad.
     */
    private void handleUdpCommunityData(String udpString) {
        String[] tmp = udpString.split(",");
        if (tmp.length >= 11) {
            int count = tmp.length;
            boolean open_flag = false;
            String cardtype = "未知卡";
            // Only the exact text OPEN sets the flag. For example, OPEN,IC,... gives true with the
            // annual-card label, and an unknown kind keeps the default label.
            if (tmp[0].equals("OPEN")) {
                open_flag = true;
            }
            if (tmp[1].equals("TICKET")) {
                cardtype = "二维码";
            } else if (tmp[1].equals("IC")) {
                cardtype = "年卡";
            } else if (tmp[1].equals("ADMIN")) {
                cardtype = "管理卡";
            }
            if (mListener != null) {
                mListener.checkResult(open_flag, cardtype, tmp[1], tmp[5], tmp[6], tmp[7], tmp[4],tmp[2],tmp[3],tmp[10]);
            }

        } else {
            BsnLog.d(TAG, "error data");
        }

    }

    private void handleUdpData(String udpstring) {
        Constants.RequestInfo req;
        Constants.DeviceInfo dev;
        // Index 0 is the four-digit length prefix and index 1 the command, the same layout that
        // UdpClient builds.
        String[] msginfo = udpstring.split("\\|");
        if (msginfo.length >= 2) {
            for (int mm = 0; mm < msginfo.length; mm++) {
                BsnLog.d(TAG, "    " + msginfo[mm]);
            }
            // 0F (search) needs at least 5 fields, and 0E (set device) needs 12, with the name
            // Base64 decoded and the port parsed as an integer. Other commands are logged and
            // ignored.
            if (msginfo[1].equals("0F") && msginfo.length >= 5) {
                BsnLog.d(TAG, "search IP");
                req = new Constants.RequestInfo();
                req.TargetIP = msginfo[2];
                req.senderIP = msginfo[3];
                req.ServerNetmask = msginfo[4];
                if (mListener != null) {
                    mListener.SearchRequest(req);
                }
            } else if (msginfo[1].equals("0E") && msginfo.length >= 12) {
                req = new Constants.RequestInfo();
                dev = new Constants.DeviceInfo();
                req.TargetIP = msginfo[2];
                req.senderIP = msginfo[3];
                req.ServerNetmask = msginfo[4];
                dev.DevName = ConvertFromBase64(msginfo[5]);
                dev.DevIP = msginfo[6];
                dev.DevNetmask = msginfo[7];
                dev.DevGateWay = msginfo[8];
                dev.DevMacAddr = msginfo[9];
                dev.DevPort = Integer.valueOf(msginfo[10]);
                dev.DevDNS = msginfo[11];
                if (mListener != null) {
                    mListener.SetDevInfo(req, dev);
                }
            }
        }


    }

    @Override
    public void run() {
        // One 1024-byte buffer and packet are reused for every datagram. Longer datagrams are cut
        // to the buffer size, and the string covers only the received length.
        byte[] msg = new byte[1024];
        DatagramPacket dPacket = new DatagramPacket(msg, msg.length);
        try {
            dSocket = new DatagramSocket(mPort);
            while (life) {
                Arrays.fill(msg, (byte) 0);
                dSocket.receive(dPacket);
                // Decoded with the platform default charset; trim removes surrounding whitespace
                // before parsing.
                String udpstring = new String(dPacket.getData(), 0, dPacket.getLength());
                // 10888 端口接收设备配置报文，其余端口接收开闸结果
                if (mPort == Constants.SEARCH_SERVER_PORT) {
                    handleUdpData(udpstring.trim());
                } else {
                    handleUdpCommunityData(udpstring.trim());
                }
            }

        } catch (SocketException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {
            BsnLog.d(TAG, "udp server close");
            if (dSocket != null) {
                dSocket.close();
            }
        }

    }
}
