/*
 * Runs a TCP server on a background thread that accepts connections and serves each one on its own
 * thread. Every message is an 8-digit decimal length followed by that many characters of payload.
 * The payload is either Base64 of GBK text or raw JSON whose first key is "head". ServiceThreada
 * reassembles frames from raw socket reads, and handleData dispatches on the head's mcode. Set
 * commands go to the registered TcpServerListener and are acknowledged; get commands are answered
 * from SysSettings. Replies are Base64 of GB2312 JSON with the same length prefix. running_flag is
 * set by the accept thread and cleared by onFinish, and it ends both the accept loop and each
 * connection loop.
 */
package bsn.com.walkpass.TcpServer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.SysSettings.SysSettings;
import bsn.com.walkpass.util.BsnLog;
import bsn.com.walkpass.util.ImageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TcpServer {
    private static final String TAG = "TcpServer";
    private ServerSocket serverSocket;
    /**
     * volatile because onFinish writes it from the caller's thread while the accept thread and
     * connection threads read it.
     */
    private volatile boolean running_flag = false;
    private Handler mHandler;
    private Context mContext;
    private TcpServerListener mListener;

    /**
     * May stay null; every listener call in handleData checks for null first.
     */
    public void setOnListene(TcpServerListener listener) {
        this.mListener = listener;
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends the accept thread through its
     * IOException catch. Connection threads notice the cleared flag only after their current read
     * returns.
     */
    public void onFinish() {
        running_flag = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    /**
     * Returns at once; the socket is bound asynchronously on the new thread. ServerSocket(port)
     * listens on all local addresses.
     */
    public TcpServer(Context context, String ip, final int port) {
        mContext = context;
        new Thread() {
            @Override
            public void run() {
                try {
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReceiveBufferSize(1024 * 100);
                    // Set only after binding succeeds; if binding throws, the accept loop never
                    // runs and the thread ends.
                    running_flag = true;
                    while (running_flag) {
                        Socket socket = serverSocket.accept();
                        BsnLog.d(TAG, "socket: " + socket.getInetAddress().getHostAddress());
                        new Thread(new ServiceThreada(socket)).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initHandler(Context context) {
        mHandler = new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int flag = msg.what;
                return false;
            }
        });
    }

    /**
     * Serves one connection. Frames are read as raw bytes through readFromClient1, and all replies
     * are written through bw. Replies are Base64, so their text is ASCII whatever encoding bw
     * uses.
     */
    class ServiceThreada implements Runnable {
        Socket s = null;
        BufferedReader br = null;
        BufferedWriter bw = null;

        public ServiceThreada(Socket s) {
            this.s = s;
            try {
                // If either stream cannot be opened, the error is only logged and the field stays
                // null.
                br = new BufferedReader(new InputStreamReader(s.getInputStream(), "GB2312"), 1024 * 10);
                bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "utf-8"), 1024 * 10);
            } catch (IOException e) {
                BsnLog.d(TAG, "erro: " + e);
            }
        }

        /**
         * Reassembles frames. data holds the current frame including its prefix, totalCount is the
         * declared payload length, and rest carries characters read past the end of the previous
         * frame. Example: a read of "00000005abcde00000003x" gives totalCount 5. The payload
         * "abcde" is handled, and rest becomes "00000003x", which starts the next frame without a
         * new read.
         */
        @Override
        public void run() {
            boolean bNewCmd = true;
            int totalCount = 0;
            int counterTmp = 0;
            StringBuffer data = new StringBuffer();
            String rest = ""; // 上一次读到的下一条命令的开头
            while (!s.isClosed() && running_flag) {
                // When rest already holds a full 8-character prefix, it is processed before
                // reading again. A shorter rest is completed by another read and prepended.
                String socketIn = rest.length() >= 8 ? "" : readFromClient1();
                // null means end of stream or a read error, and it closes the connection.
                if (socketIn == null) {
                    BsnLog.d(TAG, "socket client error or close,break ...........");
                    break;
                }
                socketIn = rest + socketIn;
                rest = "";
                Log.d(TAG, "read socket: " + socketIn);
                // 前8位为数据长度
                if (bNewCmd) {
                    // A split prefix, such as "0000" in one read, is kept in rest until 8
                    // characters are available.
                    if (socketIn.length() < 8) {
                        rest = socketIn;
                        continue;
                    }
                    bNewCmd = false;
                    try {
                        // Lengths are counted in characters of the decoded string, not bytes. A
                        // prefix that is not a number ends the connection.
                        totalCount = Integer.valueOf(socketIn.substring(0, 8));
                    } catch (NumberFormatException e) {
                        break;
                    }
                    data.delete(0, data.length());
                }

                data.append(socketIn);
                counterTmp += socketIn.length();

                // Waits for more reads while fewer than totalCount payload characters have arrived
                // after the prefix.
                if ((data.length() - 8) < totalCount) {
                    continue;
                } else {
                    bNewCmd = true;
                    rest = data.substring(8 + totalCount);
                    totalCount = 0;
                    counterTmp = 0;
                    // Passes only the payload; the prefix and any trailing rest are excluded.
                    handleData(data.substring(8, data.length() - rest.length()));
                    data.delete(0, data.length());
                }
            }
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acknowledges a request by echoing it without its body, setting msgatr "11" and rcode
         * "0000" on the first head element. A missing head array throws NullPointerException,
         * which the caller's RuntimeException catch absorbs, so nothing is sent.
         */
        private void CallbackToServer(Socket socket, JSONObject json) {
            try {
                json.remove("body");
                JSONArray jsarray = json.optJSONArray("head");
                JSONObject object = jsarray.getJSONObject(0);
                object.put("msgatr", "11");
                object.put("rcode", "0000");
                String json_tmp1 = json.toString();
                String json_tmp2 = EncodeBase64(json_tmp1);
                String length = getJsonDataLength(json_tmp2);
                String json_send = length + json_tmp2;

                bw.write(json_send);
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
                BsnLog.d(TAG, "send to client error:  " + e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads one line decoded as GB2312 and returns null on end of stream or on an exception.
         */
        private String readFromClient() {
            String socketIn = "";
            try {
                socketIn = br.readLine();
            } catch (Exception e) {
                BsnLog.d(TAG, "read erro: " + e);
                socketIn = null;
            }
            return socketIn;
        }

        /**
         * Reads whatever one read call returns, up to 1,000,000 bytes, and decodes it with the
         * platform default charset. It returns null at end of stream; after an IOException buffer
         * stays null, so null is returned then too.
         */
        private String readFromClient1() {
            byte[] temp = new byte[1000000];
            String buffer = null;
            int numFlag = -1;
            try {
                InputStream socketIn = s.getInputStream();
                if ((numFlag = socketIn.read(temp)) == -1) {
                    return null;
                }
                buffer = new String(temp, 0, numFlag);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return buffer;
        }

        /**
         * Left-pads the length with zeros and keeps the last 8 digits. For example, length 345
         * gives "00000000345", which becomes "00000345".
         */
        private String getJsonDataLength(String json) {
            int lenght = json.length();
            String length = "00000000" + String.valueOf(lenght);
            return length.substring(length.length() - 8, length.length());
        }

        /**
         * Replies with the request's head marked successful and a one-element body array holding
         * db 0 and the stored server, dbname, user and password.
         */
        private void replyServerSqlInfo(Constants.SqlSettingsInfo sqlSettingsInfo, JSONObject json) {
            try {
                json.remove("body");
                JSONArray jsarray = json.optJSONArray("head");
                JSONObject object = jsarray.getJSONObject(0);
                object.put("msgatr", "11");
                object.put("rcode", "0000");
                JSONObject object_tmp = new JSONObject();
                object_tmp.put("db", 0);
                object_tmp.put("server", sqlSettingsInfo.address);
                object_tmp.put("dbname", sqlSettingsInfo.dbname);
                object_tmp.put("user", sqlSettingsInfo.username);
                object_tmp.put("password", sqlSettingsInfo.password);

                JSONArray jsonArray_tmp = new JSONArray();
                jsonArray_tmp.put(object_tmp);
                json.put("body", jsonArray_tmp);

                String json_tmp1 = json.toString();
                String json_tmp2 = EncodeBase64(json_tmp1);
                String length = getJsonDataLength(json_tmp2);
                String json_send = length + json_tmp2;

                bw.write(json_send);
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
                BsnLog.d(TAG, "send to client error:  " + e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Replies with the stored general settings under the wire key names that handleData reads
         * for SET_NORMAL_INFO, plus app_version. org.json drops a key whose value is null, so
         * app_version is omitted when getVersion fails.
         */
        private void replyServerNormalInfo(Constants.NormalSetInfo normalSetInfo, JSONObject json) {
            try {
                json.remove("body");
                JSONArray jsarray = json.optJSONArray("head");
                JSONObject object = jsarray.getJSONObject(0);
                object.put("msgatr", "11");
                object.put("rcode", "0000");
                JSONObject object_tmp = new JSONObject();
                object_tmp.put("devenabled", normalSetInfo.controllerEnable);
                object_tmp.put("devip", normalSetInfo.controllerIp);
                object_tmp.put("devport", normalSetInfo.controllerPort);
                object_tmp.put("devdoorno", normalSetInfo.doorNumber);
                object_tmp.put("devtype", normalSetInfo.controllerType);
                object_tmp.put("qrcom", normalSetInfo.qrCom);
                object_tmp.put("qrmode", normalSetInfo.qrMode);
                object_tmp.put("pass_reg",normalSetInfo.passRegister);
                object_tmp.put("pass_vivsub",normalSetInfo.passVisitor);
                object_tmp.put("pass_vivtemp",normalSetInfo.passTemper);
                object_tmp.put("identity",normalSetInfo.identity);
                object_tmp.put("dis_type",normalSetInfo.dis_type);
                object_tmp.put("face_active",normalSetInfo.face_active);
                object_tmp.put("face_server",normalSetInfo.face_server);
                object_tmp.put("face_server_user",normalSetInfo.face_server_username);
                object_tmp.put("face_server_pwd", normalSetInfo.face_server_password);
                object_tmp.put("app_version",getVersion());
                // face_dev_info holds the text of a JSON array and is sent back as an array. Text
                // that does not parse as an array throws JSONException, and no reply is written.
                if(normalSetInfo.face_dev_info != null){
                    JSONArray arrayTmp = new JSONArray(normalSetInfo.face_dev_info);
                    object_tmp.put("face_dev", arrayTmp);
                }
                object_tmp.put("output_server", normalSetInfo.output_server);
                object_tmp.put("title_text",normalSetInfo.title_text);
                JSONArray jsonArray_tmp = new JSONArray();
                jsonArray_tmp.put(object_tmp);
                json.put("body", jsonArray_tmp);

                String json_tmp1 = json.toString();
                String json_tmp2 = EncodeBase64(json_tmp1);
                String length = getJsonDataLength(json_tmp2);
                String json_send = length + json_tmp2;
                bw.write(json_send);
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
                BsnLog.d(TAG, "send to client error:  " + e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Decodes the payload, reads the first head and optional first body element, and branches
         * on mcode. An unknown mcode gets no reply. A payload that fails to decode, parse, or
         * supply a required field is dropped by the final catch, with no listener call and no
         * reply.
         */
        private void handleData(String socketIn) {
            String jsonString = "";
            // Raw JSON is detected by "head" starting at index 2, as in {"head"...; anything else
            // is treated as Base64.
            if (!socketIn.startsWith("head", 2)) {
                jsonString = DecodeBase64(socketIn);
            } else {
                jsonString = socketIn;
            }
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray jsonArray_head = json.optJSONArray("head");
                JSONObject head_json = jsonArray_head.getJSONObject(0);

                JSONArray jsonArray_body = json.optJSONArray("body");
                JSONObject body_json = null;
                // The body is optional here; only branches that read body fields need it, and they
                // throw NullPointerException without it.
                if (jsonArray_body != null) {
                    body_json = jsonArray_body.getJSONObject(0);
                }
                String mcode = head_json.optString("mcode");
                Log.d(TAG, "mcode: " + mcode);
                if (Constants.SET_DB_SERVER_INFO.equals(mcode)) {
                    //设置sql配置信息
                    Constants.SqlSettingsInfo sqlSettingsInfo = new Constants.SqlSettingsInfo();
                    sqlSettingsInfo.address = body_json.getString("server");
                    sqlSettingsInfo.dbname = body_json.getString("dbname");
                    sqlSettingsInfo.username = body_json.getString("user");
                    sqlSettingsInfo.password = body_json.getString("password");
                    if (mListener != null) {
                        mListener.setSqlSetupInfo(sqlSettingsInfo);
                    }
                    // Acknowledged only after the listener call; a missing field throws before
                    // either happens.
                    CallbackToServer(s, json);
                } else if (Constants.GET_DB_SERVER_INFO.equals(mcode)) {
                    //读取sql配置信息
                    Constants.SqlSettingsInfo sqlSettingsInfo = new SysSettings(mContext).getSqlServerInfo();
                    replyServerSqlInfo(sqlSettingsInfo, json);
                } else if (Constants.SET_NORMAL_INFO.equals(mcode)) {
                    Constants.NormalSetInfo normalSetInfo = new Constants.NormalSetInfo();
                    normalSetInfo.controllerEnable = body_json.getInt("devenabled");
                    normalSetInfo.controllerIp = body_json.getString("devip");
                    normalSetInfo.controllerPort = body_json.getInt("devport");
                    normalSetInfo.doorNumber = body_json.getInt("devdoorno");
                    normalSetInfo.controllerType = body_json.getInt("devtype");
                    normalSetInfo.qrCom = body_json.getInt("qrcom");
                    normalSetInfo.qrMode = body_json.getInt("qrmode");
                    normalSetInfo.passRegister = body_json.getInt("pass_reg");
                    normalSetInfo.passVisitor = body_json.getInt("pass_vivsub");
                    normalSetInfo.passTemper = body_json.getInt("pass_vivtemp");
                    normalSetInfo.identity = body_json.getInt("identity");
                    normalSetInfo.dis_type = body_json.getInt("dis_type");
                    normalSetInfo.face_active = body_json.getInt("face_active");
                    normalSetInfo.face_server = body_json.getString("face_server");
                    normalSetInfo.face_server_username = body_json.getString("face_server_user");
                    normalSetInfo.face_server_password = body_json.getString("face_server_pwd");
                    // getString coerces a JSON array to its text. This is the form that
                    // replyServerNormalInfo parses back into an array.
                    normalSetInfo.face_dev_info = body_json.getString("face_dev");
                    normalSetInfo.output_server = body_json.getString("output_server");
                    normalSetInfo.title_text = body_json.getString("title_text");
                    if (mListener != null) {
                        mListener.setNormalInfo(normalSetInfo);
                    }
                    CallbackToServer(s, json);
                } else if (Constants.GET_NORMAL_INFO.equals(mcode)) {
                    Constants.NormalSetInfo normalSetInfo = new SysSettings(mContext).getNormalSetInfo();
                    replyServerNormalInfo(normalSetInfo,json);
                } else if (Constants.HEART_BEAT.equals(mcode)) {
                    CallbackToServer(s, json);
                } else if (Constants.SET_ADV_DISP.equals(mcode)) {
                    int length = jsonArray_body.length();
                    String[] filePathArray = new String[length];
                    for (int ii = 0; ii < length; ii++) {
                        JSONObject object = jsonArray_body.getJSONObject(ii);
                        String photoStr = object.optString("photo");
                        if(TextUtils.isEmpty(photoStr)){
                            continue;
                        }
                        Bitmap photo = ImageUtils.stringtoBitmap(photoStr);
                        Log.d(TAG, "photo:" + photo);
                        String fileName = "adv" + (ii + 1)+".jpg";
                        String filePath = ImageUtils.saveBitmapToFiles(mContext, photo, fileName);
                        Log.d(TAG, "photoPath:" + filePath);
                        if (!TextUtils.isEmpty(filePath)) {
                            filePathArray[ii] = filePath;
                        }
                        // The bitmap is recycled after saving, since only the file is needed
                        // afterwards.
                        if (photo != null) {
                            photo.recycle();
                        }
                    }
                    CallbackToServer(s, json);
                    if (TcpServer.this.mListener != null) {
                        TcpServer.this.mListener.setAdv();
                    }
                } else if (Constants.UPDATE_APP.equals(mcode)) {
                    // Acknowledged before the body is read, so a request missing update fields is
                    // still acknowledged but never reaches the listener.
                    CallbackToServer(s, json);
                    // The update source address is the peer of this connection, not a field in the
                    // body.
                    String servAddr = s.getInetAddress().getHostAddress();
                    int port = body_json.getInt("port");
                    String user = body_json.getString("user");
                    String password = body_json.getString("password");
                    String file = body_json.getString("file");
                    int fileSize = body_json.getInt("filesize");
                    Log.d(TAG, " --- " + servAddr + " --- " + port + " --- " + user + " --- " + "***" + " --- " + file + " --- " + fileSize);
                    if (mListener != null) {
                        mListener.updateApp(servAddr, port, user, password, file, fileSize);
                    }
                }

            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the UTF-8 bytes of the Base64 text, decodes them, and interprets the result as GBK. It
     * returns null for null input or any decoding failure, such as malformed Base64.
     */
    String DecodeBase64(String str) {
        String decodingStr = null;
        try {
            if (str != null) {
                byte[] results = str.getBytes("utf-8");
                decodingStr = new String(Base64.decode(results, 0, results.length, Base64.DEFAULT), "gbk");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodingStr;
    }

    /**
     * NO_WRAP keeps the output free of line breaks, so the length prefix counts only Base64
     * characters. It returns null if GB2312 is unsupported.
     */
    public static String EncodeBase64(String str) {
        String bs64 = null;
        try {
            bs64 = Base64.encodeToString(str.getBytes("gb2312"), Base64.NO_WRAP);
        } catch (final UnsupportedEncodingException e) {
        }
        return bs64;
    }

    /**
     * Returns the first of GB2312, ISO-8859-1, UTF-8 and GBK in which the string survives an
     * encode-decode round trip, or "unknow" if none does.
     */
    private String getencoding(String str) {
        String encode = "GB2312";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        encode = "ISO-8859-1";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        encode = "UTF-8";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        encode = "GBK";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "unknow";
    }

    /**
     * Every method is called on a connection thread, not the main thread, so implementations that
     * touch the UI must post to the main thread.
     */
    public interface TcpServerListener {
        public abstract void setSqlSetupInfo(Constants.SqlSettingsInfo sqlSettingsInfo);

        public abstract void setNormalInfo(Constants.NormalSetInfo normalSetInfo);

        public abstract void updateApp(String servAddr, int port, String user, String password, String file, int fileSize);

        public abstract void setAdv();
    }

    /**
     * Returns the installed package's versionName, or null if the lookup throws.
     */
    private String getVersion() {
        String version = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), 0);
            // 获取当前应用的版本名
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

}
