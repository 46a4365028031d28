/*
 * Validates a USB dongle with vendor ID 13961 and product ID 34658 through ASyunew88 and reports
 * the result to one listener. A check finds the device, requests USB permission if it is missing,
 * and reads 128 characters from address 0. It then requires bit 0 of the auth field to be set and
 * the expiry date not to be in the past. Checks run 1 s after construction, every 10 minutes after
 * that through the handler, immediately on attach, and on demand through sheckCheckDogValid.
 * Detaching the dongle reports it unavailable without a read. onFinish unregisters both receivers
 * and discards the handler, so the object cannot be used afterwards.
 */
package bsn.com.walkpass.SoftDogService;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import bsn.com.walkpass.R;
import bsn.com.walkpass.util.BsnLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class USBKEY_A88 {
    private static final int DOG_VENDOR_ID = 13961;
    private static final int DOG_PRODUCT_ID = 34658;
    private static final String ReadPasswordH = "YOUR_READ_PASSWORD_H";
    private static final String ReadPasswordL = "YOUR_READ_PASSWORD_L";
    /**
     * Message code for the handler, not a duration.
     */
    private static final int CheckDogValid = 1000;
    /**
     * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    private static final int CheckDogValidInterval = 10*60*1000;

    private static final String TAG = "USBKEY_A88";
    private static final String BSN_USB_PERMISSION =
            "bsn.com.walkpass.SoftDogService.USBKEY_A88.usb_permission";

    private ASyunew88 dogReader;
    private UsbManager mUsbManager;
    /**
     * A Handler built with only a Callback binds to the constructing thread's Looper, so the
     * constructor must run on a thread that has one.
     */
    private Handler mHandler = null;
    private PendingIntent mPermissionIntent;
    private Context mContext;
    private USBKEY_A88_Listener mListener;
    private UsbDevice DevicePath;

    public interface USBKEY_A88_Listener{
        void DogStatus(boolean isAvailable,String reason);
    }
    /**
     * Call this once: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void onFinish(){
        mListener = null;
        mContext.unregisterReceiver(usbReceiver);
        mContext.unregisterReceiver(mUsbReceiver);
        if (mHandler.hasMessages(CheckDogValid)){
            mHandler.removeMessages(CheckDogValid);
        }
        mHandler = null;
    }
    public void setOnListern(USBKEY_A88_Listener listern){
        mListener = listern;
    }

    private void initHandler(){
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case CheckDogValid:
                        checkDevicesValid();
                        // Each check schedules the next one, which keeps a single 10-minute chain
                        // running.
                        mHandler.sendEmptyMessageDelayed(CheckDogValid,CheckDogValidInterval);
                        break;
                }
                return false;
            }
        });
    }

    // BroadcastReceiver when insert/remove the device USB plug into/from a USB port
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ||
                    UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);//得到USB设备信息
                // Attach and detach events for any other USB device are ignored.
                if (device.getProductId() == DOG_PRODUCT_ID && device.getVendorId() == DOG_VENDOR_ID){
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        if (mListener != null){
                            mListener.DogStatus(false,mContext.getString(R.string.nosoftdog));
                        }
                    }else {
                        // An attach runs a check at once. Removing the pending message before
                        // scheduling a new one keeps exactly one chain, so the next periodic check
                        // comes 10 minutes after the attach; without the removal, checks would run
                        // twice as often.
                        checkDevicesValid();
                        if (mHandler.hasMessages(CheckDogValid)){
                            mHandler.removeMessages(CheckDogValid);
                        }
                        mHandler.sendEmptyMessageDelayed(CheckDogValid,CheckDogValidInterval);
                    }
                }

            }
        }
    };
    // BroadcastReceiver when insert a USB device and authorize
    // to operate the device.
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BSN_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device1 = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device1 != null) {
                        }
                    }
                }
            }
        }
    };

    public USBKEY_A88(Context context){
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        dogReader = new ASyunew88(mUsbManager);

        // Register BroadCastReceiver  to receive USB attached/dettached
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(mUsbReceiver, filter);

        // get permission before using the USB device
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(BSN_USB_PERMISSION), 0);
        IntentFilter filterPermission = new IntentFilter(BSN_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filterPermission);

        initHandler();
        // Deferring the first check lets a listener set right after construction receive its
        // result.
        mHandler.sendEmptyMessageDelayed(CheckDogValid,1000);
    }

    public void sheckCheckDogValid(){
        checkDevicesValid();
    }
    //检查设备是否合法
    private void checkDevicesValid(){
        // Stores the device that getid and ReadSoftDogData read from.
        DevicePath = dogReader.FindPort(0);

        if (DevicePath == null || DevicePath.getVendorId() != DOG_VENDOR_ID ||
                DevicePath.getProductId() != DOG_PRODUCT_ID){
            if (mListener != null){
                mListener.DogStatus(false,mContext.getString(R.string.nosoftdog));
            }
        }else {

            // requestPermission returns immediately, so the read below does not wait for the
            // user's answer.
            if (!mUsbManager.hasPermission(DevicePath)) //has no permission,require USB permission.
                mUsbManager.requestPermission(DevicePath, mPermissionIntent);

            String dogdata = ReadSoftDogData();
            if (dogdata == null){
                if (mListener != null){
                    mListener.DogStatus(false,mContext.getString(R.string.nosoftdog));
                }
            }else {
                // The data must be at least 116 characters long. Characters 20–27 hold the expiry
                // date as yyyyMMdd, and characters 114–115 hold the auth value.
                String endDateStr = dogdata.substring(20,28);
                String authStr = dogdata.substring(114,116);
                // The auth value is parsed as decimal: "03" gives 3, and 3 & 1 = 1, so it passes;
                // "02" gives 2, which fails. Non-digit characters throw NumberFormatException.
                int auth = Integer.valueOf(authStr);
                if ((auth & 0x01) != 0x01){
                    if (mListener != null){
                        mListener.DogStatus(false,mContext.getString(R.string.no_softdog_auth));
                    }
                }else {
                    // Today is formatted and then parsed back to midnight, so whole days are
                    // compared: an expiry equal to today passes, and an expiry of yesterday fails.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    Calendar calendar = Calendar.getInstance();
                    String todayStr = simpleDateFormat.format(calendar.getTime());
                    try {
                        Date endData = simpleDateFormat.parse(endDateStr);
                        Date today = simpleDateFormat.parse(todayStr);
                        if (endData.before(today)){
                            if (mListener != null){
                                mListener.DogStatus(false,mContext.getString(R.string.softdog_outdate));
                            }
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (mListener != null){
                        mListener.DogStatus(true,mContext.getString(R.string.success));
                    }
                }
            }
        }
    }

    private void getid()
    {
        int ID1 = dogReader.GetID_1(DevicePath);
        if(dogReader.get_LastError()!=0)
        {
            BsnLog.d(TAG,"返回ID1错误");
            return;
        }
        int ID2 = dogReader.GetID_2(DevicePath);
        if(dogReader.get_LastError()!=0)
        {
            BsnLog.d(TAG,"返回ID2错误");
            return;
        }
        BsnLog.d(TAG,"已成功返回锁的ID号:" + Integer.toHexString(ID1)+ Integer.toHexString(ID2));
    }

    private String ReadSoftDogData(){
        short address = 0;
        short len = 0x80;
        // Reads 0x80 = 128 characters starting at address 0, using the two read password halves.
        String outString = dogReader.YReadString(address,len,ReadPasswordH,ReadPasswordL,DevicePath);
        // Any non-zero error code turns the result into null, which checkDevicesValid reports as
        // no dongle.
        if(dogReader.get_LastError()!=0)
        {
            BsnLog.d(TAG,"读字符串失败");
            outString = null;
        }
        return outString;
    }
}
