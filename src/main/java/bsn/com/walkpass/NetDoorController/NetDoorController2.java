/*
 * Opens serial port /dev/ttyS3 at 9600 baud as soon as it is constructed and links it to one
 * listener. sendCode turns a hex string into bytes and writes them to the port. Received bytes are
 * turned into text and passed to the listener, so setOnListen must be called before data arrives;
 * otherwise the null listener throws inside the try block and the exception is only printed.
 */
package bsn.com.walkpass.NetDoorController;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidParameterException;

public class NetDoorController2 {
    private NetDoorController2Listener mListener;
    private Context context;
    private SerialControl serialControl;

    public NetDoorController2(Context context){
        this.context = context;
        serialControl = new SerialControl();
        serialControl.setPort("/dev/ttyS3");//串口名字
        serialControl.setBaudRate(9600);//串口波特率
        OpenComPort(serialControl);
    }

    private class SerialControl extends NetDoorSerialHelper {
        public SerialControl() {

        }
        @Override
        protected void onDataReceived(byte[] Data,int DataLen) {
            try {
                String value = "";
                byte[] tmp = new byte[DataLen];
                // Each byte is cast to a signed int, so the bytes {0x01, 0xA5} become "1,-91,"
                // with a trailing comma after the last value.
                for (int mm = 0;mm<DataLen;mm++) {tmp[mm] = Data[mm];value=value+(int)tmp[mm]+",";}
                // The port argument is always the empty string here.
                mListener.RecDoorCode(value,"");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnListen(NetDoorController2Listener listen){
        mListener = listen;
    }
    public void sendCode(String code){
        byte[] b = hexStringToBytes(code);
        serialControl.send(b);
    }
    public static byte[] hexStringToBytes(String inputStr) {
        // Two characters make one byte, so an odd-length input drops its last character: "0A1"
        // gives the single byte 0x0A.
        byte[] result = new byte[inputStr.length()/2];
        for (int i = 0;i<inputStr.length()/2;i++) {
            // parseInt throws NumberFormatException on a non-hex pair; "FF" parses to 255 and the
            // cast stores it as -1.
            result[i] = (byte) (Integer.parseInt(inputStr.substring(i*2,i*2+2),16)&0xFF);
        }
        return result;
    }

    // Failures to open the port are ignored silently
    private void OpenComPort(NetDoorSerialHelper ComPort){
        try {
            ComPort.open();
        } catch (SecurityException e) {
        } catch (IOException e) {
        } catch (InvalidParameterException e) {
        }
    }

    public interface NetDoorController2Listener {
        void RecDoorCode(String code,String sPort);
    }
}
