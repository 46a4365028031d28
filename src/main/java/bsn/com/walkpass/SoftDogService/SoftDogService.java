/*
 * Background service that owns a USBKEY_A88 dongle checker and turns each status report into a
 * broadcast. The broadcast uses action bsn.com.walkpass.softdogstatus with the extras dog_status
 * and dog_reason. A polling thread started in onCreate checks the foreground activity every 1.5 s
 * and relaunches MainActivity whenever another activity is on top and the last reported status is
 * true. Each onStartCommand runs a dongle check at once. onDestroy ends the polling loop by
 * clearing CheckRunning.
 */
package bsn.com.walkpass.SoftDogService;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import bsn.com.walkpass.MainActivity;

public class SoftDogService extends Service {
    private static final String TAG = "SoftDogService";
    private USBKEY_A88 usbkey_a88;
    /**
     * Written by the dongle listener and read by the polling thread.
     */
    private boolean DogStatus = false;
    private boolean CheckRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting as true keeps MainActivity in front until the first check reports otherwise.
        DogStatus = true;
        usbkey_a88 = new USBKEY_A88(this);
        // Must be set before checkAppRun; otherwise the loop would exit on its first test.
        CheckRunning = true;
        setUsbkey_a88Listen();
        checkAppRun();
        Log.d(TAG,"onCreate() CheckServices");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand() CheckServices");
        usbkey_a88.sheckCheckDogValid();
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread sees this only after its current sleep, so it can make one more pass up to
        // 1.5 s later.
        CheckRunning = false;
        Log.d(TAG,"onDestroy() CheckServices");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind() CheckServices");
        return null;
    }

    private void startMain(){
        Intent intent = new Intent(this,MainActivity.class);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void notifyDogStatus(boolean dogStatus, String dogReason){
        Intent intent = new Intent("bsn.com.walkpass.softdogstatus");
        intent.putExtra("dog_status", dogStatus);
        intent.putExtra("dog_reason", dogReason);
        sendBroadcast(intent);
    }

    private void setUsbkey_a88Listen(){
        usbkey_a88.setOnListern(new USBKEY_A88.USBKEY_A88_Listener() {
            @Override
            public void DogStatus(boolean isDogAvailable,String reason) {
                // The field is updated before the broadcast, so the polling thread uses the same
                // status that receivers are told.
                DogStatus = isDogAvailable;
                notifyDogStatus(isDogAvailable,reason);
            }
        });
    }

    // Brings MainActivity back to the front while the dongle is valid
    private void checkAppRun(){
        new Thread(){
            @Override
            public void run() {
                while (CheckRunning){
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE) ;
                    // Only the most recent task is requested, and its top activity is compared by
                    // class name.
                    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                    String toActivityName = cn.getClassName();
                    if (!toActivityName.equals(MainActivity.class.getName())){
                        if (DogStatus) {
                            startMain();
                        }
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                }
            }
        }.start();
    }
}
