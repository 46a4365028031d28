/*
 * Writes the Ethernet IP, DNS, gateway and netmask into the system settings database with sqlite3
 * shell commands, then reboots the device through util.execCommand. Every value is escaped before
 * it is placed inside the SQL literal and the shell's double quotes.
 */
package bsn.com.walkpass.SettupNetwork;

import android.app.smdt.SmdtManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.util.BsnLog;
import bsn.com.walkpass.util.util;

public class SettupNetwork {
    private static final String TAG = "SettupNetwork";
    private SmdtManager smdt;
    private Context mContext;
    private static final String DBPathName = "/data/data/com.android.providers.settings/databases/settings.db";
    private SQLiteDatabase sysDB;
    public SettupNetwork(Context context) {
        mContext = context;

        smdt = SmdtManager.create(mContext);

    }

    public void setLocalParam(Constants.DeviceInfo devlocaliinfo) {
        // The gateway value is stored under the name eth_route in the secure table.
        String[] commandsIP = new String[]{
            "echo \"update secure set value='"+escape(devlocaliinfo.DevIP)+"' where name='eth_ip';\" | sqlite3 "+DBPathName,
            "echo \"update secure set value='"+escape(devlocaliinfo.DevDNS)+"' where name='eth_dns';\" | sqlite3 "+DBPathName,
            "echo \"update secure set value='"+escape(devlocaliinfo.DevGateWay)+"' where name='eth_route';\" | sqlite3 "+DBPathName,
            "echo \"update secure set value='"+escape(devlocaliinfo.DevNetmask)+"' where name='eth_netmask';\" | sqlite3 "+DBPathName};
        String[] commandsOther = new String[]{"reboot"};
        BsnLog.d(TAG,"commands: "+commandsIP);
        util.execCommand(commandsIP,true);
        try {
            // The pause is 2 milliseconds.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reboots the device so that the rewritten settings are read again. Anything after this
        // call should not be expected to run.
        util.execCommand(commandsOther,true);
    }

    // Quotes a value for the SQL string literal and the surrounding shell double quotes
    private static String escape(String value) {
        // String.valueOf turns null into "null". Quotes are doubled first for SQL, and backslashes
        // are doubled next, before the escapes for ", $ and ` add their own backslashes, which
        // would otherwise be doubled again. Example: O'Neil$ becomes O''Neil\$, and the shell
        // passes O''Neil$ to sqlite3.
        return String.valueOf(value)
                .replace("'", "''")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }

}
