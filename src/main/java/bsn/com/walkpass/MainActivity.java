/*
 * Runs a walk-through gate terminal: it reads cards, QR codes, ID cards and face-camera results,
 * decides whether each person may pass, opens the door controller and shows the outcome on screen.
 * Input sources mostly report on their own threads, and they hand events to one main-looper
 * Handler as numbered messages. The Handler dispatches each message to a database lookup, a door
 * open, a display update or a sound. The database helper's result callbacks feed back into the
 * same Handler to show a person or an error. Settings arrive over TCP and UDP and can rebuild the
 * database helper, the door controller and the camera streams while the app runs.
 */
package bsn.com.walkpass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import bsn.com.walkpass.DisplayInfo.DisRecognizing;
import bsn.com.walkpass.DisplayInfo.DisplayInfo;
import bsn.com.walkpass.IDCFaceCompare.IDCFaceCompare;
import bsn.com.walkpass.NetDoorController.NetDoorController;
import bsn.com.walkpass.QrCodeReader.QrCodeReader;
import bsn.com.walkpass.SettupNetwork.SettupNetwork;
import bsn.com.walkpass.SoftDogService.SoftDogService;
import bsn.com.walkpass.Sound.Sound;
import bsn.com.walkpass.SqlServerHelper.SqlServerHelper;
import bsn.com.walkpass.SysSettings.SysSettings;
import bsn.com.walkpass.TcpServer.TcpServer;
import bsn.com.walkpass.UpdateApp.UpdateApp;
import bsn.com.walkpass.udp.UdpClient;
import bsn.com.walkpass.udp.UdpCommunityClient;
import bsn.com.walkpass.udp.UdpServer;
import bsn.com.walkpass.util.BsnLog;
import bsn.com.walkpass.util.PassLogUtil;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.megvii.koala.KoalaCam;
import com.megvii.koala.KoalaCamReceiver;
import com.zkteco.android.IDReader.WLTService;
import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.module.idcard.IDCardReader;
import com.zkteco.android.biometric.module.idcard.IDCardReaderFactory;
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * Local network parameters. Read from settings in onCreate and replaced when a UDP SetDevInfo
     * request changes them; its DevIP is embedded in the card, QR and UPDATE strings.
     */
    private Constants.DeviceInfo deviceInfo;
    /**
     * Current general settings. The TCP setNormalInfo callback replaces this whole object, so
     * handler code always reads the latest values through this field.
     */
    private Constants.NormalSetInfo normalSetInfo;

    /**
     * Link status flags for the SQL server and the door controller. The USB key reader and
     * GetOneCard read the sqlServer flag to drop card input while the database is unreachable.
     */
    private Constants.NetWorkState netWorkState;

    private Context mContext;

    private SettupNetwork settupNetwork;
    private QrCodeReader qrCodeReader;

    private Handler mHandler;

    private TcpServer tcpServer;
    private UdpServer udpServer;
    private UdpServer udpCommunityServer;

    private DisRecognizing disRecognizing;
    private SysSettings sysSettings;
    private SqlServerHelper sqlServerHelper;
    private NetDoorController netDoorController;

    private Intent SoftDogIntent;

    private IDCFaceCompare idcFaceCompare;
    /**
     * Volatile because the polling thread compares its own reader against this field on every
     * loop. Setting the field to null in onDestroy is what ends that loop.
     */
    private volatile IDCardReader idCardReader;

    /**
     * Time of the previous key press. Together with USBCardReadStr it groups fast keystrokes from
     * a keyboard-style USB card reader into one card number.
     */
    private long LastUSBCardReadermillis;
    private String USBCardReadStr;

    /**
     * Short-term memory of face names already reported, one map per name with keys FaceName and
     * FaceTime (epoch seconds). The camera receiver locks on this list before checking or changing
     * it.
     */
    private List<Map<String,Object>> facePersonList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen and keep-screen-on flags are set before any component starts, so the display
        // never sleeps while the gate is idle.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		 // 保持屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        BsnLog.d(TAG, "onCreate ... ..." + sysSettings);
        mContext = this;
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        facePersonList = new ArrayList<>();
        facePersonList.clear();

        // Settings must be loaded before the display, the database helper and the readers are
        // built, because each is configured from sqlSettingsInfo, normalSetInfo or deviceInfo.
        sysSettings = new SysSettings(this);
        netWorkState = new Constants.NetWorkState();
        // Both links start as healthy so card input is accepted until a listener reports a
        // failure.
        netWorkState.netController = true;
        netWorkState.sqlServer = true;
        // 获取sql数据库输入信息
        Constants.SqlSettingsInfo sqlSettingsInfo = sysSettings.getSqlServerInfo();
        normalSetInfo = sysSettings.getNormalSetInfo();
        deviceInfo = sysSettings.getLocalParam();

        Log.d(TAG, "display type: "+normalSetInfo.dis_type);  
        Log.d(TAG, "title_text: "+normalSetInfo.title_text); 
        
        DisplayInfo.getInstance(this).setDispType(normalSetInfo.dis_type);
        DisplayInfo.getInstance(this).showTitle(normalSetInfo.title_text);
        DisplayInfo.getInstance(this).showDevicesInfo(deviceInfo, sqlSettingsInfo, normalSetInfo);
        disRecognizing = new DisRecognizing(this);


		qrCodeReader = new QrCodeReader(this);
        settupNetwork = new SettupNetwork(this);

        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_READER, View.GONE);
        // The Handler is created here, before the database helper, the ID card reader and the door
        // controller, because their listeners and init paths post messages to mHandler right away.
        initHandler(this);
        sqlServerHelper = new SqlServerHelper(this, sqlSettingsInfo.address, sqlSettingsInfo.dbname,
                sqlSettingsInfo.username, sqlSettingsInfo.password);
        setSqlServerHelperListen();
        // An identity value of 0 turns the serial ID card reader off completely; onDestroy checks
        // the same value before closing it.
        if(normalSetInfo.identity != 0) {
            setIDCCardReaderListen();
        }
        setQrReaderListen();
        initNetDoorController();
        initTcp();
        initUdp();
        // The face-versus-ID-photo comparer exists only in identity mode 3. That matches
        // readIDCard, which sends RECV_IDCCARD_FACE only in that mode.
        if(normalSetInfo.identity == 3) {
            idcFaceCompare = new IDCFaceCompare(this);
            setIdcFaceCompareListen();
        }
        
        Sound.getInstance(mContext).init();          

        // The soft dog service reports its status by broadcast. setSoftDogListen registers the
        // matching receiver, and onDestroy stops the service and unregisters the receiver.
        SoftDogIntent = new Intent(MainActivity.this, SoftDogService.class);
        startService(SoftDogIntent);
        setSoftDogListen();
        setFaceCameraListen();
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the network servers, the door controller and the database helper, then
        // the service, the ID reader, the comparer, the receiver and the display. Each is
        // null-checked because a component may not have been created under the current settings.
        super.onDestroy();
        BsnLog.d(TAG, "onDestroy ... ...");

        if(udpServer != null) {
            udpServer.onFinish();
        }
        if(udpCommunityServer != null) {
            udpCommunityServer.onFinish();
        }
        if(netDoorController != null) {
            netDoorController.onFinish();
        }
        if(tcpServer != null) {
            tcpServer.onFinish();
        }
        if(sqlServerHelper != null) {
            sqlServerHelper.onFinish();
        }
        stopService(SoftDogIntent);

        if(normalSetInfo.identity != 0) {
            // Nulling idCardReader after close makes the polling thread see a different reader and
            // leave its loop.
            if(idCardReader != null) {
                idCardReader.close(0);
                idCardReader = null;
            }
        }

        if(idcFaceCompare != null) {
            idcFaceCompare.onFinish();
        }

        unregisterReceiver(dogStatusReceiver);

        DisplayInfo.getInstance(this).onFinish();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground finishes the activity, so going to the background always runs the
        // full onDestroy teardown instead of pausing.
        this.finish();
        Log.d(TAG, "onStop ... ...");

    }

    private void initHandler(Context context) {
        // The Handler runs on the main looper, so every case below may touch views and Toasts
        // directly. Returning false only lets the Handler's own default handleMessage run as well.
        mHandler = new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.FIND_ONE_PERSON: {
                        disOnePerson((Constants.PersonInfo)msg.obj);
                    }break;

                    case Constants.FIND_ONE_ERROR_PERSON: {
                        disOneErrorPerson((Constants.PersonInfo)msg.obj);
                    }break;


                    // SQL Sever 连接成功
                    case Constants.SQL_NETWORK_NORMAL: {
                        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_SQL, View.GONE);
                    }break;
                    // SQL Sever 连接失败
                    case Constants.SQL_NETWORK_ERROR: {
                        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_SQL, View.VISIBLE);
                    }break;
                    // 控制器连接异常
                    case Constants.CONTROLLER_NETWORK_ERROR: {
                        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_CTR, View.VISIBLE);
                    }break;
                    // 控制器连接正常
                    case Constants.CONTROLLER_NETWORK_NORMAL: {
                        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_CTR, View.GONE);
                    }break;
                    case Constants.IDC_READER_ERROR: {
                        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_READER, View.VISIBLE);
                    }break;
                    case Constants.IDC_READER_NORMAL: {
                        DisplayInfo.getInstance(mContext).showDevError(Constants.NET_READER, View.GONE);
                    }break;
                    //软加密狗正常
                    case 20018: {
                        // 20018 and 20013 come from dogStatusReceiver and hide or show the same
                        // device-error slot on the display.
                        DisplayInfo.getInstance(mContext).showDevError(6, View.GONE);
                    }break;
                    // 软加密狗异常
                    case 20013: {
                        DisplayInfo.getInstance(mContext).showDevError(6, View.VISIBLE);
                    }break;

                    case Constants.RECV_CARD: {
                        long card;
                        try {
                            // The card text is read as hexadecimal. For example, the USB reader
                            // string "12AB34CD" becomes 313210061. Text that is not hex ends the
                            // case before any door is opened.
                            card = Long.parseLong(msg.obj.toString(),16);
                        } catch (NumberFormatException e) {
                            break; // no card number in hex: nothing to check
                        }
                        // The CHECK string is only shown in the Toast here. After a card parses,
                        // the door is opened on relay 1 directly, without a database lookup.
                        String check = "CHECK,IC,2132,2158," + card + ",IN," + deviceInfo.DevIP + ",0,END";
                        Toast.makeText(MainActivity.this, "code = " + check, Toast.LENGTH_SHORT).show();
                        if(netDoorController != null) {
                            netDoorController.open(1);
                        }
                    }
                    break;

                    // 二维码
                    case Constants.RECV_QRCODE: {
                    	// Any QR text longer than ten characters lands here (see
                    	// setQrReaderListen). It is only displayed, and then relay 1 is opened.
                    	String check = "CHECK,TICKET,2132,2158,"+msg.obj+",IN,"+deviceInfo.DevIP+",0,END";
                        Toast.makeText(MainActivity.this, "code = " + check, Toast.LENGTH_SHORT).show();
                        if(netDoorController != null) {
                            netDoorController.open(1);
                        }
                    }
                    break;

                    // 卡号
                    case Constants.RECV_IDCCARD: {
                        // passTemper selects the lookup. A value of 0 checks the number as a
                        // visitor, and any other value checks it as an active user. msg.arg1
                        // carries the source type into the result callback.
                        if(normalSetInfo.passTemper == 0) {
                            sqlServerHelper.findVisistor(msg.obj.toString(), normalSetInfo.controllerIp,
                                    String.valueOf(normalSetInfo.doorNumber),
                                    msg.arg1, 0);
                        }else {
                            sqlServerHelper.findActiveUser(msg.obj.toString(), msg.arg1,
                                    String.valueOf(normalSetInfo.doorNumber),
                                    normalSetInfo.controllerIp, null, 0);
                        }
                    }break;


                    // 人脸
                    case Constants.RECV_FACE_USER: {
                        // While the display shows any device error, face results are dropped, so
                        // the door is not opened when a link is down.
                        if(DisplayInfo.getInstance(mContext).containtError())
                            break;
                        int type = msg.arg1;
                        int opentype = msg.arg2;
                        // Only messages with arg2 128 are processed; setFaceCameraListen always
                        // sends that value.
                        if(opentype == 128) {
                            Constants.RecognizeInfo RecognizeInfoTemp = (Constants.RecognizeInfo) msg.obj;
                            String doorno = "1";
                            // The door number is found by matching the camera IP against the
                            // face_dev_info entries. If nothing matches or the JSON is malformed,
                            // the door stays "1".
                            try {
                                JSONArray devinfo = new JSONArray(normalSetInfo.face_dev_info.toString());
                                for (int mm = 0; mm < devinfo.length(); mm++) {
                                    if (devinfo.getJSONObject(mm).getString("ip").equals(RecognizeInfoTemp.cameraAddr)) {
                                        doorno = String.valueOf(devinfo.getJSONObject(mm).getInt("doorno"));
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sqlServerHelper.findActiveUser(RecognizeInfoTemp.JobNumber, type, doorno,
                                    normalSetInfo.controllerIp, RecognizeInfoTemp.ImageView, RecognizeInfoTemp.confidence);
                        }
                    }break;

                    case Constants.GET_ONE_RECOGNIZE_PHOTO: {
                        byte[] data = (byte[])msg.obj;
                    }break;


                    // IDC 身份证验证
                    case Constants.RECV_IDCCARD_FACE: {
                        // This is gated on the display error state in the same way as the face
                        // path, and the recognizing dialog is shown before the comparison starts.
                        if(DisplayInfo.getInstance(mContext).containtError())
                            break;
                        mHandler.sendEmptyMessage(Constants.SHOW_RECOGNIZING);
                        idcFaceCompare.FindIDCPhoto((Constants.IDCPersonInfo)msg.obj);
                    }break;


                    case Constants.UpdateApp: {
                        // The bundle keys match the ones written by the TCP updateApp callback in
                        // initTcp.
                        Bundle bundle = msg.getData();
                        String server = bundle.getString("host");
                        int port = bundle.getInt("port");
                        String username = bundle.getString("username");
                        String password = bundle.getString("password");
                        String filename = bundle.getString("filename");
                        int size = bundle.getInt("totalsize");
                        UpdateApp.getInstance(mContext, SoftDogIntent,
                                normalSetInfo.dis_type).downFtp(server, port, username, password, filename, size);
                    }break;


                    case Constants.SHOW_TITLE: {
                        DisplayInfo.getInstance(mContext).showTitle(msg.obj.toString());
                    }break;

                    case Constants.DisplayDevChange: {
                        // The title is shown again after the display type changes, using the
                        // stored title_text.
                        DisplayInfo.getInstance(mContext).setDispType(msg.arg1);
                        DisplayInfo.getInstance(mContext).showTitle(normalSetInfo.title_text);
                    }break;
                    case Constants.SetADV: {
                         DisplayInfo.getInstance(mContext).setAdv();
                    }break;
                    case Constants.DISS_RECOGNIZING: {
                        disRecognizing.dismiss();
                    }break;
                    case Constants.SHOW_RECOGNIZING: {
                        disRecognizing.show();
                    }break;



                    case 30001: {
                        // This case is reached 2000 ms after a successful community check. It
                        // sends the prepared UPDATE string by UDP to the host part of
                        // output_server and writes it to the pass log.
                        String strdata = msg.obj.toString();
                        BsnLog.d(TAG, "remote host: " + getUDPServer());
                        UdpCommunityClient udpInputClient = new UdpCommunityClient(getUDPServer(), Constants.COMMUNITY_SERVER_PORT, strdata);
                        udpInputClient.start();
                        PassLogUtil.log(strdata);
                    }break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void setSoftDogListen() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bsn.com.walkpass.softdogstatus");
        registerReceiver(dogStatusReceiver, intentFilter);
    }

    BroadcastReceiver dogStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing dog_status extra counts as healthy, because the default is true.
            boolean bstatus = intent.getBooleanExtra("dog_status", true);
            String dogreason = intent.getStringExtra("dog_reason");
            BsnLog.d(TAG, "DogStatus : "+bstatus + " --- "+dogreason);
            if(bstatus) {
                mHandler.sendEmptyMessage(20018);
            }else {
                mHandler.sendEmptyMessage(20013);
            }
        }
    };

    // 人脸摄像机：face_active 为 0 时，face_dev_info 中每台摄像机从 face_server 取识别流，
    // 识别出的人员（5 秒内同名只报一次）以 2005 交给主线程
    private void setFaceCameraListen() {
        // The streams are started only when face_active is 0 and a camera list exists. Any other
        // settings leave face recognition off.
        if(normalSetInfo.face_active != 0 || normalSetInfo.face_dev_info == null) {
            return;
        }
        try {
            JSONArray devinfo = new JSONArray(normalSetInfo.face_dev_info);
            for (int mm = 0; mm < devinfo.length(); mm++) {
                final String cameraAddr = devinfo.getJSONObject(mm).getString("ip");
                String rtsp = "rtsp://" + devinfo.getJSONObject(mm).getString("user") + "@" + cameraAddr;
                KoalaCam.box_get_recognize(normalSetInfo.face_server, rtsp, new KoalaCamReceiver() {
                    @Override
                    public void onReceive(String message) {
                        try {
                            JSONObject json = new JSONObject(message);
                            JSONObject data = json.getJSONObject("data");
                            JSONObject person = data.optJSONObject("person");
                            Constants.RecognizeInfo info = new Constants.RecognizeInfo();
                            info.type = Constants.FACEUSER;
                            info.cameraAddr = cameraAddr;
                            info.status = json.getString("type");
                            // A missing confidence value gives 0. The double is cut to an int, so
                            // 87.9 becomes 87.
                            info.confidence = (int) data.optDouble("confidence", 0);
                            byte[] face = Base64.decode(data.getJSONObject("face").getString("image"), Base64.DEFAULT);
                            info.ImageView = BitmapFactory.decodeByteArray(face, 0, face.length);
                            // If no person object is present, the name, job number and other
                            // person fields stay unset.
                            if (person != null) {
                                info.Name = person.optString("name");
                                info.DepartMent = person.optString("department");
                                info.PhotoURL = person.optString("avatar");
                                info.JobNumber = person.optString("job_number");
                                info.notices = person.optString("description");
                            }
                            // Events are kept only when their type equals RECOGNIZED and the name
                            // was not reported within the interval. Because of the short-circuit,
                            // names from non-recognized events are never recorded in the list.
                            synchronized (facePersonList) {
                                if (!Constants.RECOGNIZED.equals(info.status) || checkFacePersonExistList(info.Name)) {
                                    return;
                                }
                            }
                            Message msg = new Message();
                            msg.what = Constants.RECV_FACE_USER;
                            msg.arg1 = Constants.FACEUSER;
                            msg.arg2 = 128;
                            msg.obj = info;
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expired entries are removed first, then the list is searched. A name already present returns
     * true. A new name is added with the current second and returns false, so only the first
     * sighting in a window is reported. For example, with an interval of 5, a name seen at second
     * 100 is suppressed at 104 and reported again at 106.
     */
    private boolean checkFacePersonExistList(String FaceName) {
        boolean existName = false;
        long seconds = System.currentTimeMillis() / 1000;
        clearFacePersonExistList(seconds);
        for(int mm = 0; mm < facePersonList.size(); mm ++) {
            if(facePersonList.get(mm).get("FaceName").toString().equals(FaceName)) {
                existName = true;
                return existName;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("FaceTime", seconds);
        map.put("FaceName", FaceName);
        existName = false;
        facePersonList.add(map);
        return existName;
    }

    /**
     * Removes each entry older than the interval, measured in whole seconds. After every removal
     * it starts over from the top through recursion, so the shifted indexes never cause an entry
     * to be skipped. An entry exactly FaceRecognizeInterval seconds old is kept, because the test
     * is strictly greater than.
     */
    private void clearFacePersonExistList(long curTime) {
        for(int mm = 0; mm < facePersonList.size(); mm ++) {
            long timeSpace = (long)facePersonList.get(mm).get("FaceTime");
            if(curTime - timeSpace > Constants.FaceRecognizeInterval) {
                facePersonList.remove(mm);
                clearFacePersonExistList(curTime);
            }
        }
    }

	private void setSqlServerHelperListen(){
        // This is called again whenever the TCP settings rebuild sqlServerHelper, so the new
        // helper reports to the same handlers.
        sqlServerHelper.setOnListern(new SqlServerHelper.SQLServerHelperListener() {
            @Override
            public void NetworkState(boolean network, String reason) {
                // Storing the flag here is what the USB reader and GetOneCard read before they
                // forward a card.
                netWorkState.sqlServer = network;
                BsnLog.d(TAG, "sql state: "+network);
                if(network) {
                    mHandler.sendEmptyMessage(Constants.SQL_NETWORK_NORMAL);
                }else {
                    mHandler.sendEmptyMessage(Constants.SQL_NETWORK_ERROR);
                }
            }


            @Override
            public void FindVisitorResult(boolean access, String name,
                                          String company, Bitmap photo,
                                          String reason, String JobNumber,
                                          int type, String doorNo, String devID,
                                          String note, String recgTime, boolean ActiveUser,
                                          String inout, int confidence) {
                BsnLog.d(TAG, "FindVisitorResult,openEnable: " + access + ", isActiveUser:" + ActiveUser);
                // For an allowed visitor the door opens only when controllerEnable is 0. The
                // person is shown with the visitor label, and the pass is logged with result "1".
                if(access) {
                    if(normalSetInfo.controllerEnable == 0) {
                        netDoorController.open(Integer.valueOf(doorNo));
                    }
                    findOnePerson(name, getResources().getString(R.string.visitor), company, photo, recgTime,
                            reason, confidence);
                    sqlServerHelper.saveAccessLog(devID,JobNumber,note,inout,
                            access?"1":"0","10000", null);
                }else {
                    // When a visitor is denied, a person not flagged as an active user is shown as
                    // an error. Otherwise the same job number is looked up again as an active
                    // user, and its result arrives in FindActiveUserResult.
                    if(!ActiveUser) {
                        findOneErrorPerson(name, null, company, photo, recgTime,
                                reason, JobNumber, confidence);

                    }else {
                        sqlServerHelper.findActiveUser(JobNumber, type,doorNo,
                                normalSetInfo.controllerIp, null, confidence);
                    }
                }

            }

            @Override
            public void FindActiveUserResult(boolean access, String name, String company,
                                             Bitmap headImg, String reason, String JobNumber,
                                             int type, String doorNo, String devID,
                                             String note, String recgTime, Bitmap recgImg,
                                             String inout, int confidence) {
                if(access) {
                    // Results with type 2 are still shown, but they never open the door and are
                    // never logged. Every other type logs the pass along with the recognition
                    // image.
                    if(type != 2) {
                        if (normalSetInfo.controllerEnable == 0) {
                            netDoorController.open(Integer.valueOf(doorNo));
                        }
                    }
                    findOnePerson(name, getResources().getString(R.string.activeuser), company, headImg, recgTime,
                            reason, confidence);
                }else {
                    // For a denied user the stored head image is preferred. The live recognition
                    // image is used only when no head image exists.
                    if(headImg == null) {
                        findOneErrorPerson(name, null, company, recgImg, recgTime,
                                reason, JobNumber, confidence);
                    }else {
                        findOneErrorPerson(name, null, company, headImg, recgTime,
                                reason, JobNumber, confidence);
                    }
                }
                if(type != 2) {
                    sqlServerHelper.saveAccessLog(devID, JobNumber, note, inout, 
                            access ? "1" : "0", "10000", recgImg);
                }
            }
        });
    }

    /**
     * Packs the result into a PersonInfo and posts FIND_ONE_PERSON, so the display and sound run
     * on the main thread even when a database or UDP callback thread calls this.
     */
    private void findOnePerson(String name, String type, String department, Bitmap bitmap, String datetime,
                               String reason, int confidence) {
        Message message = new Message();
        Constants.PersonInfo personInfo = new Constants.PersonInfo();
        personInfo.name = name;
        personInfo.type = type;
        personInfo.department = department;
        personInfo.photo = bitmap;
        personInfo.datetime = datetime;
        personInfo.reason = reason;
        personInfo.confidence = confidence;
        message.what = Constants.FIND_ONE_PERSON;
        message.obj = personInfo;
        mHandler.sendMessage(message);
    }

    private void findOneErrorPerson(String name, String type, String department,
                                    Bitmap bitmap, String datetime, String reason,
                                    String JobNumber, int confidence) {
        Constants.PersonInfo personInfo = new Constants.PersonInfo();
        // A missing or empty name is replaced by the job number, so the screen always shows some
        // identifier for a denied pass.
        if(name == null || name.isEmpty()) {
            personInfo.name = JobNumber;
        }else {
            personInfo.name = name;
        }
        personInfo.type = type;
        personInfo.department = department;
        personInfo.photo = bitmap;
        personInfo.datetime = datetime;
        personInfo.reason = reason;
        personInfo.confidence = confidence;
        Message message = new Message();
        message.what = Constants.FIND_ONE_ERROR_PERSON;
        message.obj = personInfo;
        mHandler.sendMessage(message);
    }


    private void disOnePerson(Constants.PersonInfo person) {
        DisplayInfo.getInstance(mContext).showPersonInfo(person.photo, person.name,
                person.department, person.type, false, person.reason, person.datetime);
        // A successful pass always plays the welcome string. A failed pass plays its reason text
        // instead.
        Sound.getInstance(mContext).play(mContext.getString(R.string.welcome));

    }

    private void disOneErrorPerson(Constants.PersonInfo person) {
        DisplayInfo.getInstance(mContext).showPersonInfo(person.photo, person.name,
                person.department, person.type, false, person.reason, person.datetime);
        Sound.getInstance(mContext).play(person.reason);
    }
	
    private void initTcp() {
        Constants.DeviceInfo deviceInfo = sysSettings.getLocalParam();
        tcpServer = null;
        // The TCP server listens on the device's own IP and port as stored in settings.
        tcpServer = new TcpServer(this, deviceInfo.DevIP, deviceInfo.DevPort);
        tcpServer.setOnListene(new TcpServer.TcpServerListener() {
            @Override
            public void setSqlSetupInfo(Constants.SqlSettingsInfo info) {
                Constants.SqlSettingsInfo info_old;
                info_old = sysSettings.getSqlServerInfo();
                BsnLog.d(TAG, "info_old: "+info_old);
                BsnLog.d(TAG, "info: "+info);

                // Settings are compared as strings. Only a real change saves them and replaces the
                // helper; the old helper is finished before the new one is built and given the
                // listener.
                if(!info.toString().equals(info_old.toString())) {
                    sysSettings.setSqlServerInfo(info);
                    sqlServerHelper.onFinish();
                    sqlServerHelper = new SqlServerHelper(mContext, info.address, info.dbname, info.username, info.password);
                    setSqlServerHelperListen();
                }
            }

            @Override
            public void setNormalInfo(Constants.NormalSetInfo info) {
                Constants.NormalSetInfo info_old;
                info_old = normalSetInfo;
                // The new object is stored before the comparison, so handler code sees the new
                // values even when nothing else differs.
                normalSetInfo = info;
                if(!info.equals(info_old)) {
                    sysSettings.setNormalInfo(info);

                    // The door controller is rebuilt only when its own connection fields change,
                    // and only when it is enabled with controllerEnable 0.
                    if(!info.toControllerString().equals(info_old.toControllerString())) {
                        if(netDoorController != null) {
                            netDoorController.onFinish();
                        }

                        if (info.controllerEnable == 0) {
                            initNetDoorController();
                        }
                    }

                    // Face fields are concatenated so that one string comparison detects a change
                    // in any of them; a change starts the camera streams again.
                    String oldfaceinfo = info_old.face_active+info_old.face_server
                            +info_old.face_server_username+info_old.face_server_password
                            +info_old.face_dev_info;
                    String newfaceinfo = info.face_active+info.face_server
                            +info.face_server_username+info.face_server_password
                            +info.face_dev_info;
                    if(!oldfaceinfo.equals(newfaceinfo)) {
                        setFaceCameraListen();
                    }

                    if(info.dis_type != info_old.dis_type) {
                        Message message = new Message();
                        message.what = Constants.DisplayDevChange;
                        message.arg1 = info.dis_type;
                        mHandler.sendMessage(message);
                    }

                    if(!info.title_text.equals(info_old.title_text)) {
                        Message message = new Message();
                        message.what = Constants.SHOW_TITLE;
                        message.obj = info.title_text;
                        mHandler.sendMessage(message);
                    }

                    // Turning the ID reader off through identity 0 clears its error indicator.
                    if(normalSetInfo.identity == 0) {
                        mHandler.sendEmptyMessage(Constants.IDC_READER_NORMAL);
                    }
                }
            }

            @Override
            public void updateApp(String server, int port, String username, String password, String filename, int totalsize) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("host", server);
                bundle.putInt("port", port);
                bundle.putString("username", username);
                bundle.putString("password", password);
                bundle.putString("filename", filename);
                bundle.putInt("totalsize", totalsize);
                message.setData(bundle);
                message.what = Constants.UpdateApp;
                mHandler.sendMessage(message);
            }

            @Override
            public void setAdv() {
                mHandler.sendEmptyMessage(Constants.SetADV);
            }
        });
    }

    private void initUdp() {
        // Each UdpServer runs as a task on its own cached thread pool.
        ExecutorService exec=Executors.newCachedThreadPool();
        udpServer = new UdpServer(Constants.SEARCH_SERVER_PORT);
        udpServer.setLife(true);
        exec.execute(udpServer);
        udpServer.setOnListene(new UdpServer.UdpServerListener() {
            @Override
            public void checkResult(boolean mat, String cardtype, String tick, String cardsn, String username, String alreadyused, String checkin, String state, String access, String teacher) {
            }

            @Override
            public void SearchRequest(Constants.RequestInfo info) {
                // A discovery request is answered with the current local parameters and the "0F"
                // code.
                Constants.DeviceInfo deviceInfo = sysSettings.getLocalParam();
                UdpClient udpET = new UdpClient(Constants.SEARCH_CLIENT_PORT, info,
                        deviceInfo, "0F");
                udpET.start();
            }

            @Override
            public void SetDevInfo(Constants.RequestInfo Request, Constants.DeviceInfo info) {
                Constants.DeviceInfo local = sysSettings.getLocalParam();
                // A request that targets another IP is ignored. A match saves the new parameters,
                // replies with "0E", and reapplies the network settings only when they actually
                // changed.
                if(local.DevIP.equals(Request.TargetIP)) {
                    sysSettings.setLocalParam(info);
                    Constants.DeviceInfo deviceInfo = sysSettings.getLocalParam();
                    UdpClient udpET = new UdpClient(8002, Request,
                            deviceInfo, "0E");
                    udpET.start();
                    boolean mat = info.toString().equals(local.toString());
                    if(!mat) {
                        MainActivity.this.deviceInfo = info;
                        settupNetwork.setLocalParam(info);
                    }
                }
            }
        });
                //second udp server
        ExecutorService exec1=Executors.newCachedThreadPool();
        udpCommunityServer = new UdpServer(8002);
        udpCommunityServer.setLife(true);
        exec1.execute(udpCommunityServer);
        udpCommunityServer.setOnListene(new UdpServer.UdpServerListener() {
            @Override
            public void checkResult(boolean result, String cardtype, String tick, String title, String total_in, String already_in, String serial, String jqid, String xmid, String validdate) {
                // The second server receives ticket check results. On success, the title, the card
                // type, the last six characters of the serial and the first space-separated part
                // of validdate are shown. The door opens and an UPDATE report is queued.
                Calendar cal = Calendar.getInstance();
                String datetime = "";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datetime = format.format(cal.getTime());
                if (result) {
                    Log.d(TAG, "validdate: "+validdate);
                    findOnePerson(title, cardtype,
                            "***"+serial.substring(serial.length() - 6, serial.length()), null, validdate.split(" ")[0], "成功",0);
                    if (netDoorController != null) {
                        netDoorController.open(normalSetInfo.doorNumber);
                    }

                    String control = "UPDATE," + tick + "," + jqid + "," + xmid + "," + serial + ",IN," + deviceInfo.DevIP + ",1,END";
                    Message msg = new Message();
                    msg.what = 30001;
                    msg.obj = control;
                    // The report is sent 2000 ms later through the 30001 case and is also logged
                    // here right away.
                    mHandler.sendMessageDelayed(msg, 2000);
                    PassLogUtil.log(control);
                } else {
                    // On failure the default avatar is shown, with the title as both name and
                    // reason and the serial in the department line.
                    Bitmap btmp = BitmapFactory.decodeResource(getResources(), R.mipmap.default_user);
                    findOneErrorPerson(title, cardtype,
                            serial, btmp, validdate, title, serial,0);
                }
            }

            @Override
            public void SearchRequest(Constants.RequestInfo info) {

            }

            @Override
            public void SetDevInfo(Constants.RequestInfo Request, Constants.DeviceInfo info) {

            }
        });
    }

	private void setQrReaderListen() {
        qrCodeReader.setOnListen(new QrCodeReader.QrCodeReaderListener(){
            @Override
            public void RecvOneQrCode(String code, String extraInfo) {
                // Codes longer than ten characters are treated as QR tickets and shorter ones as
                // card numbers, and both are tagged with source 1.
                if(code != null) {
                    Message msg = new Message();
                    msg.obj = code;
                    msg.arg1 = 1;
                    if (code.length() > 10) {
                        msg.what = Constants.RECV_QRCODE;
                    } else {
                        msg.what = Constants.RECV_CARD;
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private void setIDCCardReaderListen() {
        // The reader uses a serial port whose name and baud rate come from Constants.
        Map<String, Object> idrparams = new HashMap<String, Object>();
        idrparams.put("param.key.serialname", Constants.idSerialName);
        idrparams.put("param.key.baudrate", Constants.idBaudrate);
        idCardReader = IDCardReaderFactory.createIDCardReader(this, TransportType.SERIALPORT, idrparams);
        try {
            idCardReader.open(0);
        } catch (IDCardReaderException e) {
            BsnLog.d(TAG, "IDCardReader open error: " + e.getMessage());
            idCardReader = null;
            // If the reader cannot be opened, the field is left null and the reader error is
            // shown, and no polling thread is started.
            mHandler.sendEmptyMessage(Constants.IDC_READER_ERROR);
            return;
        }
        mHandler.sendEmptyMessage(Constants.IDC_READER_NORMAL);
        final IDCardReader reader = idCardReader;
        // The loop polls every 500 ms and runs as long as the captured reader is still the current
        // one. Closing or replacing idCardReader stops it.
        new Thread() {
            @Override
            public void run() {
                while (reader == idCardReader) {
                    readIDCard(reader);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    // 读一次身份证：身份证号（类型 3）交给 20003 查询，人证比对（identity 3）时整张卡交给 20004
    private void readIDCard(IDCardReader reader) {
        try {
            // Find, select and read must run in this order on each poll. When no card is present
            // an IDCardReaderException is thrown, which is logged below.
            reader.findCard(0);
            reader.selectCard(0);
            int cardType = reader.readCardEx(0, 1);
            // Only card types 1, 2 and 3 are accepted; type 2 uses the PRP info object with fewer
            // fields.
            if (cardType != 1 && cardType != 2 && cardType != 3) {
                return;
            }
            Constants.IDCPersonInfo person = new Constants.IDCPersonInfo();
            String validity;
            byte[] wlt;
            if (cardType == 2) {
                // 外国人永久居留证
                IDPRPCardInfo info = reader.getLastPRPIDCardInfo();
                person.name = info.getCnName();
                person.sex = "";
                person.nation = info.getCountry();
                person.birth = info.getBirth();
                person.address = "";
                person.cardNumber = info.getId();
                person.signOrg = "";
                validity = info.getValidityTime();
                wlt = info.getPhoto();
            } else {
                // 二代身份证、港澳台居住证
                IDCardInfo info = reader.getLastIDCardInfo();
                person.name = info.getName();
                person.sex = info.getSex();
                person.nation = info.getNation();
                person.birth = info.getBirth();
                person.address = info.getAddress();
                person.cardNumber = info.getId();
                person.signOrg = info.getDepart();
                validity = info.getValidityTime();
                wlt = info.getPhoto();
            }
            // The validity is split at its first dash into a start and an end. Text with no dash
            // becomes the start, and the end is left empty.
            int dash = validity.indexOf('-');
            person.validDateFrom = dash < 0 ? validity : validity.substring(0, dash);
            person.validDateTo = dash < 0 ? "" : validity.substring(dash + 1);
            Message message = new Message();
            if (normalSetInfo.identity == 3) {
                byte[] bmp = new byte[WLTService.imgLength];
                // The WLT photo is decoded into a buffer of WLTService.imgLength bytes. Only a
                // return value of 1 counts as decoded.
                if (wlt.length > 0 && WLTService.wlt2Bmp(wlt, bmp) == 1) {
                    person.photo = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
                }
                if (person.photo == null) {
                    // 人证比对要用证件照：没有照片或照片解不出的卡不交出去
                    BsnLog.d(TAG, "IDCardReader: no photo on card " + person.cardNumber + ", dropped");
                    return;
                }
                message.what = Constants.RECV_IDCCARD_FACE;
                message.obj = person;
            } else {
                // In other identity modes only the card number is sent, tagged with
                // Constants.IDCCARD, for the database lookup in RECV_IDCCARD.
                message.what = Constants.RECV_IDCCARD;
                message.obj = person.cardNumber;
                message.arg1 = Constants.IDCCARD;
            }
            mHandler.sendMessage(message);
        } catch (IDCardReaderException e) {
            BsnLog.d(TAG, "IDCardReader read error: " + e.getMessage());
        }
    }

    private void setIdcFaceCompareListen() {
        idcFaceCompare.setOnListener(new IDCFaceCompare.FaceRecognizeListener() {
            @Override
            public void AuthenticationResult(Constants.IDCPersonInfo person, boolean mat, String result) {
                // Every callback in this listener first dismisses the recognizing dialog that
                // RECV_IDCCARD_FACE opened.
                mHandler.sendEmptyMessage(Constants.DISS_RECOGNIZING);
                Calendar cal = Calendar.getInstance();
                String datetime = "";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datetime = format.format(cal.getTime());
                if (mat) {
                    if (normalSetInfo.controllerEnable == 0) {
                        netDoorController.open(normalSetInfo.doorNumber);
                    }
                    // The card number must be at least eight characters long; an 18-character
                    // number is shown as *** plus its last eight.
                    int snlen = person.cardNumber.length();
                    findOnePerson(person.name, getString(R.string.signface),
                            "***"+ person.cardNumber.substring(snlen - 8), person.photo, datetime, result, 0);

                    // A match stores the ID card data and an access log entry for the configured
                    // controller and door.
                    sqlServerHelper.saveIDCInfo(person);
                    sqlServerHelper.saveIDCAccessLog(normalSetInfo.controllerIp, normalSetInfo.doorNumber,
                            person.cardNumber, person.opendoor, person.reason, null);

                } else {
                    findOneErrorPerson(person.name, getString(R.string.signface),
                            person.cardNumber, person.photo, datetime, result, person.cardNumber,0);
                }
            }

            @Override
            public void FindMuchOrNoFace(Constants.IDCPersonInfo person, boolean mat, String result) {
                Calendar cal = Calendar.getInstance();
                String datetime = "";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datetime = format.format(cal.getTime());
                mHandler.sendEmptyMessage(Constants.DISS_RECOGNIZING);
                findOneErrorPerson(person.name, getString(R.string.signface),
                        person.cardNumber, person.photo, datetime, result, person.cardNumber,0);
            }

            @Override
            public void RecognizeingError(Constants.IDCPersonInfo person, boolean mat, String result) {
                Calendar cal = Calendar.getInstance();
                String datetime = "";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datetime = format.format(cal.getTime());
                mHandler.sendEmptyMessage(Constants.DISS_RECOGNIZING);
                findOneErrorPerson(person.name, getString(R.string.signface),
                        person.cardNumber, person.photo, datetime, result, person.cardNumber,0);
            }

            @Override
            public void DeviceError(Constants.IDCPersonInfo person, boolean mat, String result) {
                Calendar cal = Calendar.getInstance();
                String datetime = "";
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                datetime = format.format(cal.getTime());
                mHandler.sendEmptyMessage(Constants.DISS_RECOGNIZING);
                findOneErrorPerson(person.name, getString(R.string.signface),
                        person.cardNumber, person.photo, datetime, result, person.cardNumber,0);
            }
        });
    }

    private void initNetDoorController() {
        // A controllerEnable value of 1 means no controller is used: the link is marked healthy
        // and its error indicator is cleared, and netDoorController stays unset.
        if(normalSetInfo.controllerEnable == 1) {
            netWorkState.netController = true;
            mHandler.sendEmptyMessage(Constants.CONTROLLER_NETWORK_NORMAL);
        }else {
            netDoorController = new NetDoorController(this,
                    normalSetInfo.controllerIp,
                    normalSetInfo.controllerPort,
                    normalSetInfo.controllerType);
            netDoorController.setOnListen(new NetDoorController.NetDoorControllerListener() {
                @Override
                public void ControllerInitError() {
                    BsnLog.d(TAG, "ControllerInitError");
                    netWorkState.netController = false;
                    // The failure callbacks update the link flag, but they show the error only
                    // while the controller is enabled.
                    if(normalSetInfo.controllerEnable == 0) {
                        mHandler.sendEmptyMessage(Constants.CONTROLLER_NETWORK_ERROR);
                    }
                }

                @Override
                public void ControllerError() {
                    BsnLog.d(TAG, "ControllerError");
                    netWorkState.netController = false;
                    if(normalSetInfo.controllerEnable == 0) {
                        mHandler.sendEmptyMessage(Constants.CONTROLLER_NETWORK_ERROR);
                    }
                }

                @Override
                public void GetOneCard(String devid, int status) {
                    BsnLog.d(TAG, "GetOneCard ... ... "+devid);
                    // Cards read by the controller are forwarded only while it is enabled and the
                    // SQL link is up. They are tagged with source 2, and arg2 is set to 128 only
                    // when the status is 128.
                    if(normalSetInfo.controllerEnable != 1) {
                        if(netWorkState.sqlServer) {
                            Message message = new Message();
                            message.obj = devid;
                            message.what = Constants.RECV_CARD;
                            message.arg1 = 2;
                            if (status == 128) {
                                message.arg2 = 128;
                            } else {
                                message.arg2 = 0;
                            }
                            mHandler.sendMessage(message);
                        }
                    }
                }

                @Override
                public void ControllerConnectionState(boolean on) {
                    netWorkState.netController = on;
                    BsnLog.d(TAG, "ControllerConnectionState: "+on);
                    if(normalSetInfo.controllerEnable == 0) {
                        if (!on) {
                            mHandler.sendEmptyMessage(Constants.CONTROLLER_NETWORK_ERROR);
                        } else {
                            mHandler.sendEmptyMessage(Constants.CONTROLLER_NETWORK_NORMAL);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consecutive keys less than 50 ms apart extend the current string, and a longer gap
        // starts a new one. For example, the keys 1 2 A B 3 4 C D typed in a quick burst build
        // "12AB34CD".
        long miltime = System.currentTimeMillis();
        String keyval = getKeyValue(keyCode);
        // 间隔不超过50ms的按键视为同一次USB读卡输入
        if(!(miltime - 50 < LastUSBCardReadermillis)) {
            USBCardReadStr = keyval;
        }else {
            USBCardReadStr += keyval;
        }


        // 第8个十六进制键发送卡号，每次读卡只发一次
        if(USBCardReadStr.length() == 8 && !keyval.isEmpty()) {
            // While the SQL link is down, the card is not sent and the key goes to the default
            // handling.
            if(!netWorkState.sqlServer) {
                return super.onKeyDown(keyCode, event);
            }
            Message message = new Message();
            message.obj = USBCardReadStr;
            message.arg1 = 1;
            message.what = Constants.RECV_CARD;
            mHandler.sendMessage(message);
        }
        // The time is stored after the check, so the next key compares against this key and not
        // against the start of the burst.
        LastUSBCardReadermillis = miltime;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps digit keys to 0–9 and A–F keys to 10–15, relying on Android's consecutive key codes.
     * KEYCODE_C becomes "C", and any other key gives an empty string.
     */
    private String getKeyValue(int keyCode) {
        int keyvalue = -1;
        if(KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            keyvalue = keyCode - KeyEvent.KEYCODE_0;
        }else if(KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_F) {
            keyvalue = keyCode - KeyEvent.KEYCODE_A + 10;
        }
        return keyvalue == -1 ? "" :Integer.toHexString(keyvalue).toUpperCase();
    }

    private String getUDPServer() {
        String server = normalSetInfo.output_server.replace("http://", "");
        return server.split(":")[0];
    }
}
