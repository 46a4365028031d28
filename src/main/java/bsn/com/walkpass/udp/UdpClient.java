/*
 * Sends one UDP broadcast describing a device's network settings, once, when the thread runs. run
 * joins the command, the request fields, the Base64 device name and the device settings with '|'
 * separators, then puts the body's length in front. senddata opens a broadcast-enabled socket,
 * sends a single datagram to the port given at construction and closes it.
 */
package bsn.com.walkpass.udp;

import android.util.Base64;
import android.util.Log;

import bsn.com.walkpass.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpClient extends Thread {
    private static final String TAG = "UdpClient";

    private static final String SPLIT_STRING = "|";

    private int mPort = 0;
    private String command;
    private Constants.RequestInfo Request;
    private Constants.DeviceInfo devinfo;
    /**
     * info and mdevinfo must be non-null with their fields set before start, since run reads them
     * directly.
     */
    public UdpClient(int port,Constants.RequestInfo info,Constants.DeviceInfo mdevinfo,String cmd) {
        devinfo = mdevinfo;
        Request = info;
        command = cmd;
        mPort = port;
    }


    @Override
    public void run() {
        String tmpinfo = "";
        String strname = "";
        byte[] in = devinfo.DevName.getBytes();
        // The name is Base64 encoded, so it cannot contain the '|' separator.
        strname = new String(Base64.encode(in, Base64.DEFAULT));
        tmpinfo = command+SPLIT_STRING+Request.TargetIP+SPLIT_STRING+Request.senderIP+SPLIT_STRING+Request.ServerNetmask+SPLIT_STRING+strname;
        // The device part ends with a trailing separator. The fixed MAC text fills the slot that
        // UdpServer reads as the device MAC.
        tmpinfo += (SPLIT_STRING+devinfo.DevIP+SPLIT_STRING+devinfo.DevNetmask+SPLIT_STRING+devinfo.DevGateWay+SPLIT_STRING+"12:34:56:78:9A:BC"+SPLIT_STRING+devinfo.DevPort+SPLIT_STRING+devinfo.DevDNS+SPLIT_STRING);
        String.format("%4d",tmpinfo.length());
        // 报文前缀为四位长度
        String sendinfo = String.format("%04d",tmpinfo.length())+SPLIT_STRING+tmpinfo;
        // 广播地址可由系统属性 walkpass.broadcast 改写（试运行、测试指向 127.0.0.1）
        String servIP = System.getProperty("walkpass.broadcast", "255.255.255.255");
        Log.d(TAG,"SerIP :  "+servIP);
        Log.d(TAG,"send info :  "+sendinfo);
        senddata(sendinfo, servIP);
    }

    private String String(byte[] in,String charsetNname){
        return null;
    }


    private void senddata(String message, String servIP) {
        // try-with-resources closes the socket after the single send. Failures are only printed,
        // so the thread ends without reporting them.
        try (DatagramSocket dSocket = new DatagramSocket()) {
            InetAddress serverAddress = InetAddress
                    .getByName(servIP);

            // Broadcast must be enabled for the default all-ones address to be accepted.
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
