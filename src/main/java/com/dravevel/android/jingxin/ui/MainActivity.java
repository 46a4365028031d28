/*
 * Runs a gate terminal: codes from a serial QR reader, a keyboard-style scanner, a polled ID card
 * reader and two buttons all reach doQrReaderOpreation, which marks each code in data_card and
 * asks the web service through checkTicke. MyHandler queues each accepted answer as a
 * comma-separated line in data. timeHandler shows the head line, sends the open command over UDP
 * and sets isDoor, which makes timeHandler2 resend it every 500 ms. Gate replies arrive as
 * broadcasts, and MyBroadcastReceiver reports the entry, drops the passed line and asks
 * timeHandler to serve the next. The receiver, UDP socket and readers are set up only when
 * fileOpretion parses ZhajiService.txt.
 */
package com.dravevel.android.jingxin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bsn.com.walkpass.QrCodeReader.QrCodeReader;
import bsn.com.walkpass.R;
import bsn.com.walkpass.Sound.Sound;
import bsn.com.walkpass.util.Datetimeutil;

import com.dravevel.android.jingxin.finger.DevComm;
import com.dravevel.android.jingxin.finger.IUsbConnState;
import com.dravevel.android.jingxin.http.WebServiceImpl;
import com.dravevel.android.jingxin.socket.UDPSocket;
import com.dravevel.android.jingxin.util.SpFile;
import com.dravevel.android.jingxin.util.WifiUtil;
import com.zkteco.android.IDReader.WLTService;
import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.module.idcard.IDCardReader;
import com.zkteco.android.biometric.module.idcard.IDCardReaderFactory;
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;
import org.xutils.common.Callback.CacheCallback;
import org.xutils.common.Callback.CancelledException;

/*
 * 旧门禁+扫码
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
    /**
     * Message id for MyHandler: the obj text is shown in tv_saoma_result and then checked as a
     * code. The ID card thread and the key scanner both post with it.
     */
    private final static int QRCODE = 10;
    private final static int ID_CARD = 11;
    /**
     * Message id for timeHandler: the obj text is shown after the "ID有结果" prefix in
     * tv_saoma_result.
     */
    private final static int GET_ID_INFO = 52;
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    private QrCodeReader qrCodeReader;
    // 扫描结果
    private TextView tv_saoma_result, tv_1, tv_2, tv_3, tv_4, tv_5, tv_6, tv_time;
    private TextView tv_conect;
    private TextView tv_conect2;
    private UDPSocket socket;
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Created only in setData, which runs it on the exec pool with the configured server address.
     */
    private static TcpClient tcpClient = null;
    /**
     * Receives scan results and server verdicts; it is built while the activity is constructed on
     * the main thread, so it handles messages there and may touch views.
     */
    private final MyHandler myHandler = new MyHandler(this);
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();

    /**
     * Queue of accepted verdict lines in checkTicke's comma format, with field 6 the entry count
     * and field 8 the ticket code. The head line is the one shown and opened for, and field 8 is
     * the key for duplicate tests and removal.
     */
    private ArrayList<String> data = new ArrayList<>();
    /**
     * Gets "type,code" appended on each open in timeHandler; the receiver removes its first
     * element on each counted passage.
     */
    private ArrayList<String> data_in = new ArrayList<>();
    /**
     * Codes currently waiting for a server answer; doQrReaderOpreation drops a code already listed
     * here, so the same scan is not checked twice at once.
     */
    private ArrayList<String> data_card = new ArrayList<>();

    /**
     * Root of external storage; the config file and ZhajiLog.txt both live directly under it.
     */
    private String path = Environment.getExternalStorageDirectory().getPath();
    /**
     * Config file read by fileOpretion; the leading slash is needed because it is appended to path
     * directly.
     */
    private String fileName = "/ZhajiService.txt";

    /**
     * Filled by fileOpretion from the first colon-separated field; used for the stored "url" and
     * by setData.
     */
    private String serviceIP = "";
    private Integer servicePort;
    /**
     * Count from field 6 of a verdict that arrived while data was empty; timeHandler case 2
     * expands that single line into this many copies.
     */
    private int cur_times = 0;
    /**
     * Third config field, stored under "ip" in SpFile.
     */
    private String configIP = "";
    private String config134 = "";

    /**
     * True from the moment timeHandler sends the open command until a gate reply clears it; while
     * true, timeHandler2 resends the command every 500 ms.
     */
    private boolean isDoor = false;
    /**
     * Key codes from a scanner acting as a keyboard, gathered until a terminating key;
     * handleKeyCodes turns them into text and empties the list.
     */
    ArrayList<Integer> scannedCodes = new ArrayList<>(); // 存放扫描器扫出的数据

    /**
     * Fourth config field, passed to UDPSocket in initUDP, so initUDP must run after fileOpretion.
     */
    private String udp_ip = "";
    /**
     * Counts 1 s ticks; timeHandler resets it at 5 and polls getConfig, so connection status
     * refreshes about every 5 s.
     */
    private int time_getconfig = 0;
    /**
     * Ticks since the last open command; timeHandler sets it to 0 on open and the receiver counts
     * a "5A5A023C" reply only once it is 2 or more. Starting at 10 lets a first reply count at
     * once.
     */
    private int time_3C = 10;

    //save currentDate
    private String date_time = "";

    //指纹模块
    long m_nPassedTime;
    int m_nUserID;
    int m_nImgWidth, m_nImgHeight, m_nParam, m_nMaxFpCount;
    byte[] m_binImage, m_bmpImage;
    String m_strPost;
    boolean m_bCancel, m_bConCapture;
    private ImageView ivFinger;
    /**
     * Static and created lazily by getFingerBmp, so a later activity instance reuses the existing
     * one.
     */
    private static DevComm m_usbComm;

    /**
     * Created in initIDCard and used only from the polling thread started by serchID.
     */
    private IDCardReader idCardReader = null;//门禁扫描器
    /**
     * Gate flag for the polling loop: initIDCard opens the reader only while false, and serchID
     * keeps polling only while true.
     */
    private boolean bopen = false;
    /**
     * Serial device and baud rate handed to the reader factory under its param.key names.
     */
    private final String idSerialName = "/dev/ttyS6";
    private final int idBaudrate = 115200;
    private int index = 0;
    Thread thread = null;
    /**
     * Ticket code (field 8) of the line last opened for; the receiver and the 15 s timeout remove
     * data lines whose field 8 equals it.
     */
    String cardId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        context = MainActivity.this;
        // Must run before the handlers start, because every tick and verdict writes into the text
        // views it looks up.
        initView();
        tv_saoma_result = findViewById(R.id.tv_saoma_result123);
        tv_conect = findViewById(R.id.tv_conect);
        // tv_saoma_result and the two status views are looked up here rather than in initView.
        tv_conect2 = findViewById(R.id.tv_conect2);

        //读取serviceip,servicePort文件信息
        if (fileOpretion()) {
            //注册服务器连接广播
            IntentFilter intentFilter_ = new IntentFilter("tcpClientReceiver");
            // From API 33 the flag argument is accepted; RECEIVER_NOT_EXPORTED limits the receiver
            // to broadcasts from this app. Registration sits inside the config branch together
            // with initUDP, and onDestroy uses socket != null to decide whether to unregister, so
            // both must stay in this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(myBroadcastReceiver, intentFilter_, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(myBroadcastReceiver, intentFilter_);
            }
            // Needs udp_ip, which fileOpretion has just filled in.
            initUDP();
            tv_saoma_result.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the result text sends the same command string timeHandler sends on a
                    // successful check, with no ticket check.
                    socket.sendMessage("5A5A01F5");
                }
            });
            findViewById(R.id.btn_50).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Feeds a fixed code through the same path as a real scan.
                    doQrReaderOpreation("fYfwC27cWvq+RX9B4CYrzw==");
                }
            });
            findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // The QR reader is created before setQrReaderListen, which needs it; initIDCard then
            // opens the serial ID reader and starts its polling thread.
            qrCodeReader = new QrCodeReader(this);
            setQrReaderListen();
            initIDCard();
        }
        // The tick loops start even when the config file could not be read, so the clock and the
        // status line still update.
        setTimerTask();
        Sound.getInstance(context);//打开语音文件
    }

    /**
     * A state above 1 refreshes the network line from WifiUtil; 0 marks server communication
     * normal and any other value marks it abnormal. The 1 s tick passes 3, and getConfig's outcome
     * passes 0 or 1 through messages 54 and 55.
     */
    private void connect(int state) {
        if (state > 1) {
            if (WifiUtil.isNetworkConnected(MainActivity.this)) {
                tv_conect.setText("网络状态正常,");
                tv_conect.setTextColor(Color.parseColor("#ffffff"));
            } else {
                tv_conect.setText("网络状态异常,");
                tv_conect.setTextColor(Color.parseColor("#FA0001"));
            }
        } else if (state == 0) {
            tv_conect2.setText("通信正常");
            tv_conect2.setTextColor(Color.parseColor("#ffffff"));
        } else {
            tv_conect2.setText("通信异常");
            tv_conect2.setTextColor(Color.parseColor("#FA0001"));
        }
    }

    /**
     * Opens the serial ID reader once and starts polling. When the factory or open throws, the
     * error is only logged, bopen stays false and no polling thread starts.
     */
    private void initIDCard() {
        try {
            Map<String, Object> idrparams = new HashMap<String, Object>();
            idrparams.put("param.key.serialname", idSerialName);
            idrparams.put("param.key.baudrate", idBaudrate);
            idCardReader = IDCardReaderFactory.createIDCardReader(MainActivity.this, TransportType.SERIALPORT, idrparams);

            // The bopen guard makes sure open(0) and serchID run at most once per reader.
            if (!bopen) {
                idCardReader.open(0);
                bopen = true;
                serchID();
            }
        } catch (IDCardReaderException e) {
            LogHelper.d("连接设备失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
        }
    }

    /**
     * Background loop that keeps calling getID while bopen holds and the activity is alive, then
     * closes the reader. getID lowers bopen while it posts a card and raises it again after its
     * 500 ms pause, so the loop goes on; if that sleep throws, bopen stays false, the loop ends
     * and the reader is closed.
     */
    private void serchID() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (bopen && !isDestroyed()) {
                    getID();

                }
                idCardReader.close(0);
            }
        }.start();
    }

    /**
     * One polling step: find and select a card, read it once, and post the ID number as a QRCODE
     * message so it is checked like any scanned code. Names, addresses and photos are read into
     * locals only.
     */
    private void getID() {
        String result;
        try {
            // The boolean result is not checked; readCardEx runs either way and its exception is
            // what ends a failed step.
            Authenticate();
            int retCardType = -1;
            // Types 1, 2 and 3 pick which info object to read; any other value means no card and
            // skips straight to the pause.
            retCardType = idCardReader.readCardEx(0, 1); // 自动寻卡一次
            if ((retCardType == 1) || (retCardType == 2) || (retCardType == 3)) {
                if (retCardType == 1) {
                    //二代身份证
                    IDCardInfo idCardInfo = idCardReader.getLastIDCardInfo();
                    String strName = idCardInfo.getName();
                    String strNation = idCardInfo.getNation();
                    String strBirth = idCardInfo.getBirth();
                    String strAddr = idCardInfo.getAddress();
                    String strID = idCardInfo.getId();
                    String strExDate = idCardInfo.getValidityTime();
                    String strDepart = idCardInfo.getDepart();
                    String info = "," + "姓名：" + strName + "，民族：" + strNation + "，住址：" + strAddr + ",身份证号：" + strID;
                    result = strID;

                    int photosize = idCardInfo.getPhotolength();
                    // The photo is decoded into buf only when the card reports photo bytes; the
                    // decoded image is not used afterwards.
                    if (photosize > 0) {
                        byte[] buf = new byte[WLTService.imgLength];
                        if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
                        }
                    }
                } else if (retCardType == 2) {
                    //外国人永久居住证
                    IDPRPCardInfo idprpCardInfo = idCardReader.getLastPRPIDCardInfo();
                    String strCnName = idprpCardInfo.getCnName();
                    String strEnName = idprpCardInfo.getEnName();
                    String strCountry = idprpCardInfo.getCountry() + "/" + idprpCardInfo.getCountryCode();
                    String strBirth = idprpCardInfo.getBirth();
                    String strID = idprpCardInfo.getId();
                    String strExDate = idprpCardInfo.getValidityTime();
                    String info = "中文名：" + strCnName + ",英文名：" + strEnName + "，国家：" + strCountry + ",证件号：" + strID;
                    result = strID;
                    int photosize = idprpCardInfo.getPhotolength();
                    if (photosize > 0) {
                        byte[] buf = new byte[WLTService.imgLength];
                        if (1 == WLTService.wlt2Bmp(idprpCardInfo.getPhoto(), buf)) {
                        }
                    }
                } else {
                    //港台居住证
                    IDCardInfo idCardInfo = idCardReader.getLastIDCardInfo();
                    String strName = idCardInfo.getName();
                    String strBirth = idCardInfo.getBirth();
                    String strAddr = idCardInfo.getAddress();
                    String strID = idCardInfo.getId();
                    String strExDate = idCardInfo.getValidityTime();
                    String strDepart = idCardInfo.getDepart();
                    String strPassNum = idCardInfo.getPassNum();
                    int visaTimes = idCardInfo.getVisaTimes();
                    String info = "姓名：" + strName + "，住址：" + strAddr + ",身份证号：" + strID + "，通行证号码：" + strPassNum + ",签证次数：" + visaTimes;
                    result = strID;
                    //头像
                    int photosize = idCardInfo.getPhotolength();
                    if (photosize > 0) {
                        byte[] buf = new byte[WLTService.imgLength];
                        if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
                        }
                    }
                }
                // Lowers the flag before posting; the sleep below raises it again after 500 ms.
                bopen = false;
                // The ID number becomes an ordinary code: doQrReaderOpreation classifies it by
                // length, so an 18-character number is sent as type "IC".
                myHandler.obtainMessage(QRCODE, result).sendToTarget();
            }
            // Pause between reads, whether or not a card was found, so the same card is not read
            // again at once.
            try {
                Thread.sleep(500);
                bopen = true;
            } catch (Exception e) {
            }
        } catch (IDCardReaderException e) {
            // A read failure leaves bopen as it was, so serchID keeps polling.
            LogHelper.d("读卡失败, 错误码：" + e.getErrorCode() + "\n错误信息：" + e.getMessage() + "\n 内部错误码=" + e.getInternalErrorCode());
        }
    }


    /**
     * Returns true only when both findCard and selectCard succeed; a failure is printed and gives
     * false.
     */
    public boolean Authenticate() {
        boolean bRet = false;
        try {
            idCardReader.findCard(0);
            idCardReader.selectCard(0);
            bRet = true;
        } catch (IDCardReaderException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Every code from the serial QR reader goes to the check path; the port argument is not used.
     */
    private void setQrReaderListen() {
        qrCodeReader.setOnListen(new QrCodeReader.QrCodeReaderListener() {

            @Override
            public void RecvOneQrCode(String Qrcode, String port) {
                doQrReaderOpreation(Qrcode);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter, Tab and DPAD_CENTER end a scan; every other key, Shift included, is buffered. The
        // default handling still runs for each key.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            handleKeyCodes();
        } else {
            try {
                scannedCodes.add(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns the buffered key codes into text through Scanner.keyCodeToChar. The shift state
     * applies only to the key right after SHIFT_LEFT: for SHIFT_LEFT, A, B the A is converted
     * shifted and the B not. The Shift code itself is also passed to keyCodeToChar with the
     * previous state.
     */
    private void handleKeyCodes() {
        String result = "";
        boolean isShiftPressed = false;
        int scanned_size = scannedCodes.size();
        for (int keyCode : scannedCodes) {
            result += Scanner.keyCodeToChar(keyCode, isShiftPressed);
            if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                isShiftPressed = true;
            } else {
                isShiftPressed = false;
            }
        }
        // Cleared before posting so the next scan starts from an empty buffer.
        scannedCodes.clear();
        // Posted as QRCODE so the text is shown and then checked on the main thread.
        Message mess = new Message();
        mess.what = QRCODE;
        mess.obj = result;
        myHandler.sendMessage(mess);
    }


    /**
     * Creates the UDP socket for the configured gate address and starts it; socket becomes
     * non-null here, which onDestroy relies on.
     */
    private void initUDP() {
        socket = new UDPSocket(this, udp_ip);
        socket.startUDPSocket();
    }

    /**
     * Runs the TCP client on the shared pool with the address read from the config file.
     */
    public void setData() {
        tcpClient = new TcpClient(serviceIP, servicePort);
        exec.execute(tcpClient);
    }

    /**
     * Logs an ID read, plays the beep and clears the result view through GET_ID_INFO with an empty
     * text.
     */
    private void setIDCCardReaderListen() {
        try {
            //扫描到身份证
            writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--IDData", true);
            Sound.getInstance(context).play(context.getString(R.string.didi));
            Message message = new Message();
            message.what = GET_ID_INFO;
            message.obj = "";
            timeHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main-thread handler for scan results (QRCODE), verdicts from checkTicke (2, 5–9), a tv_1
     * text (51) and a connection toast (0).
     */
    private class MyHandler extends Handler {
        private WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;
            switch (msgId) {
                case QRCODE:
                    // Shows the code first, then starts its check.
                    tv_saoma_result.setText(msg.obj.toString());
                    doQrReaderOpreation(msg.obj.toString());
                    break;
                case 51:
                    tv_1.setText(msg.obj.toString());
                    break;
                case 0:
                    Toast.makeText(context, "连接异常", Toast.LENGTH_SHORT).show();
                    break;
                case 2://businessData


                    // The obj is the verdict line built in checkTicke; field 6 is the entry count
                    // and field 8 the ticket code.
                    Log.i("return_msg", msg.obj.toString());
                    try {
                        // A line whose ticket code is already queued is dropped, and the return
                        // skips the timeHandler refresh too.
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).split(",")[8].equals(msg.obj.toString().split(",")[8])) {
                                return;
                            }
                        }

                        // With an empty queue the single line is kept and its count saved in
                        // cur_times for timeHandler to expand. Otherwise the count copies are
                        // appended at once with a countdown suffix: count 3 gives line+",3",
                        // line+",2", line+",1".
                        if (data.size() == 0) {
                            cur_times = Integer.valueOf(msg.obj.toString().split(",")[6]);
                            data.add(msg.obj.toString());
                        } else {
                            for (int i = 0; i < Integer.valueOf(msg.obj.toString().split(",")[6]); i++) {
                                data.add(msg.obj.toString() + "," + (Integer.valueOf(msg.obj.toString().split(",")[6]) - i));
                            }
                        }

                        // A message with no obj tells timeHandler case 2 to expand a lone line and
                        // serve the head; with more than one line queued it returns and the new
                        // lines wait.
                        Message msg2 = new Message();
                        msg2.what = 2;
                        timeHandler.sendMessage(msg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Cases 5 to 9 are rejections picked in checkTicke from the server text: each
                // clears the info lines, shows a short reason in tv_1 and plays the matching
                // sound.
                case 5:
                    tv_1.setText("园区错");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(context).play(context.getString(R.string.error_park));
                    break;
                case 6:
                    tv_1.setText("已入园");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(context).play(context.getString(R.string.error_has_in));
                    break;
                case 7:
                    tv_1.setText("无效票");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(context).play(context.getString(R.string.tkterr));
                    break;
                case 8:
                    tv_1.setText("日期错");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(context).play(context.getString(R.string.error_date));
                    break;
                case 9:
                    tv_1.setText("已闭园");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(context).play(context.getString(R.string.error_time));
                    break;
            }
        }
    }

    /**
     * Reports a counted passage to the server with the entry type and ticket code; the outcome is
     * only written to the log.
     */
    private void update(String cardType, String number) {
        WebServiceImpl webService = new WebServiceImpl();
        webService.inPark(cardType, number, new CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--inparkSuccess" + number, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                try {
                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--inparkError" + number + " " + ex.getMessage(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Asks the server to check a code. A success answer becomes a verdict line for MyHandler case
     * 2, and a refusal becomes one of the rejection cases 5 to 9; the code is taken out of
     * data_card either way so it can be scanned again.
     */
    private void checkTicke(String cardType, String number) {
        WebServiceImpl webService = new WebServiceImpl();
        webService.checkTicket(cardType, number, new CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("e", result);
                try {
                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--result " + result, true);

                    // Removes only the first matching entry; setting i to the size ends the loop.
                    for (int i = 0; i < data_card.size(); i++) {
                        if (data_card.get(i).equals(number)) {
                            data_card.remove(i);
                            i = data_card.size();
                        }
                    }

                    // errcode "00000" is treated as success and any other value as a refusal whose
                    // text sits in "data".
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        JSONObject data = json.getJSONObject("data");
                        String type = data.getString("InType");
                        String ticktName = data.getString("TicketName");
                        String ticktCode = data.getString("TicketCode");
                        String endTime = data.getString("EndDataTime");
                        String count = data.getString("InCount");
                        // Field positions matter to readers downstream: 1 type, 4 scanned code, 5
                        // ticket name, 6 count, 8 ticket code, 10 end time. MyHandler, timeHandler
                        // and the receiver index the split line by these numbers, so a value
                        // holding a comma would shift them.
                        String msg = "OPEN," + type + ",15,15," + number + "," + ticktName + "," + count + ",0," + ticktCode + ",2019-05-24 00:00:00," + endTime + ",0,欢迎光临.wav,END";

                        Message message = Message.obtain(); // UI线程
                        message.what = 2;
                        message.obj = msg;
                        myHandler.sendMessage(message);

                    } else {
                        // The refusal text is matched by substring in this order; "使用中" gives no
                        // screen change or sound, and text matching none of them gives case 7.
                        String msg = json.getString("data");
                        if (msg.contains("使用中")) {

                        } else if (msg.contains("园区错")) {
                            Message message = Message.obtain(); // UI线程
                            message.what = 5;
                            message.obj = msg;
                            myHandler.sendMessage(message);

                        } else if (msg.contains("当日次数已满")) {
                            Message message = Message.obtain(); // UI线程
                            message.what = 6;
                            message.obj = msg;
                            myHandler.sendMessage(message);

                        } else if (msg.contains("日期错")) {

                            Message message = Message.obtain(); // UI线程
                            message.what = 8;
                            message.obj = msg;
                            myHandler.sendMessage(message);

                        } else if (msg.contains("已闭园")) {
                            Message message = Message.obtain(); // UI线程
                            message.what = 9;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        } else {
                            Message message = Message.obtain(); // UI线程
                            message.what = 7;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        }
                    }

                } catch (Exception e1) {
                    // A parse failure leaves the screen unchanged; the code has already been
                    // removed from data_card above.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                try {
                    // On a request error the code is removed so a new scan can try again.
                    data_card.remove(number);
                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--error " + ex.getMessage(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Entry point for every code source. A few fixed words run service actions instead of a check;
     * any other code is trimmed, classified, skipped if already under check, shown, marked in
     * data_card and sent to checkTicke.
     */
    private void doQrReaderOpreation(String Qrcode) {
        try {
            // Runs before anything is logged, so a log reset happens ahead of this scan's entries.
            setLog();
            if (Qrcode.equals("adminadminadminadmin")) {  //clearData
                // Resets today's entry count; message 53 redraws the count and clears the info
                // lines.
                BaseApplication.getAppContext().setToday_in_count(0);
                Message message = new Message();
                message.what = 53;
                timeHandler.sendMessage(message);
            } else if (Qrcode.equals("update")) {
                // Uploads the log file on its own thread.
                updateFileLog();
            } else if (Qrcode.equals("door_up")) {
                socket.sendMessage("5A5A017D");     //门上升
            } else if (Qrcode.equals("door_down")) {
                socket.sendMessage("5A5A018D");   //门下降
            } else if (Qrcode.equals("door_zero")) {
                socket.sendMessage("5A5A019D");   //门复位
            } else if (Qrcode == null || "".equals(Qrcode)) {
                return;
            } else {
                // Keyword tests above use the raw text, while every later step uses the trimmed
                // value.
                String s = Qrcode.trim();
                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--scan_data " + s + " length：" + s.length(), true);
                // "110" and codes of length 24 or 15 are checked as "TICKET"; every other length,
                // 18 included, is checked as "IC".
                String type = "TICKET";
                if (s.equals("110")) {
                    type = "TICKET";
                } else if (s.length() == 24 || s.length() == 15) {
                    type = "TICKET";
                } else if (s.length() == 18) {
                    type = "IC";
                } else {
                    type = "IC";
                }

                //判断是否已在校验中的二维码或者IC卡
                for (int i = 0; i < data_card.size(); i++) {
                    if (data_card.get(i).equals(s)) {
                        return;
                    }
                }

                //显示会员编号
                Message message = new Message();
                // Shows the code on screen through timeHandler before the network request starts.
                message.what = GET_ID_INFO;
                message.obj = s;
                timeHandler.sendMessage(message);
                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--check " + s, true);

                // "110" is checked without the beep.
                if (!s.equals("110")) {
                    Sound.getInstance(context).play(context.getString(R.string.didi));
                }

                //将二维码或者IC卡加入集合
                data_card.add(s);

                //发送二维码或者IC卡给服务器
                checkTicke(type, s);
            }
        } catch (Exception e) {
            // Any failure during a check is printed; the code may already be in data_card if the
            // failure came after it was added.
            e.printStackTrace();
        }
    }

    /**
     * Reverses the order of two-character pairs, e.g. "A1B2C3" gives "C3B2A1"; a string of odd
     * length gives "".
     */
    private String changeICCode(String icCode) {
        String result = "";
        int val = icCode.length() % 2;
        int size = icCode.length();
        if (val == 0) {
            for (int i = 0; i < size; i = i + 2) {
                result = icCode.substring(i, i + 2) + result;
            }
        }

        return result;
    }

    /**
     * Makes the directory and then the file if it is missing, and returns the File even when
     * creation failed. A fileName with a leading slash, as fileOpretion passes, yields a double
     * separator that File normalises away.
     */
    public File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + "/" + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * mkdir creates only the last directory level, so the parent must already exist; failures are
     * only logged.
     */
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    /**
     * Appends the text plus "\r\n" when isAppend is true, seeking to the end of a file that "rw"
     * mode creates if missing; otherwise replaces the file with the text and no line ending. Every
     * exception is caught and printed, so callers never receive the declared IOException.
     */
    public void writeFile(String fileName, String writestr, boolean isAppend) throws IOException {
        try {

            File file = new File(fileName);
            if (isAppend) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(file.length());
                    raf.write(writestr.getBytes());
                    raf.write("\r\n".getBytes());
                }
            } else {
                //文件存在则直接覆盖文件
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    byte[] bytes = writestr.getBytes();

                    fout.write(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8. Any failure,
     * such as a missing file, returns the empty string.
     */
    public String readFile(String fileName) throws IOException {
        String res = "";
        try {
            File file = new File(fileName);
            FileInputStream fin = new FileInputStream(file);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    private Boolean fileOpretion() {
        try {
            makeFilePath(path, "/ZhajiLog.txt");
            String ret = readFile(path + fileName);

            String[] str = ret.split(":");
            if (str.length == 4) {// serviceIP:servicePort:configIP:udpIP
                serviceIP = str[0];
                servicePort = Integer.valueOf(str[1]);
                configIP = str[2];
                udp_ip = str[3];
                // The stored url is what updateFileLog later reads; the fifth field of a five-part
                // file is not used.
                SpFile.putString("appID", "YOUR_WECHAT_APP_ID");
                SpFile.putString("ip", configIP);
                SpFile.putString("url", "http://" + serviceIP + ":" + servicePort);
                writeFile(path + "/ZhajiLog.txt", ret + "--机芯地址", true);
                return true;
            } else if (str.length == 5) {
                serviceIP = str[0];
                servicePort = Integer.valueOf(str[1]);
                configIP = str[2];
                udp_ip = str[3];
                SpFile.putString("appID", "YOUR_WECHAT_APP_ID");
                SpFile.putString("ip", configIP);
                SpFile.putString("url", "http://" + serviceIP + ":" + servicePort + "/CHttpServer");
                writeFile(path + "/ZhajiLog.txt", ret + "--机芯地址", true);
                return true;
            } else {
                // Any other field count, including the single empty field from a missing file,
                // shows this toast and returns false.
                Toast.makeText(context, "闸机服务文件格式不错误,请修改或创建ZhajiService.txt内容", Toast.LENGTH_LONG).show();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Two pool loops post what=1 ticks: every 1 s to timeHandler and every 500 ms to timeHandler2.
     * Each stops when the activity is destroyed or its sleep is interrupted.
     */
    private void setTimerTask() {
        exec.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    while (!isDestroyed()) {
                        Thread.sleep(1000);
                        Message message = new Message();
                        message.what = 1;
                        timeHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        exec.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    while (!isDestroyed()) {
                        Thread.sleep(500);
                        Message message = new Message();
                        message.what = 1;
                        timeHandler2.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * With toTime 5 the thresholds come out as remove 15, out 17 and send 16; waitTime starts at
     * 17, so the timeout removal cannot fire before the first open resets it to 1.
     */
    private int toTime = 5;
    private int waitTime = toTime + 12;
    private int delayTime = 1;

    /**
     * waitTime reaches this 14 ticks after an open, so an unpassed entry is dropped about 14 s
     * after its open command.
     */
    private int waitTime_remove_data = toTime + 10;    //json数据重时间移量
    private int waitTime_out = toTime + 12;
    /**
     * delayTime starts at 1, so the refresh fires 15 ticks after the last reset, that is about
     * every 15 s.
     */
    private int delayTime_send = toTime + 11;
    private int delayTime_to_send = 9;

    @SuppressLint("HandlerLeak")
    private Handler timeHandler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgId = msg.what;
            switch (msgId) {
                case 1:
                    //门未回应前重复发送开门指令
                    if (isDoor && socket != null) {
                        socket.startUDPSocket();
                        socket.sendMessage("5A5A01F5");
                    }
                    break;
            }
        }
    };
    // 循环倒计时器
    @SuppressLint("HandlerLeak")
    private Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgId = msg.what;
            switch (msgId) {
                case 1:
                    try {
                        // All the counters move once per 1 s tick; the thresholds below are in
                        // these ticks.
                        delayTime++;
                        waitTime++;
                        time_getconfig++;
                        time_3C++;

                        // Every fifth tick refreshes the network line and polls the server, whose
                        // answer arrives as message 54 or 55.
                        if (time_getconfig >= 5) {
                            time_getconfig = 0;
                            connect(3);
                            getConfig();
                        }

                        //超时未过闸，清除参数
                        if (waitTime == waitTime_remove_data) {
                            // Removes every queued line of the entry last opened for; i-- keeps
                            // the index on the element that slid into the removed slot.
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i).split(",")[8].equals(cardId)) {
                                    data.remove(i);
                                    i--;
                                }
                            }
                        }

                        //超时后刷新页面数据
                        if (delayTime == delayTime_send) {
                            // Resets delayTime and re-runs case 2 with a non-null obj, which
                            // redraws the head line and resends the open command if the queue is
                            // not empty.
                            delayTime = 1;
                            Message message = new Message();
                            message.what = 2;
                            message.obj = "change";
                            timeHandler.sendMessage(message);
                        }

                        //显示当前时间
                        String time = Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss");
                        // The clock is drawn on every tick.
                        tv_time.setText(time);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2://businessData
                    try {
                        // A non-null obj, as from the 15 s refresh or the receiver, skips the
                        // expansion and serves the head as it is.
                        if (msg.obj != null) {

                        } else {
                            // With more than one line queued the head is already being served, so
                            // newly appended lines wait for the next refresh.
                            if (data.size() > 1) {
                                return;
                            } else if (data.size() == 1) {
                                String value = data.get(0);
                                // A lone line is replaced by cur_times copies with a countdown
                                // suffix, e.g. cur_times 2 gives line+",2" and line+",1";
                                // cur_times 0 leaves the queue empty and nothing is opened.
                                data = new ArrayList<>();
                                for (int i = 0; i < cur_times; i++) {
                                    data.add(value + "," + (cur_times - i));
                                }
                            }
                        }

                        clearUI();

                        if (data.size() > 0) {//json数据重新赋值
                            // Both timers restart from the open, so the 15 s refresh and the 14 s
                            // timeout are counted from now.
                            delayTime = 1;
                            waitTime = 1;

                            String ret = data.get(0);
                            String[] return_msg = ret.split(",");

                            // Expanded lines have 15 fields, index 14 being the countdown shown in
                            // tv_3; lines of exactly 13 fields show fixed "IC/ID" and "1", and
                            // other lengths leave the info lines blank.
                            if (return_msg.length >= 15) {
                                tv_1.setText(return_msg[5]);
                                tv_2.setText(return_msg[1].equals("MEMBERICNO") ? "年卡" : return_msg[1].equals("TICKET") ? "二维码" : "其它");
                                tv_3.setText(return_msg[14]);
                                tv_4.setText(return_msg[10]);
                                tv_5.setText(return_msg[8]);
                            } else if (return_msg.length == 13) {
                                tv_1.setText(return_msg[5]);
                                tv_2.setText("IC/ID");
                                tv_3.setText("1");
                                tv_4.setText(return_msg[10]);
                                tv_5.setText(return_msg[8]);
                            }

                            //保存businessData log
                            writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--openData " + ret, true);

                            //发送讯号给门禁，信息正确开门
                            isDoor = true;
                            // isDoor, set just above, makes timeHandler2 repeat this send every
                            // 500 ms until a gate reply clears it.
                            socket.sendMessage("5A5A01F5");

                            //初始化
                            time_3C = 0;

                            //播放验证通过提示音
                            Sound.getInstance(context).play(context.getString(R.string.ok));
                            // cardId becomes the ticket code of this head line at the end of this
                            // block; the receiver and the timeout match on it.
                            cardId = "";
                            // Records "type,code" for this open; the receiver removes the first
                            // element after each counted passage.
                            data_in.add(return_msg[1] + "," + return_msg[8]);
                            // Stores "ADMIN,type", "OLDCARD,type" or "type,scanned code" app-wide;
                            // the receiver splits it, reporting with part 0 and clearing data_card
                            // entries equal to part 1.
                            if (return_msg[0].equals("ADMIN")) {
                                BaseApplication.getAppContext().setCardId("ADMIN," + return_msg[1]);
                            } else if (return_msg[0].equals("OLDCARD")) {
                                BaseApplication.getAppContext().setCardId("OLDCARD," + return_msg[1]);
                            } else {
                                BaseApplication.getAppContext().setCardId(return_msg[1] + "," + return_msg[4]);
                            }
                            cardId = return_msg[8];
                        }
                    } catch (Exception e) {
                        // A line too short for the indexes used ends here, with only the marker
                        // written to the log.
                        e.printStackTrace();
                        try {
                            writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--异常数据：", true);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                case GET_ID_INFO:
                    try {
                        // Shows the code passed by doQrReaderOpreation or the ID path.
                        tv_saoma_result.setText("ID有结果：..." + msg.obj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 53:
                    // Redraws today's entry count and blanks the info lines.
                    tv_6.setText(BaseApplication.getAppContext().getToday_in_count() + "");
                    clearUI();
                    break;
                case 54:
                    connect(0);
                    break;
                case 55:
                    connect(1);
                    break;
            }
        }
    };

    /**
     * Blanks the five info lines; the count in tv_6 and the clock are left as they are.
     */
    private void clearUI() {
        tv_1.setText("");
        tv_2.setText("");
        tv_3.setText("");
        tv_4.setText("");
        tv_5.setText("");
    }

    /**
     * Looks up the info, count and clock views and fills the clock and today's count at once, so
     * the screen is not blank before the first tick.
     */
    public void initView() {
        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_3 = findViewById(R.id.tv_3);
        tv_4 = findViewById(R.id.tv_4);
        tv_5 = findViewById(R.id.tv_5);
        tv_6 = findViewById(R.id.tv_6);
        tv_time = findViewById(R.id.tv_curtime);

        ivFinger = findViewById(R.id.iv_finger);

        String time = Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss");
        tv_time.setText(time);
        tv_6.setText(BaseApplication.getAppContext().getToday_in_count() + "");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // socket is set only in the same branch that registers the receiver, so it tells whether
        // there is anything to unregister.
        if (socket != null) {   // 读到服务文件时才注册
            unregisterReceiver(myBroadcastReceiver);
        }
    }

    /**
     * Uploads ZhajiLog.txt as multipart field "file" to the stored url plus "/Receivefiles.aspx"
     * with a 10 s connection timeout. It runs on a new thread because Android does not allow
     * network access on the main thread, and the status code is only logged.
     */
    private void updateFileLog() {
        new Thread() {
            public void run() {
                super.run();
                MultipartEntity mpEntity = new MultipartEntity();
                // 将文件添加到待上传的表单中
                FileBody fileBody = new FileBody(new File(path + "/ZhajiLog.txt"));
                mpEntity.addPart("file", fileBody);
                HttpPost post = new HttpPost(SpFile.getString("url") + "/Receivefiles.aspx");
                post.setEntity(mpEntity);
                DefaultHttpClient dhc = new DefaultHttpClient();
                try {
                    dhc.getParams().setParameter("http.connection.timeout", 10000);
                    HttpResponse response = dhc.execute(post);
                    int res = response.getStatusLine().getStatusCode();
                    Log.e("上传返回响应码", res + ",");
                    switch (res) {
                        case 200:
                            String html = response.getEntity().getContent().toString();
                            break;
                        case 404:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Uses the config request as a reachability check: the body is only logged, success posts 54
     * and failure posts 55 to drive the status line.
     */
    private void getConfig() {
        WebServiceImpl webService = new WebServiceImpl();
        webService.getConfig(new CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("e", result);
                Message message = new Message();
                message.what = 54;
                timeHandler.sendMessage(message);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Message message = new Message();
                message.what = 55;
                timeHandler.sendMessage(message);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Compares today's day of month with the stored one; a difference beyond 4 either way
     * overwrites the log with a reset line and stores today. E.g. stored "03", today "08" gives 5
     * and resets; stored "28", today "02" gives -26 and resets; stored "01", today "04" gives 3
     * and keeps the log.
     */
    private void setLog() {  //定期重置log日志
        try {
            //检查时间
            date_time = Datetimeutil.setTimeType(System.currentTimeMillis() + "", "dd");
            String date = SpFile.getString("date");
            // An empty stored value counts as no date yet: today is stored and the log is kept.
            if (date.equals("")) {
                SpFile.putString("date", date_time);
            } else {
                int two_time = Integer.valueOf(date_time) - Integer.valueOf(date);
                if (two_time > 4 || two_time < -4) {
                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--reset log", false);
                    SpFile.putString("date", date_time);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the fingerprint device link if needed, opens it, then starts a thread that captures
     * images, hands the first one to runDrawImage for display and upload, and skips further
     * captures until the upload's callbacks reset count.
     */
    private void getFingerBmp() {
        m_nMaxFpCount = 2000;
        if (m_usbComm == null)
            m_usbComm = new DevComm(this, m_IConnectionHandler);

        // Both buffers hold 102400 bytes; a 1078-byte header plus width rounded up to 4 times
        // height must fit.
        m_binImage = new byte[102400];
        m_bmpImage = new byte[102400];

        OnOpenDevice();

        // 采集图像，并转换为8位灰度
        m_bCancel = false;
        m_strPost = "";

        new Thread(new Runnable() {
            int w_nRet;
            int w_nID[] = new int[1];
            int[] w_nLearned = new int[1];
            int w_nWidth[] = new int[1];
            int w_nHeight[] = new int[1];

            @Override
            public void run() {
                while (true) {
                    // The prompt text grows by one line per capture until the upload step replaces
                    // it.
                    if (m_strPost.isEmpty())
                        m_strPost = "Input your finger.";
                    else
                        m_strPost = m_strPost + "\r\nInput your finger.";

                    // A communication error or cancellation from Capturing ends the thread.
                    if (Capturing() < 0)
                        return;

                    // count is shared with runDrawImage's callbacks, which set it back to 0; while
                    // it is above 1 the loop keeps capturing without showing or uploading.
                    count++;
                    if (count > 1) {
                        continue;
                    } else {
                        // 显示指纹图像
                        m_strPost = "Release your finger.";
                        // Width and height come back through one-element arrays; a non-zero result
                        // ends the loop.
                        w_nRet = m_usbComm.Run_UpImage(0, m_binImage, w_nWidth, w_nHeight);
                        if (w_nRet != 0) {
                            break;
                        } else {
                            m_nImgWidth = w_nWidth[0];
                            m_nImgHeight = w_nHeight[0];
                            // Drawing is posted to the view so the bitmap is built and shown on
                            // the main thread.
                            ivFinger.post(runDrawImage);
                            m_nPassedTime = SystemClock.elapsedRealtime();
                            w_nRet = m_usbComm.Run_Generate(0);
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Builds the bitmap from the last captured image, shows it and posts it Base64-encoded for
     * comparison. Every callback but cancel sets count back to 0, which lets the capture thread
     * handle its next image.
     */
    Runnable runDrawImage = new Runnable() {
        @Override
        public void run() {
            // 显示图像
            int nSize = 0;
            MakeBMPBuf(m_binImage, m_bmpImage, m_nImgWidth, m_nImgHeight);

            // Row length is rounded up to a multiple of 4 and 1078 header bytes are added: width
            // 242, height 266 give 244 × 266 + 1078 = 65982 bytes.
            if (m_nImgWidth % 4 != 0)
                nSize = m_nImgWidth + (4 - (m_nImgWidth % 4));
            else
                nSize = m_nImgWidth;
            nSize = (m_nImgHeight * nSize) + 1078;

            Bitmap bitmap = BitmapFactory.decodeByteArray(m_bmpImage, 0, nSize);
            ivFinger.setImageBitmap(bitmap);

            // The whole m_bmpImage array is encoded, so the text length follows the 102400-byte
            // buffer rather than nSize.
            String image = Base64.encodeToString(m_bmpImage, Base64.DEFAULT);

            WebServiceImpl webService = new WebServiceImpl();
            webService.compareFinger(image, new CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    Log.e("e", result);
                    count = 0;
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.e("e", ex.toString());
                    count = 0;
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    Log.e("e", "finish");
                    count = 0;
                }
            });
        }
    };


    /**
     * Capture gate shared by the capture thread and the upload callbacks; only the first capture
     * after a reset is shown and uploaded.
     */
    int count = 0;
    // 将图像数据转换为位图
    private void MakeBMPBuf(byte[] Input, byte[] Output, int iImageX, int iImageY) {
        byte[] w_bFileHeader = {'B', 'M',
                0, 0, 0, 0,
                0, 0, 0, 0,
                54, 4, 0, 0,
                40, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                1, 0,
                8, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};
        byte[] w_bTemp = new byte[4];
        byte[] w_binBMP = new byte[1078];
        for (int w_iCnt = 0; w_iCnt < 4; w_iCnt++)            w_bTemp[w_iCnt] = 0;
        System.arraycopy(w_bFileHeader, 0, w_binBMP, 0, w_bFileHeader.length);


        int iImageStep = 0;
        if (iImageX % 4 != 0)
            iImageStep = iImageX + (4 - (iImageX % 4));
        else
            iImageStep = iImageX;

        int imsize = iImageX;
        // Width is stored low byte first across bytes 18 to 21: 300 gives 44, 1, 0, 0.
        w_binBMP[18] = (byte) (imsize & 0xff);
        imsize >>= 8;
        w_binBMP[19] = (byte) (imsize & 0xff);
        imsize >>= 8;
        w_binBMP[20] = (byte) (imsize & 0xff);
        imsize >>= 8;
        w_binBMP[21] = (byte) (imsize & 0xff);

        imsize = iImageY;
        // Height is stored the same way across bytes 22 to 25.
        w_binBMP[22] = (byte) (imsize & 0xff);
        imsize >>= 8;
        w_binBMP[23] = (byte) (imsize & 0xff);
        imsize >>= 8;
        w_binBMP[24] = (byte) (imsize & 0xff);
        imsize >>= 8;
        w_binBMP[25] = (byte) (imsize & 0xff);

        // 灰度调色板，紧跟在54字节文件头之后
        for (int i = 54, j = 0; i < 1078; i = i + 4, j++) {
            // Entry j holds level j in its three colour bytes and 0 in the fourth, giving 256
            // entries of 4 bytes.
            w_binBMP[i + 2] = (byte) j;
            w_binBMP[i + 1] = (byte) j;
            w_binBMP[i] = (byte) j;
            w_binBMP[i + 3] = 0;
        }

        System.arraycopy(w_binBMP, 0, Output, 0, 1078);

        // Without padding the rows are copied back to back.
        if (iImageStep == iImageX) {
            for (int h = 0; h < iImageY; h++)
                System.arraycopy(Input, h * iImageX, Output, 1078 + h * iImageX, iImageX);
        } else {
            // k pad bytes follow each row: width 242 gives a row length of 244 and k 2, so row h
            // starts at 1078 + 244 h.
            int k = iImageStep - iImageX;
            for (int h = 0; h < iImageY; h++) {
                System.arraycopy(Input, h * iImageX, Output, 1078 + h * (iImageX + k), iImageX);
                System.arraycopy(w_bTemp, 0, Output, 1078 + h * (iImageX + k) + iImageX, k);
            }
        }
    }

    //采集指纹图像
    private int Capturing() {
        // Polls until Run_GetImage returns 0 (image ready, returns 0) or 2 (communication error,
        // returns -1); any other value polls again, and m_bCancel stops the wait with -1.
        int w_nRet = 0;
        while (true) {
            w_nRet = m_usbComm.Run_GetImage();
            if (w_nRet == 2) {
                m_strPost = "Communication error!";
                return -1;
            } else if (w_nRet == 0) {
                return 0;
            }

            if (m_bCancel)
                return -1;
        }
    }

    //连接指纹模块
    public void OnOpenDevice() {
        // One-element array used as an output slot for the device info text.
        String[] w_strInfo = new String[1];

        if (m_usbComm == null) {
            return;
        }


        // An unopened link is only opened here; an opened one is tested and its device info read,
        // with every outcome only logged.
        if (!m_usbComm.IsInit()) {
            // Open USB
            if (!m_usbComm.OpenComm()) {
                Log.e("e", "Failed init usb!");
                return;
            }
        } else {
            // Test Connection
            if (m_usbComm.Run_TestConnection() == 0) {
                // 获取设备信息
                if (m_usbComm.Run_GetDeviceInfo(w_strInfo) == 0) {
                    Log.e("e", "Open Success!\r\n" +
                            "Device Info : " + w_strInfo[0]);

                } else {
                    Log.e("e", "Can not connect to device!");

                }
            } else {
                Log.e("e", "Can not connect to device!");

            }
        }
    }

    //Finger
    private final IUsbConnState m_IConnectionHandler = new IUsbConnState() {
        // Callbacks from DevComm; on connection they run the same test and info read as
        // OnOpenDevice, and every outcome is only logged.
        @Override
        public void onUsbConnected() {
            String[] w_strInfo = new String[1];
            if (m_usbComm.Run_TestConnection() == 0) {
                // 获取设备信息
                if (m_usbComm.Run_GetDeviceInfo(w_strInfo) == 0) {
                    Log.e("e", "Open Success!\r\n" +
                            "Device Info : " + w_strInfo[0]);

                }
            } else {
                Log.e("e", "Can not connect to device!");

            }
        }

        @Override
        public void onUsbPermissionDenied() {
            Log.e("e", "Permission denied!");

        }

        @Override
        public void onDeviceNotFound() {
            Log.e("e", "Can not find usb device!");

        }
    };

    // 接收闸机UDP回传消息
    private class MyBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles "tcpClientReceiver" broadcasts whose extra of the same name holds a gate reply.
         * Text shorter than the checked prefixes throws and is caught at the end.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            switch (mAction) {
                case "tcpClientReceiver":
                    String msg = intent.getStringExtra("tcpClientReceiver");
                    try {
                        //收到UDP消息
                        if (msg.substring(0, 8).equals("5A5A02F5")) {
                            // This reply only clears isDoor, which stops timeHandler2 from
                            // resending.
                            isDoor = false;
                        } else if (msg.substring(0, 8).equals("5A5A023C") && data.size() > 0) {
                            if (time_3C >= 2) {
                                isDoor = false;
                                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--UDPBackMessage " + msg, true);

                                //更新这次扫描到的数据信息
                                String[] val = null;
                                try {
                                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--ticketInfo" + BaseApplication.getAppContext().getCardId(), true);
                                    // The stored card id is split into type and code; if reading
                                    // or splitting fails, val stays null and the head queue line
                                    // supplies its field 1 and field 8 instead.
                                    val = BaseApplication.getAppContext().getCardId().split(",");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (val == null) {//第一次启动或已过闸
                                    String one = data.get(0).split(",")[1] + "," + data.get(0).split(",")[8];
                                    val = one.split(",");
                                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--updateData " + one, true);
                                }
                                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--data " + msg + "-" + val[0] + "-" + val[1], true);
                                // Reports the entry with the stored type and the ticket code of
                                // the entry last opened for.
                                update(val[0], cardId);

                                // Removes only the first line with that ticket code: with count 3
                                // the copies ",3", ",2", ",1" lose ",3" and ",2" becomes the head
                                // served by the refresh below.
                                for (int i = 0; i < data.size(); i++) {
                                    if (data.get(i).split(",")[8].equals(cardId)) {
                                        data.remove(i);
                                        i = data.size();
                                    }
                                }
                                // Removes every data_card entry equal to the stored code so the
                                // code can be scanned again; i-- keeps the index on the shifted
                                // element.
                                for (int i = 0; i < data_card.size(); i++) {
                                    if (data_card.get(i).equals(val[1])) {
                                        data_card.remove(i);
                                        i--;
                                    }
                                }

                                // Counts the entry and redraws the count through message 53.
                                BaseApplication.getAppContext().setToday_in_count(BaseApplication.getAppContext().getToday_in_count() + 1);
                                Message message = new Message();
                                message.what = 53;
                                timeHandler.sendMessage(message);

                                // Puts waitTime past the 15-tick timeout so the timeout does not
                                // remove lines of the next entry by mistake.
                                waitTime = waitTime_out;    //开关门重置参数
                                cardId = "";
                                // Cleared so the next passage reads fresh data, falling back to
                                // the head queue line if nothing new was stored.
                                BaseApplication.getAppContext().setCardId(null);
                                if (data_in.size() > 0) {
                                    data_in.remove(0);
                                }
                                // Restarts the refresh timer and serves the next head line at once
                                // instead of waiting for the 15 s refresh.
                                delayTime = 1;
                                try {
                                    Message message1 = new Message();
                                    message1.what = 2;
                                    message1.obj = "change";
                                    timeHandler.sendMessage(message1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (msg.substring(0, 6).equals("5A5A02")) {
                            // Other "5A5A02" replies count as a passage when the character at
                            // index 55 is "1"; the text must be at least 56 characters long,
                            // otherwise substring throws and the catch ends the handling. Unlike
                            // the branch above, this one needs no queued line or time_3C delay and
                            // leaves isDoor as it is.
                            if (msg.substring(55, 56).equals("1") && !msg.substring(6, 8).equals("F5") && !msg.substring(6, 8).equals("3C")) {
                                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--UDPBackMessage " + msg, true);

                                //更新这次扫描到的数据信息
                                String[] val = null;
                                try {
                                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--ticketInfo" + BaseApplication.getAppContext().getCardId(), true);
                                    val = BaseApplication.getAppContext().getCardId().split(",");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (val == null) {//第一次启动或已过闸
                                    // With an empty queue and no readable stored card id,
                                    // data.get(0) throws here and nothing is reported.
                                    String one = data.get(0).split(",")[1] + "," + data.get(0).split(",")[8];
                                    val = one.split(",");
                                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--updateData " + one, true);
                                }
                                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType(System.currentTimeMillis() + "", "yyyy-MM-dd HH:mm:ss") + "--data " + msg + "-" + val[0] + "-" + val[1], true);
                                // From here the steps match the "5A5A023C" branch: report, drop
                                // the line and its data_card entries, count, reset and serve the
                                // next head line.
                                update(val[0], cardId);

                                for (int i = 0; i < data.size(); i++) {
                                    if (data.get(i).split(",")[8].equals(cardId)) {
                                        data.remove(i);
                                        i = data.size();
                                    }
                                }
                                for (int i = 0; i < data_card.size(); i++) {
                                    if (data_card.get(i).equals(val[1])) {
                                        data_card.remove(i);
                                        i--;
                                    }
                                }

                                BaseApplication.getAppContext().setToday_in_count(BaseApplication.getAppContext().getToday_in_count() + 1);
                                Message message = new Message();
                                message.what = 53;
                                timeHandler.sendMessage(message);

                                waitTime = waitTime_out;    //开关门重置参数
                                cardId = "";
                                BaseApplication.getAppContext().setCardId(null);
                                if (data_in.size() > 0) {
                                    data_in.remove(0);
                                }
                                delayTime = 1;
                                try {
                                    Message message1 = new Message();
                                    message1.what = 2;
                                    message1.obj = "change";
                                    timeHandler.sendMessage(message1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
