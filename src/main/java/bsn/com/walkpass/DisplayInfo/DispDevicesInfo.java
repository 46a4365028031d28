/*
 * Fills a panel of text views with this device's network, database, controller, ID reader, pass
 * permission, output and face server settings, then hides the panel 30 seconds later. getInstance
 * keeps one lazily built instance bound to the first Activity passed in. show writes all the texts
 * and rotates the panel for portrait, update appends to the controller line, and a Handler on the
 * constructing thread's Looper does the delayed hiding.
 */
package bsn.com.walkpass.DisplayInfo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispDevicesInfo {


    /**
     * Set once by getInstance and never cleared, so contexts passed on later calls are ignored.
     */
    private static DispDevicesInfo dispDevicesInfo = null;
    private FrameLayout devices_info;
    private TextView local_info; // 本地信息
    private TextView database_info; // 数据库信息
    private TextView controller_info; // 控制器信息
    private TextView idc_reader_info; // 读卡器信息
    private TextView passauth_info; //通行权限信息
    private TextView output_info; // 输出信息
    private TextView facedev_info; //人脸设备信息
    /**
     * Goes only to mHandler, so it need not differ from the message codes in Constants.
     */
    private final static int DISSSHOW = 2000;            //隐藏设备信息

    private Handler mHandler = null;

    /**
     * The Handler is created here, so this must run on a thread with a Looper, normally the main
     * thread.
     */
    public DispDevicesInfo(Context context) {
        devices_info = ((Activity) context).findViewById(R.id.devices_info);
        local_info = ((Activity) context).findViewById(R.id.local_info);
        database_info = ((Activity) context).findViewById(R.id.database_info);
        controller_info = ((Activity) context).findViewById(R.id.controller_info);
        idc_reader_info = ((Activity) context).findViewById(R.id.idc_reader_info);
        passauth_info = ((Activity) context).findViewById(R.id.passauth_info);
        output_info = ((Activity) context).findViewById(R.id.output_info);
        facedev_info = ((Activity) context).findViewById(R.id.facedev_info);

        devices_info.setVisibility(View.VISIBLE);
        initHandler();
    }

    public static DispDevicesInfo getInstance(Context context) {

        if (dispDevicesInfo == null) {
            dispDevicesInfo = new DispDevicesInfo(context);
        }
        return dispDevicesInfo;
    }

    /**
     * All three arguments must be non-null, and null fields print as the text null; each call
     * queues one more delayed hide, and visibility is not set again here.
     */
    public void show(Constants.DeviceInfo deviceInfo, Constants.SqlSettingsInfo sqlSettingsInfo, Constants.NormalSetInfo normalSetInfo) {

        // 0 横向显示 1-竖向显示
        if (normalSetInfo.dis_type == 1) {
            devices_info.setRotation(90f);
        } else {
            devices_info.setRotation(0f);
        }


        String idc_dev_text = "身份证读卡器工作模式：";
        // Values outside 0 to 3 leave only the label prefix.
        if (normalSetInfo.identity == 0) {
            idc_dev_text += "无";
        } else if (normalSetInfo.identity == 1) {
            idc_dev_text += "简易模式";
        } else if (normalSetInfo.identity == 2) {
            idc_dev_text += "访客验证模式";
        } else if (normalSetInfo.identity == 3) {
            idc_dev_text += "人证合一";
        }

        String faceCameraInfo = "";
        // E.g. one entry with ip cam1 and user u yields (cam1,u) followed by six spaces; a parse
        // error or missing key stops the loop and keeps the entries gathered before it.
        if (normalSetInfo.face_dev_info != null) {
            try {
                JSONArray jsonArray = new JSONArray(normalSetInfo.face_dev_info);
                for (int mm = 0; mm < jsonArray.length(); mm++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(mm);
                    faceCameraInfo += "(" + jsonObject.getString("ip") + "," + jsonObject.getString("user") + ")      ";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        local_info.setText("本机IP：" + deviceInfo.DevIP + ",  端口：" + deviceInfo.DevPort + ",  \n名称：" + deviceInfo.DevName +
                ",  网关：" + deviceInfo.DevGateWay + ",  DNS：" + deviceInfo.DevDNS);
        database_info.setText("数据库地址：" + sqlSettingsInfo.address + ", 名称：" + sqlSettingsInfo.dbname + ", 用户名： " + sqlSettingsInfo.username);
        controller_info.setText("控制器IP：" + normalSetInfo.controllerIp + "  , 端口： " + normalSetInfo.controllerPort +
                " ,默认门号：" + normalSetInfo.doorNumber + " ,型号：" + (normalSetInfo.controllerType == 2 ? "pk398" : "IP2") + "," + "  --" + ((normalSetInfo.controllerEnable) == 0 ? "已启用" : "已停用"));
        idc_reader_info.setText(idc_dev_text);
        // Each flag equal to 0 shows the allow word, any other value its forbid phrase; e.g.
        // passRegister 0, passVisitor 1 and passTemper 0 give the allow word, the visitor phrase
        // and the allow word again, run together.
        passauth_info.setText("访客通行权限    " + (((normalSetInfo.passRegister) == 0 ? "允许" : "禁止注册人员通行，") +
                ((normalSetInfo.passVisitor == 0) ? "允许" : "禁止访客预约人员通行，") + ((normalSetInfo.passTemper == 0) ? "允许" : "禁止临时人员通行")));


        //显示类型

        output_info.setText("显示类型：" +
                ((normalSetInfo.dis_type == 0) ? "7寸横屏" : ((normalSetInfo.dis_type == 1) ? "7寸竖屏" : "TV"))
                + " ,外部报警输出：" + normalSetInfo.output_server);
        facedev_info.setText("人脸识别服务器" + ((normalSetInfo.face_active) == 0 ? "已启用" : "已停用") + "   ,地址：" + normalSetInfo.face_server + "   ,账号：" +
                normalSetInfo.face_server_username + "  ，摄像头：" + faceCameraInfo);
        // 30000 ms after this call the handler hides the panel.
        mHandler.sendEmptyMessageDelayed(DISSSHOW, 30000);
    }

    /**
     * Appends to whatever the controller line shows now, so repeated calls build up until the next
     * show rewrites it.
     */
    public void update(String newStr) {
        String oldinfo = controller_info.getText().toString();
        String newInfo = oldinfo + newStr;
        controller_info.setText(newInfo);
    }


    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case DISSSHOW:
                        devices_info.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                // Returning false lets the Handler's own handleMessage run as well, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

}
