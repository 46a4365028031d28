/*
 * Opens the QR scanner serial port /dev/ttyS2 at 9600 baud when constructed and shows a toast
 * reporting whether the open succeeded. SerialHelper delivers each received message as a ComBean.
 * Because this port name matches the text branch in ComBean, bRec holds the scanned code as text.
 * That code is passed straight to the listener, which must be set with setOnListen first, since it
 * is called without a null check.
 */
package bsn.com.walkpass.QrCodeReader;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidParameterException;

public class QrCodeReader {
    private static final String TAG = "QrCodeReader";
    private Context mContext;
    private QrCodeReaderListener mListener;

    public QrCodeReader(Context context){
        mContext = context;
        // serialControl is declared further down as a field and is assigned here, before the port
        // is opened.
        serialControl = new SerialControl();
        serialControl.setPort("/dev/ttyS2");//串口名字
        serialControl.setBaudRate(9600);//串口波特率
        OpenComPort(serialControl);
    }

    private class SerialControl extends SerialHelper {
        public SerialControl() {

        }
        @Override
        protected void onDataReceived(ComBean ComRecData) {
            mListener.RecvOneQrCode(ComRecData.bRec,ComRecData.sComPort);
        }
    }
    public void setOnListen(QrCodeReaderListener listen){
        mListener = listen;
    }
    private SerialControl serialControl;
    /**
     * Unlike the door controller, each failure is reported to the user through a toast, with one
     * message for each exception type.
     */
    private void OpenComPort(SerialHelper ComPort){
        try {
            ComPort.open();
            ShowMessage("打开串口成功");
        } catch (SecurityException e) {
            ShowMessage("打开串口失败:没有串口读/写权限!");
        } catch (IOException e) {
            ShowMessage("打开串口失败:未知错误!");
        } catch (InvalidParameterException e) {
            ShowMessage("打开串口失败:参数错误!");
        }
    }
    private void ShowMessage(String sMsg) {
        Toast.makeText(mContext, sMsg, Toast.LENGTH_SHORT).show();
    }
    public interface QrCodeReaderListener{
        void RecvOneQrCode(String QrCode,String sPort);
    }
}
