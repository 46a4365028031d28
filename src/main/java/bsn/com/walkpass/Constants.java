/*
 * Gathers the app's shared keys, codes and plain data holders in one place, so other classes agree
 * on the same strings and numbers. String constants act as settings keys and command or message
 * codes, and int constants act as message "what" values, mode numbers and timing values. The
 * nested static classes carry settings, device details and recognition results between components.
 * DispDevicesInfo reads DeviceInfo, SqlSettingsInfo and NormalSetInfo and turns their int modes
 * into display text. Values are matched by equality, so changing a key's text means anything saved
 * under the old text is no longer found through it.
 */
package bsn.com.walkpass;

import android.graphics.Bitmap;

/**
 * Every field here is static final, so the class keeps no changing state of its own; only the
 * nested holders have mutable fields.
 */
public class Constants {
    public static final String ServerAddress = "192.168.2.222";

    public static final String NORMALSETTINGS = "NormalSettings";// 本地设置表
    /**
     * Holds the same text as NORMALSETTINGS, so either constant names the same table wherever it
     * is used as a key or compared.
     */
    public static final String LOCALSETTINGS = "NormalSettings";
    public static final String DBSETTINGS = "DbSettings";// 数据库设置表
    /**
     * FILE_NAME and ZHAJI_LOG start with a slash, so appending them to a directory path that has
     * no trailing slash gives a complete file path.
     */
    public static final String FILE_NAME = "/ZhajiService.txt";
    public static final String ZHAJI_LOG = "/ZhajiLog.txt";

    /*
     * 发送给控制器命令
     */
    public static final String SETUPLOAD = "AAAA0301BB";
    public static final String DOOR_OPEN_ALLWAYS = "003B1121";
    public static final String DOOR_IN = "00f5"; // 开门 本地继电器名称
    public static final String DOOR_OUT = "010200000000FFFF";// 开门 本地继电器名称 8223
    public static final String DOOR_COLSE = "00f3";
    public static final String DOOR_CLOASE = "FE0500000000D9C5";
    public static final String OPENDOOR1 = "FFF80EFF0000000101F1";//本地继电器 232
    public static final String OPENDOOR2 = "FFF80EFF0000000102F2"; //本地继电器，网络继电器名称 8226
    public static final String FACE_OPEN = "0000800";//人脸开门 0-5
    public static final String VISITOR_OPEN = "10000";


    /**
     * The four SQL_SERVER_* keys line up one-to-one with the four fields of SqlSettingsInfo.
     */
    public static final String SQL_SERVER_ADDR = "SqlServerAddr";

    /**
     * Six keys for this device's network settings; DeviceInfo has a field for each of them, plus
     * DevMacAddr.
     */
    public static final String LOCAL_NAME = "LocalName";
    public static final String LOCAL_DNS = "LocalDns";
    public static final String LOCAL_GATEWAY = "LocalGateway";
    public static final String LOCAL_ADDR = "LocalAddr";
    public static final String LOCAL_PORT = "LocalPort";
    public static final String LOCAL_NETMASK = "LocalNetmask";

    /**
     * The stored key texts mix camelCase and snake_case exactly as written, so callers must use
     * these constants rather than retype the names.
     */
    public static final String CONTROLLER_IP = "controllerIP";
    public static final String CONTROLLER_PORT = "controllerPort";
    public static final String DOOR_NUMBER = "doorNumber";
    public static final String CONTROLLER_TYPE = "controllerType";
    public static final String CONTROLLER_ENABLE = "controllerEnable";
    public static final String QR_COMM = "qrCom";
    public static final String QR_MODE = "qrMode";    // 0-关闭 1-请求 2 -被动扫描
    public static final String PASS_REGISTER = "passRegister";
    public static final String PASS_VISITOR = "passVisitor";
    public static final String PASS_TEMPER = "passTemper";
    /**
     * The IDC_VISITOR_NONE to IDC_VISITOR_FACE constants further down hold the same 0 to 3 mode
     * numbers.
     */
    public static final String IDENTITY_USE = "identity_use"; // 身份证模式 0-无 1- 简易访客验证 2- 访客验证 3 - 人证比对
    public static final String FACE_ACTIVE = "face_active";       // 人脸识别使能
    public static final String FACE_DEV_INFO = "face_dev_info";
    public static final String FACE_SERVER_USR = "face_server_user";
    public static final String FACE_SERVER_PWD = "face_server_pwd";
    public static final String FACE_SERVER = "face_server";
    public static final String OUTPUT_SERVER = "output_server"; // 输出到外部
    /**
     * Takes 0, 1 or 2, as DisplaySmallPanellandscape, DisplaySmallPanelPortrait and DisplayTV; the
     * device panel rotates 90 degrees only for 1.
     */
    public static final String DIS_TYPE = "dis_type";// 显示类型
    public static final String TITLE_TEXT = "title_text"; // 主界面标题语

    public final static String SQL_SERVER_USERNAME = "SqlServerUsername";
    /**
     * The key text is spelled differently from the constant name, so only this constant reads back
     * what was saved under it.
     */
    public final static String SQL_SERVER_PASSWORD = "SqlSercerPassword";
    public final static String SQL_SERVER_DBNAME = "SqlServerDbname";

    public static final String FaceName = "FaceName";
    public static final String FaceTime = "FaceTime";

    /**
     * In the settings command pairs, each get code is its set code plus 2: 800201 to 800203 for
     * the database, 800202 to 800204 for normal settings.
     */
    public static final String GET_DB_SERVER_INFO = "800203";
    public static final String GET_NORMAL_INFO = "800204";
    public static final String SET_DB_SERVER_INFO = "800201";
    public static final String SET_NORMAL_INFO = "800202";
    public static final String SET_ADV_DISP = "800101";

    public static final String HEART_BEAT = "100101";
    public static final String UPDATE_APP = "100102";

    /**
     * Numbered independently of the NET_* codes, so IDCCARD and NET_READER both equal 3; compare
     * each only within its own group.
     */
    public static final int QRCODE = 1;
    public static final int FACEUSER = 4;
    public static final int IDCCARD = 3;
    public static final int ACTIVE_CARD = 128;
    public static final int NET_READER = 3;//身份证识别阅读器检测
    public static final int NET_SQL = 2;//数据库检测
    public static final int NET_CTR = 1;//门禁控制器检测
    public static final int NET_CAMERA = 4;//摄像头检测
    public static final int NET_FACESERVER = 5;//人脸服务器检测
    public static final int NET_SOFTDOG = 6;


    /**
     * Lies in the 20xx range alongside the main-thread display codes below, not in the 200xx
     * status range.
     */
    public static final int FACECAME_STATUS = 2050;//人脸摄像机状态

//  发送到主线程的消息体
    public static final int SHOW_RECOGNIZING = 2040;//显示正在识别信息
    public static final int DISS_RECOGNIZING = 2041; //取消显示正在识别信息
    public static final int SHOW_TITLE = 2060;
    public static final int GET_ONE_RECOGNIZE_PHOTO = 2030;
    public static final int DisplayDevChange = 2070; //屏幕改变
    public static final int RECV_IDCCARD = 20003;
    public static final int RECV_QRCODE = 20002;
    public static final int RECV_CARD = 20001;
    /**
     * Each connection status has an error and a normal code, and every normal code is its error
     * code plus 5: 20010 and 20015 for SQL, 20011 and 20016 for the controller, 20012 and 20017
     * for the reader, 20013 and 20018 for SOFTDOG.
     */
    public static final int IDC_READER_ERROR = 20012;//身份证阅读器连接失败
    public static final int IDC_READER_NORMAL = 20017;//身份证阅读器连接正常
    public static final int CONTROLLER_NETWORK_ERROR = 20011;//门禁网络连接失败
    public static final int CONTROLLER_NETWORK_NORMAL = 20016;//门禁网络连接正常
    public static final int RECV_IDCCARD_FACE = 20004;
    public static final int SQL_NETWORK_NORMAL = 20015;//数据库状态正常
    public static final int SQL_NETWORK_ERROR = 20010;//数据库状态失败
    public static final int FIND_ONE_ERROR_PERSON = 20022;//未查找到该用户的信息
    public static final int FIND_ONE_PERSON = 20020;//人员身份查找一条信息
    public static final int CHECK_PERSON_DISPLAY = 20021;//检查本地数据小屏显示距离上次刷新
    public static final int RECV_FACE_USER = 2005;//扫描到用户信息
    public static final int SOFTDOG_ERROR = 20013;   //加密狗连接失败
    public static final int SOFTDOG_NORMAL = 20018;   //加密狗连接正常
    /**
     * These three are strings, not message numbers; the action text is prefixed with the app
     * package name, the usual form for an Android broadcast action.
     */
    public static final String SOFTDOG_STATUS = "dog_status";   //加密狗连接状态
    public static final String SOFTDOG_REASON = "dog_reason";
    public static final String ACTION_SOFTDOG_STATUS_CHANGE = "bsn.com.walkpass.softdogstatus";

/**
 * Joins the 1000x group of SOCKET_INIT_SUCCESS 10001, GETCARD 10002 and ADJ_TIME 10003.
 */
public static final int CHECK_CONNECTION = 10004;//检测连接状态
public static final int SET_DATABASE = 30001;
public static final int SET_NORMALINFO = 30002;
public static final int UPDATE_CHECK = 30001;


    /**
     * Serial device paths: ttyS4 for the ID reader, ttyS2 for the QR reader and ttyS3 for the
     * door; idBaudrate sets the speed used for the ID reader.
     */
    public static final String idSerialName = "/dev/ttyS4";

    public static final String QrReaderCom = "/dev/ttyS2";
    public static final String DoorCom = "/dev/ttyS3";
    /**
     * Keys for handing one person's details to the TV view; several values drop the TV prefix of
     * the constant name, so the constant must be used to read them back.
     */
    public static final String TVDisplauPersonRecognizeType = "TVDisplauPersonRecognizeType"; //识别类型
    public static final String TVDisplayStartX = "TVDisplayStartX";// 显示小屏层次 0--最顶层  1 --后退N步 2-- 隐藏  TV 使用 三层
    public static final String TVDisplayPersonView = "TVDisplayPersonView"; //自定义视图
    public static final String TVDisplayPersonName = "DisplayPersonName";   //名字
    public static final String TVDisplayPersonDepartment = "DisplayPersonDepartment"; //部门信息
    public static final String TVDispalyPersonPhoto = "DispalyPersonPhoto"; //人物照片
    public static final String TVDisplayPersonTime = "DisplayPersonTime";//通行时间
    public static final String TVDisplayDismissing = "TVDisplayDismissing"; //正在识别
    public static final String TVIsRecognize = "TVIsRecognize";  //是否正在识别
    public static final String TVDispalyReason = "TVDispalyReason"; //通行原因
    public static final String TVDisplayID = "TVDisplayID"; //人员ID
    public static final int idBaudrate = 115200;//9600,19200,38400,115200


    public static final long FaceRecognizeInterval = 5;

    /**
     * Small message numbers from 2 to 8; ConnectWSCTryInterval sits among them but holds an
     * interval value of 2000, not a message code.
     */
    public static final int CheckConnect = 6; // 检测心跳信息
    public static final int ConnectWSCTryInterval = 2000;
    public static final int ConnectToReconizeServer = 2;
    public static final int SetReconizeURL = 3;
    public static final int RecvOneRecognize = 4;
    public static final int ReconnectWSC = 5; // 重连socket
    public static final int LoginSuccess = 7;
    public static final int LoginFailed = 8;
    public static final int GETCARD = 10002;
    public static final int ADJ_TIME = 10003;
    /**
     * 1000 * 60 is 60000, the same value ADJUST_SYSTEM_TIME_INTERVAL spells out directly.
     */
    public static final int ADJ_TIME_INTERVAL = 1000 * 60;
    public static final int SOCKET_INIT_SUCCESS = 10001;

    public static final int CHECK_CONNECTION_INTERVAL = 10000;//检测连接状态
    public static final int SCAN_CARD_INTERVAL = 50; //扫描卡间隔
    public static final int SetADV = 2080;
    public static final int UpdateApp = 2090;
    /**
     * A message code; the near-identical CHECK_SQL_CONNECTTION_INTERVAL two lines down is a period
     * of 1000 * 60 = 60000, so keep the two apart when editing.
     */
    public static final int CHECK_SQL_CONNECTION = 40001;//检测SQL状态
    public static final int CHECK_SQL_TIMEOUT = 40002;
    public static final int CHECK_SQL_CONNECTTION_INTERVAL = 1000 * 60;//检测SQL状态
    /**
     * Reader messages use the 5000x range, clear of the 4000x SQL and time codes.
     */
    public static final int SCAN_CARD = 50001;
    public static final int READER_INIT_SUCCESS = 50002;
    public static final int READER_INIT_ERROR = 50003;
    public static final int READ_ONE_CARD = 50004;

//  二维码登入错误
    public static final int ILLEGAL_CARD = 0; //违规卡
    public static final int LEGAL_USER = 1; //正常卡
    public static final int ILLEGAL_USER = 2;//过期卡

//    敲门验证
    public static final int IDC_VISITOR_NONE = 0; //未开启
    public static final int IDC_VISITOR_SIMPLE = 1; //普通验证
    public static final int IDC_VISITOR_AUTH = 2; //访客验证
    public static final int IDC_VISITOR_FACE = 3; //人脸验证
    public static final double IDCFaceConfidenceDefaultSet = 60;//身份证比较相似度阈值
    public static final boolean IS_IDCARD = true;//是否判断卡


    public static final int DEV_ERROR = 0;
    public static final int DEV_NORMAL = 1;


    public static final int ADJUST_SYSTEM_TIME = 40003;
    /**
     * The existing comment marks 1000 * 3 as three seconds, which shows these timing values are in
     * milliseconds.
     */
    public static final int ADJUST_SYSTEM_TIME_TIMEOUT = 1000 * 3; //3秒
    public static final int ADJUST_TIMEOUT = 40004;
    public static final int ADJUST_SYSTEM_TIME_INTERVAL = 60000; //同步系统时间

    /**
     * DispDevicesInfo labels 0 as the 7-inch landscape screen, 1 as the 7-inch portrait one and
     * every other value as TV.
     */
    public static final int DisplaySmallPanellandscape= 0; // 横向
    public static final int DisplaySmallPanelPortrait = 1; // 竖屏
    public static final int DisplayTV = 2; // TV

    public static final byte CARD_UPLOAD_COMMAND = 0x0e;
    public static final byte CARD_UPLOAD_COMMAND_PK = 0x1E;
    public static final String COMMAND = "mcode";

    public static final int CHECK_COMMAND_TIMEOUT = 1000 * 60;


    /**
     * DispDevicesInfo gives controllerType 2 its own label and shows every other type under one
     * shared label.
     */
    public static final int NetDoorController_BSN = 0;
    public static final int NetDoorController_BSN_IPS = 1;
    public static final int NetDoorController_PK = 2;


    public static final int CARDNUMBER = 2;

    public static final int TookenTypeIDC = 1;
    public static final int TookenTypeFace = 2;

    /**
     * 20000 carries no 1000 factor in its spelling, unlike TVDisplayPersonMaxTime's 20, so check
     * which unit a caller expects before using one in place of the other.
     */
    public static final int  person_display_delay = 1000; // person 出现后 停留时间
    public static final int  person_display_time = 20000; // person 持续显示时间

    /**
     * Each client and server pair differs by one, but the order flips: the search server is the
     * higher, 10888, while the community server is the lower, 8001.
     */
    public static final int SEARCH_CLIENT_PORT = 10887;
    public static final int SEARCH_SERVER_PORT = 10888;
    public static final int COMMUNITY_CLIENT_PORT = 8002;
    public static final int COMMUNITY_SERVER_PORT = 8001;
public static final  int TVDisplayPersonMaxTime = 20; // 显示最大时间

public static final  String  RECOGNIZED="recognized";//已识别
public static final  String  UNRECOGNIZED="unrecognized";//未识别

    /*
     * 人员基础信息
     */
    static public class PersonInfo {
        public String name;
        public String department;
        public Bitmap photo;
        public String type;
        public String job_number;
        public String reason;
        public String datetime;

        public int confidence;
    }

    public static class DeviceInfo {
        public String DevName;
        public String DevIP;
        public String DevGateWay;
        public String DevNetmask;
        public String DevDNS;
        public String DevMacAddr;
        public int DevPort;

        /**
         * Appends six fields with no separators, netmask before gateway and without DevMacAddr;
         * e.g. name gate and port 8001 with the other four null give gatenullnullnullnull8001.
         */
        @Override
        public String toString() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(DevName);
            sBuilder.append(DevIP);
            sBuilder.append(DevNetmask);
            sBuilder.append(DevGateWay);
            sBuilder.append(DevDNS);
            sBuilder.append(DevPort);
            return sBuilder.toString();
        }
    }

    static public class SqlSettingsInfo {
        public String address;
        public String dbname;
        public String username;
        public String password;

        /**
         * Joins all four fields, password included, in declaration order with nothing between
         * them, so the parts cannot be split back out.
         */
        @Override
        public String toString() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(address);
            sBuilder.append(dbname);
            sBuilder.append(username);
            sBuilder.append(password);
            return sBuilder.toString();
        }
    }

    static public class NormalSetInfo {
        /**
         * The device panel reads 0 here as enabled and any other value as disabled; face_active
         * follows the same rule.
         */
        public int controllerEnable;
        public String controllerIp;
        public int controllerPort;
        public int doorNumber;
        public int controllerType;
        public int qrCom;
        public int qrMode;
        /**
         * For each of the three pass flags, the device panel treats 0 as allowed and any other
         * value as forbidden.
         */
        public int passRegister;
        public int passVisitor;
        public int passTemper;
        public int identity; // 身份证模式 0-无 1- 简易访客验证 2- 访客验证 3 - 人证比对
        public int face_active;
        /**
         * Parsed by DispDevicesInfo as a JSON array of objects, each with ip and user keys.
         */
        public String face_dev_info;
        public String face_dev_doorNo;
        public String face_server;
        public String face_server_username;
        public String face_server_password;


        public String output_server;
        public int dis_type;// 显示类型
        public String title_text; // 主界面标题语

        /**
         * Leaves out face_dev_doorNo, dis_type and title_text, and puts face_server before
         * face_dev_info.
         */
        @Override
        public String toString() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(controllerEnable);
            sBuilder.append(controllerIp);
            sBuilder.append(controllerPort);
            sBuilder.append(doorNumber);
            sBuilder.append(controllerType);
            sBuilder.append(qrCom);
            sBuilder.append(qrMode);
            sBuilder.append(passRegister);
            sBuilder.append(passVisitor);
            sBuilder.append(passTemper);
            sBuilder.append(identity);
            sBuilder.append(face_active);
            sBuilder.append(face_server);
            sBuilder.append(face_server_username);
            sBuilder.append(face_server_password);
            sBuilder.append(face_dev_info);
            sBuilder.append(output_server);


            return sBuilder.toString();
        }

        /**
         * Only the three controller link fields; e.g. enable 1, IP ctl and port 8001 give
         * 1ctl8001.
         */
        public String toControllerString() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(controllerEnable);
            sBuilder.append(controllerIp);
            sBuilder.append(controllerPort);
            return sBuilder.toString();
        }
    }

    public static class RequestInfo {
        public String senderIP;//发送者IP
        public String TargetIP;//目标IP
        public String ServerNetmask;
    }


    /**
     * One flag per checked link, all false until set.
     */
    static public class NetWorkState {
        public boolean netController;
        public boolean sqlServer;
        public boolean IDCReader;
    }

    /**
     * Keeps every card field, dates included, as text; opendoor carries a yes or no decision along
     * with the record.
     */
    static public class IDCPersonInfo {
        public Bitmap photo;
        public String name;
        public String reason;
        public String sex;
        public String nation;
        public String birth;
        public String address;
        public String cardNumber;
        public String signOrg;
        public String validDateFrom;
        public String validDateTo;
        public boolean opendoor;
    }

    /**
     * Holds an image Bitmap and a PhotoURL as separate fields, so one entry can carry either, both
     * or neither; confidence is an int, while IDCFaceConfidenceDefaultSet is a double.
     */
    static public class RecognizeInfo {
        public int type;           // 返回类型
        public String cameraAddr;  // 摄像机地址
        public Bitmap ImageView;

        public String Name;
        public String DepartMent;
        public String PhotoURL;
        public String JobNumber;
        public String notices;
        public String status;

        public int confidence;

    }

}
