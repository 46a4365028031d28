/*
 * Checks a QR code string and returns its 8-character user ID, or null when the code is rejected.
 * A code needs at least 54 characters. Characters 10–21 hold a start time as yyMMddHHmmss, and
 * characters 22–53 hold a 32-digit MAC. The MAC must equal the uppercase hex MD5 of the first 22
 * characters, uppercased, with MACKEY appended. A non-zero start time must also place the current
 * time within five minutes after it.
 */
package bsn.com.walkpass.QrCodeReader;

import bsn.com.walkpass.util.BsnLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChechQrCodePermission {
    private static final String TAG = "ChechQrCodePermission";
    private static final int ValidTime = 300000;//生效时间为5分钟
    private static final String MACKEY = "YOUR_MAC_KEY";

    /**
     * Characters 8–9 are not extracted, but they are covered by the MAC because it spans
     * characters 0–21.
     */
    public static String check(String QrStr){
        String userIDstr = null;
        BsnLog.d(TAG,"QrStr: "+QrStr);
        if (QrStr.length()<54){
            userIDstr = null;
        }else {
            userIDstr = QrStr.substring(0,8);
            String MacID = QrStr.substring(10,22);
            String Mac = QrStr.substring(22,54);
            // An all-zero time has no time window, but every code must carry its MAC.
            if (!MacID.equals("000000000000")){
                if (!JustValid(MacID)){
                    userIDstr = null;
                }
            }
            // The comparison is case-sensitive, and byteToHex returns uppercase, so a MAC written
            // in lowercase hex is rejected. This runs even when the time check has already failed,
            // but it can only clear the ID, never restore it.
            if (!CalMD5(QrStr.substring(0,22)).equals(Mac))
                userIDstr = null;
        }
        return userIDstr;
    }

    /*
	 *计算消息摘要  MD5
	 */
    private static String CalMD5(String str){
        MessageDigest sMD5Encrypt = null;
        try {
            sMD5Encrypt = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Only the payload is uppercased; the key is appended as it stands, so "ab12" and "AB12"
        // produce the same digest.
        String encryptSrc = str.toUpperCase()+ MACKEY;  //全大写
        BsnLog.d(TAG,"encryptSrc: "+str.toUpperCase());
        sMD5Encrypt.update(encryptSrc.getBytes());
        return byteToHex(sMD5Encrypt.digest());
    }
    // b值转十六进制
    private static String byteToHex(byte[] b) {
        StringBuilder hexString = new StringBuilder();

        for (int n = 0; n < b.length; n++) {

            // Masking with 0xFF stops sign extension: byte -1 becomes "ff" rather than "ffffffff".
            String stmp = java.lang.Integer.toHexString(b[n] & 0XFF);

            // Pads single-digit values so that every byte gives two characters: 0x0A gives "a",
            // which becomes "0a". This keeps an MD5 digest at exactly 32 characters.
            if (stmp.length() == 1)
                hexString.append("0" + stmp);
            else
                hexString.append(stmp);
        }

        return hexString.toString().toUpperCase();

    }
    /*
     * 判断当前机器时间是否在指定的时间区间内
     * */
    private static boolean JustValid(String beginTime){
        boolean JVflag = false;

        Calendar now2 = Calendar.getInstance();//获得当前时间
        // Two-digit years match the yyMMddHHmmss field in the code. The current time is formatted
        // and then parsed back, which drops milliseconds, so the comparison works in whole
        // seconds.
        SimpleDateFormat format2 = new SimpleDateFormat("yyMMddHHmmss");
        String nowTime = format2.format(now2.getTime());
        try {
            Date begin = format2.parse(beginTime);
            Date now = format2.parse(nowTime);
            Date end = new Date(begin.getTime()+ValidTime);

            BsnLog.d(TAG,"begin: "+begin);
            BsnLog.d(TAG,"now: "+now);
            BsnLog.d(TAG,"end: "+end);

            // Both ends are inclusive. For a begin of 12:00:00, the end is 12:05:00; a now of
            // 12:05:00 passes and 12:05:01 fails, and so does any now before 12:00:00.
            if (begin.after(now)||end.before(now)){
                JVflag = false;
            }else {
                JVflag = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return JVflag;
    }
}
