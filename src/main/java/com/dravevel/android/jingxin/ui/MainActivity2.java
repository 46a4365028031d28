/*
 * Runs a ticket-gate screen: it reads the server address and lane IP from ZhajiService.txt,
 * connects a TcpClient on a pool thread, and turns QR scans into CHECK requests. Server replies
 * arrive as "tcpClientReceiver" broadcasts; MyBroadcastReceiver routes them to myHandler, which
 * queues granted passes in data, and timeHandler shows the head of that queue, sends "00f5" to the
 * door controller and plays a sound. When the door controller reports the gate-closed code, the
 * stored card id is sent back as an UPDATE, the entry is dropped and the daily count goes up.
 * State shared across these paths includes data, data_card, data_in, cardId, delayTime and
 * waitTime. CHECK requests need config134, which only a reply to a Start request fills; until then
 * each scan sends Start again instead of checking.
 */
package com.dravevel.android.jingxin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.NetDoorController.NetDoorController2;
import bsn.com.walkpass.QrCodeReader.QrCodeReader;
import bsn.com.walkpass.R;
import bsn.com.walkpass.SettupNetwork.SettupNetwork;
import bsn.com.walkpass.Sound.Sound;
import bsn.com.walkpass.SysSettings.SysSettings;
import bsn.com.walkpass.util.Datetimeutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EncodingUtils;

public class MainActivity2 extends Activity {
    /**
     * One client for the whole process, built in setData and run on exec; the heartbeat runs the
     * same object on exec again to reconnect it.
     */
    private static TcpClient tcpClient = null;
    /**
     * Cached pool that runs the client, each outgoing send, and the two endless polling loops, so
     * blocking sends never run on the main thread.
     */
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Created during activity construction on the main thread, so its messages are handled on the
     * main looper.
     */
    private final MyHandler myHandler = new MyHandler(this);
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
    private Timer mTimer;
    private Integer servicePort;
    private NetDoorController2 netDoorController;
    /**
     * Seconds since the current entry was shown; the 1 s tick raises it, and at 11 it is reset to
     * 1 and the queue head is shown again.
     */
    private int delayTime = 1;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_time;
    private TextView tv_saoma_result;

    /**
     * Granted-pass reply strings waiting to be shown; field 8 (comma-split) is the card number and
     * the first entry is the one on screen.
     */
    private ArrayList<String> data = new ArrayList<>();
    /**
     * One "type,number" record per shown pass; its head is removed each time the gate closes.
     */
    private ArrayList<String> data_in = new ArrayList<>();
    /**
     * Codes scanned recently, used to ignore repeats; a code leaves after 10 s, on a server error
     * reply, or when its pass completes.
     */
    private ArrayList<String> data_card = new ArrayList<>();

    private String path = Environment.getExternalStorageDirectory().getPath();
    /**
     * Config file in external storage whose content must be "host:port:laneIP".
     */
    private String fileName = "/ZhajiService.txt";
    private String serviceIP = "";

    private boolean isGetIn = true;
    /**
     * When false, the door controller's raw value is comma-split and only field 3 is compared
     * against the known codes.
     */
    private boolean isHasScreen = true;

    /**
     * Pass count read from field 6 of a grant that arrives into an empty queue; timeHandler later
     * expands that single entry into this many entries.
     */
    private int cur_times = 0;

    /**
     * Seconds since the last display; it starts at 12, so the purge at exactly 10 fires only after
     * a display has reset it to 1.
     */
    private int waitTime = 12;

    /**
     * Third field of the config file, sent in Start, CHECK and Test messages.
     */
    private String configIP = "";
    /**
     * Lane parameters taken from the Start reply as field 3 + "," + field 2; while empty, scans
     * only resend Start.
     */
    private String config134 = "";
    private boolean isCheckIn = false;

    private boolean isDoorIn = false;
    // 申请权限
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * requestPermission asks only for a device that matches both this vendor id and PID.
     */
    private static final int VID = 0x0400;
    private static final int PID = 0xc35a;
    private static UsbManager mUsbManager;
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    private PendingIntent mPermissionIntent;
    /**
     * On a USB attach broadcast it requests permission for every attached device; on detach it
     * only shows a toast.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {//接收到
                // 打开usb设备
                Toast.makeText(context, "USB已经连接", Toast.LENGTH_LONG).show();
                tryGetUsbPermission();
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                //USB设备拔出
                Toast.makeText(context, "USB被拔出", Toast.LENGTH_LONG).show();
            }
        }
    };
    private SettupNetwork settupNetwork;
    private SysSettings sysSettings;
    private Constants.DeviceInfo deviceInfo;
    private Constants.NormalSetInfo normalSetInfo;
    private QrCodeReader qrCodeReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        context = this;
        initView();
        tv_saoma_result = findViewById(R.id.tv_saoma_result123);
        requestPermission();
        setData();
        setTimerTask();
        Sound.getInstance(context);
    }

    /**
     * Permission is requested only for the device matching VID and PID; the answer comes back as
     * an ACTION_USB_PERMISSION broadcast.
     */
    private void requestPermission() {
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VID && device.getProductId() == PID) {
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                usbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    /**
     * Wires everything together in order: reply receiver, settings, config file, TCP client, QR
     * reader, door controller, the optional Start request, then the 2 s heartbeat.
     */
    public void setData() {
        IntentFilter intentFilter = new IntentFilter("tcpClientReceiver");
        // From API 33 on, a runtime receiver is registered with an explicit export flag;
        // NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, intentFilter);
        }

        sysSettings = new SysSettings(MainActivity2.this);
        normalSetInfo = sysSettings.getNormalSetInfo();
        deviceInfo = sysSettings.getLocalParam();
        /**
         * 初始化tcp客户端
         */
        fileOpretion();
        tcpClient = new TcpClient(serviceIP, servicePort);
        // The client is built from serviceIP and servicePort as fileOpretion read them from ZhajiService.txt.
        exec.execute(tcpClient);
        /**
         * 初始化扫码器
         */
        qrCodeReader = new QrCodeReader(this);
        setQrReaderListen();
        /**
         * 初始化继电器
         */
        initNetDoorController();

        // No lane parameters yet, so Start is sent at startup; MyHandler case 4 stores the reply
        // into config134.
        if(config134.equals("")){
            start();
        }

        // Heartbeat: every 2 s, what=3 asks myHandler to send a Test message or restart the
        // client. The loop ends when the screen is destroyed, or when sleep or sendMessage throws.
        exec.execute(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    try {
                        Thread.sleep(2000);
                        Message message = Message.obtain();
                        message.what = 3;
                        message.obj = "Test";
                        myHandler.sendMessage(message);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * 放行事件
     *
     * @param cardType
     * @param number
     */
    private void update(final String cardType, final String number) {
        final String checkInfo1 = "UPDATE," + cardType + "," + config134 + "," + number + ",IN,,1,END";
        exec.execute(new Runnable() {
            @Override
            public void run() {
                if (!tcpClient.send(checkInfo1)) {
                    try {
                        writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--update失败：" + checkInfo1, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 出场放行
     */
    private void out() {
        // Exit message with a fixed number; the send result is ignored.
        final String checkInfo1 = "UPDATE,OUT," + config134 + ",100000000,out,,1,Endd";
        exec.execute(new Runnable() {
            @Override
            public void run() {
                tcpClient.send(checkInfo1);
            }
        });
    }

    /**
     * 无票入园检票
     */
    private void inNoTicket() {
        // Check request with a fixed number and type IC; like out, it ignores whether the send
        // succeeded.
        final String checkInfo1 = "CHECK,IC," + config134 + ",2000000000,IN," + configIP + ",0,END";
        exec.execute(new Runnable() {
            @Override
            public void run() {
                tcpClient.send(checkInfo1);
            }
        });
    }


    /**
     * 请求车道参数
     */
    private void start(){
        // Asks the server for lane parameters, identified by configIP; the reply is picked up by
        // the "Start" branch of MyBroadcastReceiver.
        final String start = "Start,13,"+configIP+",end";
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    tcpClient.send(start);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化闸门控制器
     */
    private void initNetDoorController() {
        // The listener receives raw codes from the door controller: two values mean a pass through
        // the gate has finished, and "0,11,17," means an exit.
        netDoorController = new NetDoorController2(this);
        netDoorController.setOnListen(new NetDoorController2.NetDoorController2Listener() {
            @Override
            public void RecDoorCode(String value, String type) {
                try{
                    Log.i("info", value + ":" + type);
                    writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--总数据：" + value, true);
                    if(!isHasScreen){
                        // Reduces the value to its field 3, so the comparisons below see only that
                        // part.
                        value = value.split(",")[3];
                    }
                    // Gate-finished path: it gets the card to confirm, sends UPDATE, drops the
                    // card from the queues, raises the daily count and shows the next entry.
                    if (value.equals("0,11,21,") || value.equals("-2,5,0,0,-1,0,-104,53,")) {
                        if(value.equals("-2,5,0,0,-1,0,-104,53,")){
                            if(netDoorController != null){
                                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--：" + value, true);
                                // The second finish code is answered with this fixed frame before
                                // the pass is processed.
                                netDoorController.sendCode("FE0500000000D9C5");
                            }
                        }
                        isCheckIn = false;
                        /**
                         * 闭闸给情况
                         * 1、直接闭闸
                         * 2、有天线扫描板输入，还没有给开闸预置 也是闭闸信号
                         * 3、闭闸的 时候 处理rq 数据还没有出来，当rq数据和门磁 同时满足 正常
                         */
                        String val[] = null;
                        try {
                            writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--395：" + BaseApplication.getAppContext().getCardId(), true);
                            // The card id was stored by timeHandler case 2 as "type,number", or
                            // "ADMIN,x" or "OLDCARD,x"; split gives val[0] and val[1].
                            val = BaseApplication.getAppContext().getCardId().split(",");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // No stored card id, so type and number come from fields 1 and 8 of the
                        // first queued grant.
                        if(val == null){
                            //闸机未收到后台发来的指令进行预置，但是 天线板扫描到数据 ，type,number
                            String val2 = data.get(0).split(",")[1] + "," + data.get(0).split(",")[8];
                            val = val2.split(",");
                            writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--update数据：" + val2, true);
                        }
                        writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--数据：" + value + "-" + val[0] + "-" + val[1], true);
                        update(val[0], val[1]);
                        // Removes the first queued entry for the displayed card; setting i to the
                        // size ends the loop after one removal.
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).split(",")[8].equals(cardId)) {
                                data.remove(i);
                                i = data.size();
                            }
                        }
                        // Removes every copy of the number from the scan list; i-- rechecks the
                        // index the next element shifted into.
                        for (int i = 0; i < data_card.size(); i++) {
                            if (data_card.get(i).equals(val[1])) {
                                data_card.remove(i);
                                i--;
                            }
                        }
                        // The count lives in the application object; message 53 redraws tv_6 with
                        // it.
                        BaseApplication.getAppContext().setToday_in_count(BaseApplication.getAppContext().getToday_in_count() + 1);
                        Message message2 = new Message();
                        message2.what = 53;
                        timeHandler.sendMessage(message2);
                        // 12 keeps waitTime past 10, so the per-second purge stays off until the
                        // next display resets it to 1.
                        waitTime = 12;
                        delayTime = 9;
                        cardId = "";
                        BaseApplication.getAppContext().setCardId(null);
                        if(data_in.size() > 0){
                            data_in.remove(0);
                        }
                        // Restarts the 10-tick redisplay countdown.
                        delayTime = 1;
                        try {
                            // Runs on the listener's thread; after 500 ms it asks for the next
                            // entry. The non-null "change" obj skips the single-entry expansion in
                            // case 2.
                            Thread.sleep(500);
                            Message message = new Message();
                            message.what = 2;
                            message.obj = "change";
                            timeHandler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (value.equals("0,11,17,")) {
                        writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--OUT数据：" + value, true);
                        if(!config134.equals("")){
                            out();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置扫码器监听
     */
    private void setQrReaderListen() {
        // The port argument from the reader is ignored; every code goes through
        // doQrReaderOpreation.
        qrCodeReader.setOnListen(new QrCodeReader.QrCodeReaderListener() {
            @Override
            public void RecvOneQrCode(String Qrcode, String port) {
                doQrReaderOpreation(Qrcode);
            }
        });
    }

    /**
     * 二维码操作
     * 1、IC TYPE改变
     *
     * @param Qrcode 二维码数据
     */
    private void doQrReaderOpreation(String Qrcode) {
        try {
            // Fixed admin code that zeroes today's count and redraws it.
            if(Qrcode.equals("adminadminadminadmin")){
                BaseApplication.getAppContext().setToday_in_count(0);
                Message message = new Message();
                message.what = 53;
                timeHandler.sendMessage(message);
            }
            else if(config134.equals("")){
                start();
            }
            else if (Qrcode != null && !"".equals(Qrcode)) {
                Qrcode = Qrcode.trim();
                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--扫码数据：" + Qrcode + "长度：" + Qrcode.length(), true);
                String type = "";
                // "110", or a length of 24 or 15, counts as TICKET and anything else as IC; for
                // example a 15-character code is TICKET and a 10-character one is IC.
                if (Qrcode.equals("110")) {
                    type = "TICKET";
                } else {
                    if ((Qrcode.length() == 24 || Qrcode.length() == 15)) {
                        type = "TICKET";
                    } else {
                        type = "IC";
                    }
                }
                /**
                 * 防止重复
                 */
                final String result = Qrcode;
                // A code still in data_card (scanned within about 10 s and not yet cleared) is
                // ignored.
                for (int i = 0; i < data_card.size(); i++) {
                    if (data_card.get(i).equals(Qrcode)) {
                        return;
                    }
                }
                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--check：" + Qrcode, true);
                // The beep is skipped for "110".
                if(!Qrcode.equals("110")) {
                    Sound.getInstance(context).play(context.getString(R.string.didi));
                }
                data_card.add(Qrcode);
                final String checkInfo1 = "CHECK," + type + "," + config134 + "," + Qrcode + ",IN," + configIP + ",0,END";
                writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--" + checkInfo1, true);
                // timeHandler case 51 shows the code and sends "00f5" to the door controller right
                // away, before the server has answered.
                Message message = new Message();
                message.obj = Qrcode;
                message.arg1 = 1;
                message.what = 51;
                timeHandler.sendMessage(message);
                isCheckIn = true;
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tcpClient.send(checkInfo1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // After 10 s the code is removed once from data_card so the same code can be
                // scanned again.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(10000);
                            for (int i = 0; i < data_card.size(); i++) {
                                if (data_card.get(i).equals(result)) {
                                    data_card.remove(i);
                                    i = data_card.size();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            // On any exception the screen shows "error_code" plus the code, and a CHECK is sent
            // with the fixed ticket number 110.
            final String checkInfo1 = "CHECK,TICKET," + config134 + ",110,IN," + configIP + ",0,END";
            Message message = new Message();
            message.obj = "error_code" + Qrcode;
            message.arg1 = 1;
            message.what = 51;
            timeHandler.sendMessage(message);
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tcpClient.send(checkInfo1);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * ic翻转
     *
     * @param icCode 上位机ID
     * @return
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
     * 创建文件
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
     * mkdir creates only the final path element; failures are logged, not thrown.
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
     * @param path
     * @param writestr
     * @throws IOException
     */
    public void writeFile(String path, String writestr, boolean append) throws IOException {
        try {
            File file = new File(path);
            if (append) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(file.length());
                    raf.write(writestr.getBytes());
                    raf.write("\r\n".getBytes());
                }
            } else {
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
     * Reads available() bytes in a single read and decodes them as UTF-8; any failure returns "".
     */
    public String readFile(String path) throws IOException {
        String res = "";
        try {
            File file = new File(path);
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

    /**
     * Splits the config file on ':' and needs exactly three parts; for example "host:9000:lane"
     * gives serviceIP "host", servicePort 9000 and configIP "lane". Other part counts show a toast
     * and return false; a non-numeric port returns false after serviceIP is already set.
     */
    private Boolean fileOpretion() {
        try {
            makeFilePath(path, "/ZhajiLog.txt");
            String str_net = readFile(path + fileName);
            String[] str = str_net.split(":");
            if (str.length == 3) {
                serviceIP = str[0];
                servicePort = Integer.valueOf(str[1]);
                configIP = str[2];
                return true;
            } else {
                Toast.makeText(context, "闸机服务文件格式不错误,请修改或创建ZhajiService.txt内容", Toast.LENGTH_LONG).show();
            }

        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通过定时器定时的更新界面
     */
    private void setTimerTask() {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                while(!isDestroyed()) {
                    try {
                        Thread.sleep(1000);
                        Message message = new Message();
                        message.what = 1;
                        timeHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
    }

    /**
     * 清空显示内容
     */
    private void clearUI() {
        tv_1.setText("");
        tv_2.setText("");
        tv_3.setText("");
        tv_4.setText("");
        tv_5.setText("");
    }

    /**
     * 初始化控件
     */
    public void initView() {
        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_3 = findViewById(R.id.tv_3);
        tv_4 = findViewById(R.id.tv_4);
        tv_5 = findViewById(R.id.tv_5);
        tv_6 = findViewById(R.id.tv_6);
        tv_time = findViewById(R.id.tv_curtime);
        String time = Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        tv_time.setText(time);
        tv_6.setText(BaseApplication.getAppContext().getToday_in_count() + "");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myBroadcastReceiver);
        tcpClient.close();
    }

    /**
     * Classifies server replies by substring: grants go to case 2, Start replies to case 4, and
     * error replies to cases 5–9.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            switch (mAction) {
                case "tcpClientReceiver":
                    String msg = intent.getStringExtra("tcpClientReceiver");
                    try {
                        writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--返回数据：" + msg, true);
                        // Grant replies; MyHandler case 2 queues them for display.
                        if (msg.contains("OPEN") || msg.contains("ADMIN") || msg.contains("OLDCARD")) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        } else if (msg.contains("Start")) {
                            Message message = Message.obtain();
                            message.what = 4;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        } else if (!msg.contains("msg:") && msg.contains("Error")) {
                            try {
                                isCheckIn = false;
                                // Fewer than six fields throws; the catch then skips both the
                                // message and the data_card removal.
                                String cid = msg.split(",")[5];
                                if (!msg.contains("使用中")) {
                                    if (msg.contains("园区错")) {
                                        Message message = Message.obtain();
                                        message.what = 5;
                                        message.obj = msg;
                                        myHandler.sendMessage(message);
                                    } else if (msg.contains("当日次数已满")) {
                                        Message message = Message.obtain();
                                        message.what = 6;
                                        message.obj = msg;
                                        myHandler.sendMessage(message);
                                    } else if (msg.contains("日期错")) {
                                        Message message = Message.obtain();
                                        message.what = 8;
                                        message.obj = msg;
                                        myHandler.sendMessage(message);
                                    } else if (msg.contains("已闭园")){
                                        Message message = Message.obtain();
                                        message.what = 9;
                                        message.obj = msg;
                                        myHandler.sendMessage(message);
                                    } else {
                                        Message message = Message.obtain();
                                        message.what = 7;
                                        message.obj = msg;
                                        myHandler.sendMessage(message);
                                    }
                                }
                                // Removes the first matching entry, so the card can be scanned
                                // again without waiting 10 s.
                                data_card.remove(cid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private class MyHandler extends Handler {

        private WeakReference<MainActivity2> mActivity;

        MyHandler(MainActivity2 activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, "连接异常", Toast.LENGTH_SHORT).show();
                    break;
                case 51:
                    tv_1.setText(msg.obj.toString());
                    break;
                // Ignores a grant whose card number (field 8) is already queued. Into an empty
                // queue the grant goes in once and its field 6 is saved in cur_times; otherwise it
                // is added field-6 times with a countdown suffix, for example 3 gives ",3", ",2",
                // ",1". Then it asks timeHandler to redraw with a null obj.
                case 2:
                    Log.i("return_msg", msg.obj.toString());
                    try {
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).split(",")[8].equals(msg.obj.toString().split(",")[8])) {
                                return;
                            }
                        }
                        if (data.size() == 0) {
                            cur_times = Integer.valueOf(msg.obj.toString().split(",")[6]);
                            data.add(msg.obj.toString());
                        } else {
                            for (int i = 0; i < Integer.valueOf(msg.obj.toString().split(",")[6]); i++) {
                                data.add(msg.obj.toString() + "," + (Integer.valueOf(msg.obj.toString().split(",")[6]) - i));
                            }
                        }
                        Message msg2 = new Message();
                        msg2.what = 2;
                        timeHandler.sendMessage(msg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Heartbeat: when connected and configIP is known it sends Test, and a failed send
                // re-runs the client; when not connected it re-runs the client at once.
                case 3:
                    try {
                        if (TcpClient.isServiceConnect) {
                            if (!configIP.equals("")) {
                                boolean bool = tcpClient.send("Test," + configIP + ",,");
                                if (!bool) {
                                    exec.execute(tcpClient);
                                }
                            }
                        } else {
                            exec.execute(tcpClient);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // For example "Start,x,A,B" gives config134 "B,A": field 3, a comma, then field 2.
                case 4:
                    String value = msg.obj.toString().trim();
                    config134 = value.split(",")[3] + "," + value.split(",")[2];
                    break;
                // Cases 5 to 9 each clear the other fields, put one status word in tv_1 and play
                // the matching sound.
                case 5:
                    tv_1.setText("园区错");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(MainActivity2.context).play(context.getString(R.string.error_park));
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
                    Sound.getInstance(MainActivity2.context).play(context.getString(R.string.tkterr));
                    break;
                case 8:
                    tv_1.setText("日期错");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(MainActivity2.context).play(context.getString(R.string.error_date));
                    break;
                case 9:
                    tv_1.setText("已闭园");
                    tv_2.setText("");
                    tv_3.setText("");
                    tv_4.setText("");
                    tv_5.setText("");
                    Sound.getInstance(MainActivity2.context).play(context.getString(R.string.error_time));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * ui刷新部分
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        delayTime++;
                        waitTime++;
                        // Fires only when waitTime equals 10, nine ticks after a display set it to
                        // 1; every entry for the displayed card is then removed, with i-- to
                        // recheck the shifted index.
                        if (waitTime == 10) {
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i).split(",")[8].equals(cardId)) {
                                    data.remove(i);
                                    i--;
                                }
                            }
                        }
                        // Ten ticks after a display, the head of the queue is shown again.
                        if (delayTime == 11) {
                            delayTime = 1;
                            Message message = new Message();
                            message.what = 2;
                            message.obj = "change";
                            timeHandler.sendMessage(message);
                        }
                        String time = Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                        tv_time.setText(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // A null obj comes from a newly queued grant: with more than one entry it stops
                // after clearing, and with exactly one it swaps in cur_times suffixed copies, for
                // example 2 gives value+",2" and value+",1".
                case 2:
                    try {
                        clearUI();
                        if(msg.obj == null){
                            if(data.size() > 1){
                                break;
                            }
                            else if(data.size() == 1){
                                String value = data.get(0);
                                data = new ArrayList<>();
                                for(int i = 0;i < cur_times;i++){
                                    data.add(value + "," + (cur_times - i));
                                }
                            }
                        }

                        // Shows the head entry and resets both counters, so the redisplay and
                        // purge timing restart from this moment.
                        if (data.size() > 0) {
                            delayTime = 1;
                            waitTime = 1;
//        return_msg 闸机id,日期,时间,IC卡车辆类型,IC卡ID/OLDIC卡ID/ADMIN,票卡号,时段剩余，车牌,状态，放行方式,更新次数,记录ID,图片,车类,票卡类型
                            if (data.get(0).split(",").length >= 15) {
                                String return_msg[] = data.get(0).split(",");
                                tv_1.setText(return_msg[5]);
                                tv_2.setText(return_msg[1].equals("MEMBERICNO") ? "年卡" : return_msg[1].equals("TICKET") ? "二维码" : "其它");
                                tv_3.setText(return_msg[14]);//票卡类型
                                tv_4.setText(return_msg[10]);
                                tv_5.setText(return_msg[8]);
                            } else if (data.get(0).split(",").length == 13) {
                                String return_msg[] = data.get(0).split(",");
                                tv_1.setText(return_msg[5]);
                                tv_2.setText("IC/ID");
                                tv_3.setText("1");
                                tv_4.setText(return_msg[10]);
                                tv_5.setText(return_msg[8]);
                            }
                            if (netDoorController != null) {
                                netDoorController.sendCode("00f5");
                            }
                            Sound.getInstance(context).play(context.getString(R.string.ok));
                            cardId = "";

                            String return_msg[] = data.get(0).split(",");

                            // Recorded as "type,number" from fields 1 and 8; the door-close path
                            // removes the head of this list.
                            data_in.add(return_msg[1] + "," + return_msg[8]);

                            //闸机预处理type num校验
                            if (return_msg[0].equals("ADMIN")) {
                                BaseApplication.getAppContext().setCardId("ADMIN," + return_msg[1]);
                            } else if (return_msg[0].equals("OLDCARD")) {
                                BaseApplication.getAppContext().setCardId("OLDCARD," + return_msg[1]);
                            } else {
                                BaseApplication.getAppContext().setCardId(return_msg[1] + "," + return_msg[4]);
                            }
                            // Card number of the shown entry, used by the purge and by the removal
                            // after the gate closes.
                            cardId = return_msg[8];
                        } else {
                            clearUI();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Scan feedback, shown before any server reply; 52 does the same with an ID-card
                // label, and 53 redraws the daily count.
                case 51:
                    try {
                        tv_1.setText("二维码:开闸即通过");
                        tv_5.setText(msg.obj.toString());
                        tv_saoma_result.setText("有结果：..." + msg.obj.toString());
                        if (netDoorController != null) {
                            netDoorController.sendCode("00f5");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 52:
                    try {
                        tv_1.setText("身份证:开闸即通过");
                        tv_5.setText(msg.obj.toString());
                        tv_saoma_result.setText("有结果：..." + msg.obj.toString());
                        if (netDoorController != null) {
                            netDoorController.sendCode("00f5");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 53:
                    tv_6.setText(BaseApplication.getAppContext().getToday_in_count() + "");
                    clearUI();
                    break;
            }

        }
    };

    /**
     * For every attached device: a toast if permission is already held, otherwise a request
     * answered by an ACTION_USB_PERMISSION broadcast.
     */
    private void tryGetUsbPermission() {
        mUsbManager = (UsbManager) getSystemService(USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        //获取设备的设备列表
        for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            if (mUsbManager.hasPermission(usbDevice)) {
                Toast.makeText(context, "USB有权限", Toast.LENGTH_LONG).show();
            } else {
                mUsbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }
    }

    Thread thread = null;

    /**
     * Repeats the gate-finished sequence but always uses the stored card id, with no fallback to
     * the queue head, and sleeps 500 ms on the calling thread.
     */
    private void checkInPark(){

        String val[] = null;
        try {
            writeFile(path + "/ZhajiLog.txt", Datetimeutil.setTimeType("" + System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "--自动入园：" + BaseApplication.getAppContext().getCardId(), true);
            val = BaseApplication.getAppContext().getCardId().split(",");
        }catch (Exception e){
            e.printStackTrace();
        }
        update(val[0], val[1]);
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
        Message message2 = new Message();
        message2.what = 53;
        timeHandler.sendMessage(message2);
        waitTime = 12;
        delayTime = 9;
        cardId = "";
        if(data_in.size() > 0){
            data_in.remove(0);
        }
        delayTime = 1;
        try {
            Thread.sleep(500);
            Message message = new Message();
            message.what = 2;
            message.obj = "change";
            timeHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Card number (field 8) of the entry on screen; "" when none is shown or after a pass
     * completes.
     */
    String cardId = "";

    /**
     * 上传日志
     */
    private void updateFileLog(){
        MultipartEntity mpEntity = new MultipartEntity();
        File file = new File(path + "/ZhajiLog.txt");
        FileBody fileBody = new FileBody(file);

        mpEntity.addPart("file", fileBody);
        HttpPost post = new HttpPost("http://"); //提交地址，服务器端的接收地址
        post.setEntity(mpEntity);

        DefaultHttpClient dhc = new DefaultHttpClient();
        try {
            dhc.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            HttpResponse response = dhc.execute(post);

            int res = response.getStatusLine().getStatusCode();

            Log.e("图片上传返回响应码",res+",");
            switch (res) {
                case 200:
                    HttpEntity resEntity = response.getEntity();
                    String result = resEntity.getContent().toString();//服务器返回消息

                    break;

                default:

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
