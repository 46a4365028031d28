/*
 * Persists database server, device and general settings in SharedPreferences and rebuilds
 * Constants value objects from them. Fixed defaults are supplied for keys that were never saved.
 * The local and normal fields open the same "NormalSettings" file, so edits through either one are
 * visible in both. getLocalParam reads only the name and port from preferences; it takes IP,
 * netmask, gateway and DNS from Settings.Secure keys, so those values written by setLocalParam are
 * not read back here. After onFinish nulls the preference fields, any getter or setter throws
 * NullPointerException.
 */
package bsn.com.walkpass.SysSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import bsn.com.walkpass.Constants;

public class SysSettings {
    private static final String TAG = "SysSettings";

    /**
     * Backed by the separate "DbSettings" preferences file.
     */
    private SharedPreferences sqlsettings;
    private SharedPreferences localSettings;
    private SharedPreferences normalSettings;
    private Context mContext;

    public SysSettings(Context context ){
        mContext = context;
        sqlsettings = context.getSharedPreferences("DbSettings", Context.MODE_PRIVATE);
        localSettings = context.getSharedPreferences("NormalSettings",Context.MODE_PRIVATE);
        normalSettings = context.getSharedPreferences("NormalSettings",Context.MODE_PRIVATE);
    }

    /**
     * Drops the preference references; create a new SysSettings before reading or writing again.
     */
    public void onFinish(){
        sqlsettings = null;
        localSettings = null;
        normalSettings = null;
    }

    /**
     * The password key is spelled "SqlSercerPassword" here and in getSqlServerInfo; both must
     * change together or saved passwords stop being found. commit writes synchronously, and its
     * boolean result is ignored.
     */
    public void setSqlServerInfo(Constants.SqlSettingsInfo info){
        SharedPreferences.Editor editor = sqlsettings.edit();
        editor.putString("SqlServerAddr", info.address);
        editor.putString("SqlServerDbname", info.dbname);
        editor.putString("SqlServerUsername", info.username);
        editor.putString("SqlSercerPassword", info.password);
        editor.commit();
    }

    /**
     * Each field falls back to its fixed default independently, so a partly saved set mixes stored
     * and default values.
     */
    public Constants.SqlSettingsInfo getSqlServerInfo(){
        Constants.SqlSettingsInfo info = new Constants.SqlSettingsInfo();
        info.dbname = sqlsettings.getString("SqlServerDbname", "demotest");
        info.address = sqlsettings.getString("SqlServerAddr", "192.168.2.208");
        info.username = sqlsettings.getString("SqlServerUsername", "sa");
        info.password = sqlsettings.getString("SqlSercerPassword", "<db-password>");
        return info;
    }

    /**
     * Stores the name, port and network fields in the shared "NormalSettings" file. Only LocalName
     * and LocalPort are read back by getLocalParam.
     */
    public void setLocalParam(Constants.DeviceInfo info){
        SharedPreferences.Editor editor = localSettings.edit();
        editor.putString("LocalName", info.DevName);
        editor.putString("LocalAddr", info.DevIP);
        editor.putString("LocalGateway", info.DevGateWay);
        editor.putString("LocalNetmask", info.DevNetmask);
        editor.putInt("LocalPort",info.DevPort);
        editor.putString("LocalDns",info.DevDNS);
        editor.commit();
    }

    /**
     * Settings.Secure.getString returns null for a key that does not exist, so the four network
     * fields can be null on a device without those eth_* entries.
     */
    public Constants.DeviceInfo getLocalParam(){
        Constants.DeviceInfo deviceInfo = new Constants.DeviceInfo();
        deviceInfo.DevName = localSettings.getString("LocalName", "人员通道");
        deviceInfo.DevPort = localSettings.getInt("LocalPort", 5768);

        deviceInfo.DevIP = Settings.Secure.getString(mContext.getContentResolver(), "eth_ip");
        deviceInfo.DevNetmask = Settings.Secure.getString(mContext.getContentResolver(), "eth_netmask");
        deviceInfo.DevGateWay = Settings.Secure.getString(mContext.getContentResolver(), "eth_route");
        deviceInfo.DevDNS = Settings.Secure.getString(mContext.getContentResolver(), "eth_dns");
        return deviceInfo;
    }

    /**
     * Several keys differ from the field names; for example, identity is stored under
     * "identity_use" and face_server_username under "face_server_user". Any renamed key must also
     * change in getNormalSetInfo.
     */
    public void setNormalInfo(Constants.NormalSetInfo info){
        SharedPreferences.Editor editor = normalSettings.edit();
        editor.putInt("controllerEnable",info.controllerEnable);
        editor.putString("controllerIP",info.controllerIp);
        editor.putInt("controllerPort",info.controllerPort);
        editor.putInt("doorNumber",info.doorNumber);
        editor.putInt("controllerType",info.controllerType);
        editor.putInt("qrCom",info.qrCom);
        editor.putInt("qrMode",info.qrMode);
        editor.putInt("passRegister",info.passRegister);
        editor.putInt("passVisitor",info.passVisitor);
        editor.putInt("passTemper",info.passTemper);
        editor.putInt("identity_use",info.identity);
        editor.putInt("dis_type",info.dis_type);
        editor.putInt("face_active",info.face_active);
        editor.putString("face_server",info.face_server);
        editor.putString("face_server_user",info.face_server_username);
        editor.putString("face_server_pwd",info.face_server_password);
        editor.putString("face_dev_info",info.face_dev_info);
        editor.putString("output_server",info.output_server);
        editor.putString("title_text",info.title_text);
        editor.commit();
    }

    /**
     * Most string fields default to an empty string, but face_dev_info defaults to null. The TCP
     * reply checks for null before parsing it as a JSON array.
     */
    public Constants.NormalSetInfo getNormalSetInfo(){
        Constants.NormalSetInfo info = new Constants.NormalSetInfo();
        info.controllerEnable = normalSettings.getInt("controllerEnable",1);
        info.controllerIp = normalSettings.getString("controllerIP", "192.168.100.238");
        info.controllerPort = normalSettings.getInt("controllerPort",8001);
        info.controllerType = normalSettings.getInt("controllerType", 0);
        info.doorNumber = normalSettings.getInt("doorNumber", 1);
        info.qrCom = normalSettings.getInt("qrCom",1);
        info.qrMode = normalSettings.getInt("qrMode", 0);
        info.passRegister = normalSettings.getInt("passRegister", 1);
        info.passVisitor = normalSettings.getInt("passVisitor", 1);
        info.passTemper = normalSettings.getInt("passTemper", 1);
        info.identity = normalSettings.getInt("identity_use", 0);
        info.dis_type = normalSettings.getInt("dis_type", 0);
        info.face_active = normalSettings.getInt("face_active",1);
        info.face_server = normalSettings.getString("face_server", "");
        info.face_server_username = normalSettings.getString("face_server_user", "");
        info.face_server_password = normalSettings.getString("face_server_pwd", "");
        info.face_dev_info = normalSettings.getString("face_dev_info",null);
        info.output_server = normalSettings.getString("output_server","");
        info.title_text = normalSettings.getString("title_text","星辰视频流人脸识别系统");
        return info;
    }
}
