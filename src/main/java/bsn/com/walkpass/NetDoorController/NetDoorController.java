/*
 * Drives a networked door controller over one TCP socket. A worker thread connects and sends a
 * start command, a reader thread turns incoming frames into card numbers, and a main-looper
 * Handler drops repeated reads and reports the rest to a listener. controllerType picks one of
 * three frame formats for opening relays, setting the controller clock and parsing card frames. A
 * successful open command or clock write arms a 60 s SOCKET_DISCONNECTED message, and any bytes
 * received cancel it. If it fires, or a periodic ADJ_TIME clock write fails, the socket is dropped
 * and initSocket connects again. Call setOnListen after construction to get events, and onFinish
 * to stop the reader, drop queued messages and close the socket.
 */
package bsn.com.walkpass.NetDoorController;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.util.BsnLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one connection at a time in socket; every reconnect path replaces it through initSocket
 * instead of reopening the old one.
 */
public class NetDoorController {
    private static final String TAG = "NetDoorController";
    private NetDoorControllerListener mListener;
    /**
     * Static, like address, port and Readrunning, so all instances share it; constructing a later
     * instance changes the type, host and port seen by an earlier one. 2 selects the PK frames, 1
     * the IPS frames, and any other value the ASCII-hex frames.
     */
    private static int controllerType = 1;//默认是bsn 控制器

    /**
     * Written by initSocket's worker and the main looper and read by the reader thread; null after
     * a failed connect or a forced reset until the next connect succeeds.
     */
    private Socket socket;
    private static String address;
    private static int port;
    private Handler mHandler;
    private Context context;
    /**
     * Keeps the reader loop in getUploadInfo alive; set true when SOCKET_CONNECTED starts a
     * reader, and false by initSocket, SOCKET_DISCONNECTED and onFinish.
     */
    private static boolean Readrunning;
    private static final String CARDNUM = "cardNum";
    private static final String TIME = "time";
    /**
     * Seconds within which a repeated read of the same card is dropped by ignoreCardNumber.
     */
    private static final int CARDIGNOREINTERVAL = 3;
    /**
     * Each entry maps CARDNUM to the hex card string and TIME to the boxed seconds of its last
     * accepted read.
     */
    private List<Map<String, Object>> cardlist;

    /**
     * The handler is built before initSocket because the connect thread posts to it, and address,
     * port and type are stored first because that thread and setUpload read them. No listener is
     * set yet, so a connect that fails before setOnListen is called is reported to no one.
     */
    public NetDoorController(Context mcontext, String maddress, int mport,int type) {
        context = mcontext;
        inithandler(context);
        cardlist = new ArrayList<Map<String, Object>>();
        address = maddress;
        port = mport;
        controllerType = type;
        initSocket();
    }

    public void onFinish() {
        // Cleared first so the reader leaves its loop at its next check; closing the socket below
        // makes a blocked read throw, so the reader reaches that check.
        Readrunning = false;
        if (mHandler != null) {
            if (mHandler.hasMessages(SOCKET_CONNECTED)) {
                mHandler.removeMessages(SOCKET_CONNECTED);
            }
            if (mHandler.hasMessages(RECEIVE_CARD)) {
                mHandler.removeMessages(RECEIVE_CARD);
            }
            if (mHandler.hasMessages(SOCKET_DISCONNECTED)) {
                mHandler.removeMessages(SOCKET_DISCONNECTED);
            }
            if (mHandler.hasMessages(ADJ_TIME)) {
                mHandler.removeMessages(ADJ_TIME);
            }

            // With mHandler null, a connect still running in initSocket closes its new socket and
            // schedules no ADJ_TIME.
            mHandler = null;
        }
        mListener = null;
        if (cardlist != null) {
            cardlist.clear();
            cardlist = null;
        }
        try {
            if (socket != null) {
                // Closing also makes a read blocked in the reader thread throw.
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void open(final int doornumber) {
        // 1, 2, 4, 8 分别是每路继电器
        BsnLog.d(TAG, "socket: " + socket);
        BsnLog.d(TAG, "socket.isConnected(): " + (socket != null && socket.isConnected()));
        // Dispatches by controllerType as adjustTime does: 2 goes to openPK, 1 to openBSN_IPS, and
        // any other value to openBSN. Nothing is sent and nothing is reported when socket is null
        // or not connected. The chosen method runs on the caller's thread and blocks it for at
        // least 600 ms through its two sleeps.
        if (socket != null && socket.isConnected()) {
            if (controllerType == 2) {
                openPK(doornumber);
            } else if (controllerType == 1){
                openBSN_IPS(doornumber);
            }else {
                openBSN(doornumber);
            }
        }
    }

    /**
     * A failed write or an interrupted sleep is reported as ControllerInitError on the calling
     * thread, not on the main looper.
     */
    private void openBSN(int doornumber) {
        byte[] buffer = null;
        // Sends the ASCII characters of a fixed string: 1 picks the first one, and every other
        // doornumber, including 2, 4 and 8, picks the second.
        if (doornumber == 1) {
            buffer = ("FFF80EFF0000000101F1").getBytes();
        } else {
            buffer = ("FFF80EFF0000000102F2").getBytes();
        }

        OutputStream outputStream;
        try {
            Thread.sleep(100);
            outputStream = socket.getOutputStream();
            outputStream.write(buffer, 0, buffer.length);
            outputStream.flush();
            Thread.sleep(500);
        } catch (IOException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.ControllerInitError();
            }
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.ControllerInitError();
            }
            return;
        }
        // This arms the same 60 s no-reply watchdog as adjustTime. It is not armed when the
        // write fails.
        mHandler.sendEmptyMessageDelayed(SOCKET_DISCONNECTED, 60000);
    }

    /**
     * Builds a 32-byte binary frame whose bytes 0 to 11 are set while 12 to 31 stay zero. Errors
     * and the watchdog are handled as in openBSN.
     */
    private void openBSN_IPS(int doornumber) {
        BsnLog.d(TAG, "openBSN_IPS, doornumber:" + doornumber);
        byte[] buffer = new byte[32];
        buffer[0] = (byte) 0xF8;
        buffer[1] = 0x20;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        buffer[6] = 0x00;
        buffer[7] = 0x00;
        buffer[8] = 0x01;
        // Only bytes 2, 3, 9, 10 and 11 depend on doornumber. 8, 4 and 2 have their own values,
        // and every other number, not only 1, takes the last branch with byte 9 set to 0x01.
        if (doornumber == 8) {
            buffer[2] = 0x1d;
            buffer[3] = (byte) 0xd5;
            buffer[9] = 0x08;
            buffer[10] = 0x46;
            buffer[11] = (byte) 0xdc;
        } else if (doornumber == 4) {
            buffer[2] = 0x2b;
            buffer[3] = 0x5e;
            buffer[9] = 0x04;
            buffer[10] = (byte) 0xa1;
            buffer[11] = (byte) 0x91;
        } else if (doornumber == 2) {
            buffer[2] = 0x4e;
            buffer[3] = 0x0e;
            buffer[9] = 0x02;
            buffer[10] = (byte) 0xee;
            buffer[11] = (byte) 0xc6;
        } else {
            buffer[2] = 0x2e;
            buffer[3] = (byte) 0xd0;
            buffer[9] = 0x01;
            buffer[10] = 0x20;
            buffer[11] = (byte) 0xFB;
        }


        OutputStream outputStream;
        try {
            Thread.sleep(100);
            outputStream = socket.getOutputStream();
            outputStream.write(buffer, 0, buffer.length);
            outputStream.flush();
            Thread.sleep(500);
        } catch (IOException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.ControllerInitError();
            }
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.ControllerInitError();
            }
            return;
        }
        mHandler.sendEmptyMessageDelayed(SOCKET_DISCONNECTED, 60000);
    }

    /**
     * Same 32-byte layout as openBSN_IPS but with a different head byte and zeros in bytes 2 to 7.
     */
    private void openPK(int doornumber) {
        byte[] buffer = new byte[32];
        buffer[0] = 0x7E;
        buffer[1] = 0x20;
        buffer[2] = 0x00;
        buffer[3] = 0x00;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        buffer[6] = 0x00;
        buffer[7] = 0x00;
        buffer[8] = 0x01;

        // Unlike openBSN_IPS, a doornumber other than 1, 2, 4 or 8 leaves bytes 9 to 11 zero, and
        // the frame is still sent.
        if (doornumber == 1) {
            buffer[9] = 0x01;
            buffer[10] = (byte) 0x84;
            buffer[11] = (byte) 0xEC;
        } else if (doornumber == 2) {
            buffer[9] = 0x02;
            buffer[10] = (byte) 0xB4;
            buffer[11] = (byte) 0x8F;
        } else if (doornumber == 4) {
            buffer[9] = 0x04;
            buffer[10] = (byte) 0xD4;
            buffer[11] = 0x49;
        } else if(doornumber == 8){
            buffer[9] = 0x08;
            buffer[10] = 0x15;
            buffer[11] = (byte) 0xC5;
        }

        OutputStream outputStream;
        try {
            Thread.sleep(100);
            outputStream = socket.getOutputStream();
            outputStream.write(buffer, 0, buffer.length);
            outputStream.flush();
            Thread.sleep(500);
        } catch (IOException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.ControllerInitError();
            }
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.ControllerInitError();
            }
            return;
        }
        mHandler.sendEmptyMessageDelayed(SOCKET_DISCONNECTED, 60000);
    }

    /**
     * Callbacks run on whichever thread raises them, so ControllerInitError can arrive off the
     * main thread.
     */
    public void setOnListen(NetDoorControllerListener l) {
        mListener = l;
    }

    /**
     * Binds the handler to the main looper, so every case below runs on the main thread one
     * message at a time, while the worker threads only post to it.
     */
    private void inithandler(Context context) {
        mHandler = new Handler(context.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted by initSocket after setUpload has written, so each successful connect
                    // starts exactly one reader here.
                    case SOCKET_CONNECTED:
                        getUploadInfo();
                        mListener.ControllerConnectionState(true);
                        break;
                    // msg.obj is the hex card string from hexToChar and arg1 is the open flag, 0
                    // or 0x80. arg2 holds a door number only for the ASCII-hex type and is not
                    // passed on.
                    case RECEIVE_CARD:
                        if (mListener != null) {
                            String cardnumber = msg.obj.toString();
                            BsnLog.d(TAG, "cardnumber: " + cardnumber);
                            if (!ignoreCardNumber(cardnumber)) {
                                BsnLog.d(TAG, "card number: " + cardnumber + "   accept ... ... "
                                        + " " + getCurSeconds());
                                mListener.GetOneCard(cardnumber, msg.arg1);
                            }
                        }
                        break;
                    // Reached when no bytes arrive within 60 s of a write, because the reader
                    // removes this message on every read.
                    case SOCKET_DISCONNECTED:
                        if (mListener != null) {
                            mListener.ControllerConnectionState(false);
                        }
                        // Together with the close below, this ends the current reader: its blocked
                        // read throws and the loop then sees false.
                        Readrunning = false;
                        try {
                            if (socket != null)
                                socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // initSocket schedules the next ADJ_TIME; one due now would connect again.
                        mHandler.removeMessages(ADJ_TIME);
                        initSocket();
                        break;

                    // Runs every Constants.ADJ_TIME_INTERVAL milliseconds as both clock sync and
                    // link check: a connected socket gets adjustTime, and otherwise a new connect
                    // starts.
                    case ADJ_TIME:
                        try {
                            if (socket != null && socket.isConnected()) {
                                adjustTime();
                            } else {
                                socket = null;
                                if (mListener != null) {
                                    mListener.ControllerConnectionState(false);
                                }
                                initSocket();
                            }
                        } catch (Exception e) {
                            // Anything adjustTime throws, a NullPointerException included, is
                            // treated as a lost link and leads to a reconnect.
                            BsnLog.d(TAG, "ADJ_TIME error : " + e);
                            e.printStackTrace();
                            try {
                                if (socket != null)
                                    socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            socket = null;
                            if (mListener != null) {
                                mListener.ControllerConnectionState(false);
                            }
                            initSocket();
                        }

                        // This branch and initSocket's worker each queue ADJ_TIME only when none
                        // is pending, so whichever runs second sees the other's message and adds
                        // none.
                        if (!mHandler.hasMessages(ADJ_TIME)) {
                            mHandler.sendEmptyMessageDelayed(ADJ_TIME, Constants.ADJ_TIME_INTERVAL);
                        }
                        break;

                    default:
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, which does nothing for a
                // plain Handler.
                return false;
            }
        });
    }

    /**
     * Drops repeated reads of one card. Returns true (ignore) while the same number was first
     * accepted no more than CARDIGNOREINTERVAL seconds ago. Ignored reads do not refresh the
     * stored time. Example with swipes at t=0, 2, 5, 6, 7: 0 is accepted and stored, 2 is ignored,
     * 5 is accepted and its time stored, and 6 and 7 are ignored. This
     * runs only on the main looper, from RECEIVE_CARD. An entry for a card that is never seen
     * again stays in the list until onFinish.
     */
    private boolean ignoreCardNumber(String cardnumber) {
        // Wall-clock seconds: if the device clock is set back, nowSeconds - lasttime stays at or
        // below 3 and the card stays ignored until the clock passes lasttime + 3 again.
        long nowSeconds = getCurSeconds();
        boolean exist = false;
        int mm;
        for (mm = 0; mm < cardlist.size(); mm++) {
            // Linear search, so the cost grows with each distinct card seen since construction.
            if (cardlist.get(mm).get(CARDNUM).equals(cardnumber)) {
                exist = true;
                // TIME holds a boxed Long; toString followed by Long.valueOf reads it back as a
                // number.
                long lasttime = Long.valueOf(cardlist.get(mm).get(TIME).toString());
                if ((nowSeconds - lasttime) > CARDIGNOREINTERVAL) {
                    // expired entry: the read is accepted and its time stored
                    cardlist.get(mm).put(TIME, nowSeconds);
                    return false;
                }
                // Inside the interval, exist stays true, so the read is ignored and its stored
                // time is left as it is.
                break;
            }
        }
        // A first sighting returns false (accepted) and starts its own window.
        if (!exist) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(CARDNUM, cardnumber);
            map.put(TIME, nowSeconds);
            cardlist.add(map);
        }
        return exist;
    }

    /**
     * Seconds since the epoch, truncated, so two reads within the same second differ by 0.
     */
    private long getCurSeconds() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Requires a non-null socket; a null one throws NullPointerException.
     */
    private boolean checkScoketState() {
        return socket.isConnected();
    }

    private void adjustTime() {
        // Types 1 and 2 send all 32 bytes of msg, which is the 18-byte frame followed by 14 zeros.
        // Other types replace msg with toChar's 64-byte array, which holds 32 hex characters for
        // the 16-byte frame followed by 32 zero bytes, and send all of it.
        byte[] msg = new byte[32];
        int ret;
        if (controllerType == 2) {
            packAdjustTimeDataPK(msg);
        } else if (controllerType == 1){
            packAdjustTimeDataIPS(msg);
        }else {
            ret = packAdjustTimeData(msg);
            msg = toChar(msg, ret);
        }

        // On success the watchdog is armed and the method returns. A null or closed socket or a
        // failed write falls through to the reset below.
        if (socket != null && !socket.isClosed()) {
            try {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(msg, 0, msg.length);
                outputStream.flush();
                mHandler.sendEmptyMessageDelayed(SOCKET_DISCONNECTED, 60000);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        if (mListener != null) {
            mListener.ControllerConnectionState(false);
        }
        // The listener hears false here and true again from SOCKET_CONNECTED once the new connect
        // succeeds.
        initSocket();
    }

    /**
     * Fills a 16-byte binary frame: bytes 0 to 7 are fixed, 8 to 14 hold the date and time, and 15
     * is an XOR check. adjustTime then spells the frame as 32 hex characters through toChar.
     */
    private int packAdjustTimeData(byte[] msg) {
        int mm;
        // Local time in the device's default time zone.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is sent unconverted;
        // as a single digit it is already the same in BCD.
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        byte Xor = 0;

        // Two-digit BCD puts the tens in the high nibble and the units in the low one. For 2024,
        // year %= 100 gives 24, then 2 * 16 + 4 = 36, which is 0x24; minute 59 becomes 5 * 16 + 9
        // = 89, which is 0x59. Every field is below 100, so each fits in one byte.
        year %= 100;
        year = year / 10 * 16 + year % 10;
        month = month / 10 * 16 + month % 10;
        day = day / 10 * 16 + day % 10;
        hour = hour / 10 * 16 + hour % 10;
        minute = minute / 10 * 16 + minute % 10;
        second = second / 10 * 16 + second % 10;

        msg[0] = (byte) 0xFF;//head
        msg[1] = (byte) 0xF8;
        msg[2] = 0x03;
        msg[3] = (byte) 0xFF;
        msg[4] = 0x00;
        msg[5] = 0x00;
        msg[6] = 0x00;
        msg[7] = 0x07;
        msg[8] = (byte) (year & 0xFF);
        msg[9] = (byte) (month & 0xFF);
        msg[10] = (byte) (day & 0xff);
        msg[11] = (byte) (weekday & 0xff);
        msg[12] = (byte) (hour & 0xff);
        msg[13] = (byte) (minute & 0xff);
        msg[14] = (byte) (second & 0xff);
        // Starting at 2 leaves the two head bytes out of the check. XOR does not depend on order,
        // so only the set of bytes in the range matters.
        for (mm = 2; mm < 15; mm++) {
            Xor = (byte) (msg[mm] ^ Xor);
        }
        msg[15] = (byte) (Xor & 0xff);
        return 16;
    }

    /**
     * Fills an 18-byte frame: bytes 0 to 8 hold a fixed head and address, 9 to 15 hold the BCD
     * date and time laid out as in packAdjustTimeData, and 16 and 17 hold a table-driven 16-bit
     * check over bytes 1 to 15, high byte first.
     */
    private int packAdjustTimeDataPK(byte[] msg) {
        long data;
        long crc = 0;
        long[] crc_ta = {0x0000, 0x1021, 0x2042, 0x3063, 0x4084,
                0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b,
                0xc18c, 0xd1ad, 0xe1ce, 0xf1ef, 0x1231, 0x0210, 0x3273,
                0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6, 0x9339, 0x8318,
                0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de, 0x2462,
                0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
                0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac,
                0xd58d, 0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6,
                0x5695, 0x46b4, 0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df,
                0xe7fe, 0xd79d, 0xc7bc, 0x48c4, 0x58e5, 0x6886, 0x78a7,
                0x0840, 0x1861, 0x2802, 0x3823, 0xc9cc, 0xd9ed, 0xe98e,
                0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b, 0x5af5, 0x4ad4,
                0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12, 0xdbfd,
                0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
                0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60,
                0x1c41, 0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b,
                0x8d68, 0x9d49, 0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13,
                0x2e32, 0x1e51, 0x0e70, 0xff9f, 0xefbe, 0xdfdd, 0xcffc,
                0xbf1b, 0xaf3a, 0x9f59, 0x8f78, 0x9188, 0x81a9, 0xb1ca,
                0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f, 0x1080, 0x00a1,
                0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067, 0x83b9,
                0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
                0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277,
                0x7256, 0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f,
                0xd52c, 0xc50d, 0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466,
                0x6447, 0x5424, 0x4405, 0xa7db, 0xb7fa, 0x8799, 0x97b8,
                0xe75f, 0xf77e, 0xc71d, 0xd73c, 0x26d3, 0x36f2, 0x0691,
                0x16b0, 0x6657, 0x7676, 0x4615, 0x5634, 0xd94c, 0xc96d,
                0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab, 0x5844,
                0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
                0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb,
                0xbb9a, 0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0,
                0x2ab3, 0x3a92, 0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa,
                0xad8b, 0x9de8, 0x8dc9, 0x7c26, 0x6c07, 0x5c64, 0x4c45,
                0x3ca2, 0x2c83, 0x1ce0, 0x0cc1, 0xef1f, 0xff3e, 0xcf5d,
                0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8, 0x6e17, 0x7e36,
                0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0};

        // Same local time and BCD conversion as packAdjustTimeData.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);


        year %= 100;
        year = year / 10 * 16 + year % 10;
        month = month / 10 * 16 + month % 10;
        day = day / 10 * 16 + day % 10;
        hour = hour / 10 * 16 + hour % 10;
        minute = minute / 10 * 16 + minute % 10;
        second = second / 10 * 16 + second % 10;

        msg[0] = 0x7E;//head
        msg[1] = 0x11;
        msg[2] = 0x12;//address
        msg[3] = 0x34;
        msg[4] = 0x12;
        msg[5] = 0x34;
        msg[6] = 0x56;
        msg[7] = 0x00;
        msg[8] = 0x07;

        msg[9] = (byte) (year & 0xFF);
        msg[10] = (byte) (month & 0xFF);
        msg[11] = (byte) (day & 0xff);
        msg[12] = (byte) (weekday & 0xff);
        msg[13] = (byte) (hour & 0xff);
        msg[14] = (byte) (minute & 0xff);
        msg[15] = (byte) (second & 0xff);

        // Each step shifts crc left by a byte and XORs in the table entry picked by the next
        // message byte XOR the previous bits 8 to 15. crc is never masked and grows past 16 bits,
        // but the byte cast keeps only bits 8 to 15 for the index and the new low 16 bits depend
        // only on the old low 16. The written result therefore equals a masked 16-bit computation.
        for (int mm = 1; mm <= 15; mm++) {
            data = crc >> 8;
            crc = crc * 256;
            // Both operands are sign-extended to int, and & 0xff cuts their XOR back to a valid
            // index from 0 to 255.
            crc = crc ^ crc_ta[(msg[mm] ^ (byte) (data)) & 0xff];
        }

        // Bits above 15 are dropped here.
        msg[16] = (byte) ((crc >> 8) & 0xFF);
        msg[17] = (byte) (crc & 0xFF);

        return 18;
    }

    /**
     * Same as packAdjustTimeDataPK except head byte 0. Because the check starts at byte 1, both
     * packers give identical check bytes for the same second.
     */
    private int packAdjustTimeDataIPS(byte[] msg) {
        long data;
        long crc = 0;
        long[] crc_ta = {0x0000, 0x1021, 0x2042, 0x3063, 0x4084,
                0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b,
                0xc18c, 0xd1ad, 0xe1ce, 0xf1ef, 0x1231, 0x0210, 0x3273,
                0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6, 0x9339, 0x8318,
                0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de, 0x2462,
                0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
                0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac,
                0xd58d, 0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6,
                0x5695, 0x46b4, 0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df,
                0xe7fe, 0xd79d, 0xc7bc, 0x48c4, 0x58e5, 0x6886, 0x78a7,
                0x0840, 0x1861, 0x2802, 0x3823, 0xc9cc, 0xd9ed, 0xe98e,
                0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b, 0x5af5, 0x4ad4,
                0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12, 0xdbfd,
                0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
                0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60,
                0x1c41, 0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b,
                0x8d68, 0x9d49, 0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13,
                0x2e32, 0x1e51, 0x0e70, 0xff9f, 0xefbe, 0xdfdd, 0xcffc,
                0xbf1b, 0xaf3a, 0x9f59, 0x8f78, 0x9188, 0x81a9, 0xb1ca,
                0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f, 0x1080, 0x00a1,
                0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067, 0x83b9,
                0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
                0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277,
                0x7256, 0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f,
                0xd52c, 0xc50d, 0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466,
                0x6447, 0x5424, 0x4405, 0xa7db, 0xb7fa, 0x8799, 0x97b8,
                0xe75f, 0xf77e, 0xc71d, 0xd73c, 0x26d3, 0x36f2, 0x0691,
                0x16b0, 0x6657, 0x7676, 0x4615, 0x5634, 0xd94c, 0xc96d,
                0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab, 0x5844,
                0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
                0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb,
                0xbb9a, 0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0,
                0x2ab3, 0x3a92, 0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa,
                0xad8b, 0x9de8, 0x8dc9, 0x7c26, 0x6c07, 0x5c64, 0x4c45,
                0x3ca2, 0x2c83, 0x1ce0, 0x0cc1, 0xef1f, 0xff3e, 0xcf5d,
                0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8, 0x6e17, 0x7e36,
                0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0};

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);


        year %= 100;
        year = year / 10 * 16 + year % 10;
        month = month / 10 * 16 + month % 10;
        day = day / 10 * 16 + day % 10;
        hour = hour / 10 * 16 + hour % 10;
        minute = minute / 10 * 16 + minute % 10;
        second = second / 10 * 16 + second % 10;

        msg[0] = (byte) 0xF8;//head
        msg[1] = 0x11;
        msg[2] = 0x12;//address
        msg[3] = 0x34;
        msg[4] = 0x12;
        msg[5] = 0x34;
        msg[6] = 0x56;
        msg[7] = 0x00;
        msg[8] = 0x07;

        msg[9] = (byte) (year & 0xFF);
        msg[10] = (byte) (month & 0xFF);
        msg[11] = (byte) (day & 0xff);
        msg[12] = (byte) (weekday & 0xff);
        msg[13] = (byte) (hour & 0xff);
        msg[14] = (byte) (minute & 0xff);
        msg[15] = (byte) (second & 0xff);

        for (int mm = 1; mm <= 15; mm++) {
            data = crc >> 8;
            crc = crc * 256;
            crc = crc ^ crc_ta[(msg[mm] ^ (byte) (data)) & 0xff];
        }

        msg[16] = (byte) ((crc >> 8) & 0xFF);
        msg[17] = (byte) (crc & 0xFF);

        return 18;
    }

    /**
     * Joins Integer.toHexString of each byte with no separator or padding, so 0x05 logs as 5.
     * Bytes of 0x80 or more are sign-extended, so 0xF8 logs as fffffff8.
     */
    private void LogMsg(byte[] msg, int Length) {
        String str = "";
        for (int mm = 0; mm < Length; mm++) {
            str += Integer.toHexString(msg[mm]);
        }
        BsnLog.d(TAG, "LogMsg::::  " + str);
    }



    /**
     * Maps an ASCII digit (48 to 57) to its digit string and 65 to 69 to A to E. Every other
     * value, including 'F' and lowercase letters, gives F.
     */
    private String toChar(byte b) {
        String ret;

        if (48 <= b && b <= 57) {
            ret = String.valueOf((b - 48));
        } else if (b == 65) {
            ret = "A";
        } else if (b == 66) {
            ret = "B";
        } else if (b == 67) {
            ret = "C";
        } else if (b == 68) {
            ret = "D";
        } else if (b == 69) {
            ret = "E";
        } else {
            ret = "F";
        }

        return ret;
    }

    /**
     * Spells the first len bytes as uppercase hex ASCII, high nibble first, into a new 64-byte
     * array. len must be at most 32, and positions from len * 2 onward stay zero. For 0xF8, the
     * high nibble 15 gives 70 ('F') and the low nibble 8 gives 56 ('8').
     */
    private byte[] toChar(byte[] cmdHex, int len) {
        byte[] cmdchar = new byte[64];

        for (int mm = 0; mm < len; mm++) {
            // The & 0x0F after the arithmetic shift drops the sign bits, so hSe is 0 to 15 for
            // negative bytes too.
            byte hSe = (byte) ((cmdHex[mm] >> 4) & 0x0F);
            byte lSe = (byte) (cmdHex[mm] & 0x0F);

            if (0 <= hSe && hSe <= 9) {
                cmdchar[mm * 2] = (byte) (hSe + 48);
            } else if (10 <= hSe && hSe <= 15) {
                cmdchar[mm * 2] = (byte) ((hSe - 10) + 65);
            } else {
                cmdchar[mm * 2] = 70;
            }

            if (0 <= lSe && lSe <= 9) {
                cmdchar[mm * 2 + 1] = (byte) (lSe + 48);
            } else if (10 <= lSe && lSe <= 15) {
                cmdchar[mm * 2 + 1] = (byte) ((lSe - 10) + 65);
            } else {
                cmdchar[mm * 2 + 1] = 70;
            }
        }

        return cmdchar;
    }

    /**
     * Each call starts a new thread that waits in the Socket constructor until the connect
     * finishes or fails. port must be within 0 to 65535, because the constructor rejects other
     * values with an IllegalArgumentException, which is not an IOException.
     */
    private void initSocket() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Cleared before the blocking connect, so open sees no socket and a running
                    // reader leaves its loop at its next check.
                    socket = null;
                    Readrunning = false;
                    BsnLog.d(TAG, "init socket,address:" + address + " , port: " + port);
                    socket = new Socket(address, port);
                    // If onFinish ran during the connect, mHandler is null and the new socket is
                    // closed at once.
                    if (mHandler != null) {
                        setUpload();
                        mHandler.sendEmptyMessage(SOCKET_CONNECTED);
                    } else {
                        socket.close();
                    }
                } catch (IOException e) {
                    // Covers unknown hosts and refused connects; ControllerInitError is called on
                    // this worker thread.
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.ControllerInitError();
                    }
                    socket = null;
                }
                // Runs after both success and failure, so a failed connect is retried when
                // ADJ_TIME next finds no connected socket.
                if (mHandler != null && !mHandler.hasMessages(ADJ_TIME)) {
                    mHandler.sendEmptyMessageDelayed(ADJ_TIME, Constants.ADJ_TIME_INTERVAL);
                }
            }
        }.start();
    }

    /**
     * Types 1 and 2 get the five raw bytes AA AA 03 01 BB, followed by 27 zero bytes. Other types
     * get the same values as 10 ASCII characters. This runs on initSocket's worker, off the main
     * looper, right after the connect, and a failed write is only logged.
     */
    private void setUpload() {
        byte[] buffer = new byte[32];
        if (controllerType == 2 || controllerType == 1) {
            buffer[0] = (byte) 0xAA;
            buffer[1] = (byte) 0xAA;
            buffer[2] = (byte) 0x03;
            buffer[3] = (byte) 0x01;
            buffer[4] = (byte) 0xBB;
        } else {
            // getBytes returns a 10-byte array that replaces the 32-byte one, so exactly 10 bytes
            // are written.
            buffer = ("AAAA0301BB").getBytes();
        }
        BsnLog.d(TAG, "setUpload ... ...   ");
        OutputStream outputStream;
        try {
            outputStream = socket.getOutputStream();
            outputStream.write(buffer, 0, buffer.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            BsnLog.d(TAG, "setUpload error ... ...");
        }

    }

    /**
     * {0x12, 0xAB, 0x00, 0x05} gives 12AB0005. The & 0xFF before the shift keeps the index within
     * 0 to 15 for negative bytes.
     */
    private String hexToChar(byte[] bs) {
        StringBuilder vStringBuilder = new StringBuilder();
        char[] mChars = "0123456789ABCDEF".toCharArray();
        for (int i = 0; i < bs.length; i++) {
            vStringBuilder.append(mChars[(bs[i] & 0xFF) >> 4]);
            vStringBuilder.append(mChars[bs[i] & 0x0F]);
        }
        return vStringBuilder.toString().trim();
    }

    private void getUploadInfo() {
        // Set on the main looper before the thread starts, after initSocket's worker has already
        // cleared it.
        Readrunning = true;
        new Thread() {
            public void run() {
                int readbytes;
                byte[] buffer = new byte[32];

                InputStream in;
                // Each read of up to 32 bytes is parsed as one frame, of the bytes it read only.
                // The reader stops when the controller ends the link (read returns -1). Exceptions,
                // including reads on a socket closed by SOCKET_DISCONNECTED, are logged, and the
                // loop then rechecks Readrunning.
                while (Readrunning) {
                    try {
                        in = socket.getInputStream();
                        readbytes = in.read(buffer);
                        if (readbytes < 0) {
                            break;
                        }
                        LogMsg(buffer, readbytes);
                        // Any bytes from the controller cancel the pending watchdog, so the link
                        // counts as alive when a reply comes within 60 s of a write.
                        if (mHandler.hasMessages(SOCKET_DISCONNECTED)) {
                            mHandler.removeMessages(SOCKET_DISCONNECTED);
                        }

                        while (readbytes > 0) {
                            if (controllerType == 2) {
                                // buffer is reused and may still hold older bytes past readbytes,
                                // so the parser gets a copy of only this read's bytes.
                                getCardNumner_PK(Arrays.copyOf(buffer, readbytes));
                            } else if (controllerType == 1) {
                                getCardNumner_IPS(Arrays.copyOf(buffer, readbytes));
                            } else {
                                getCardNumber(Arrays.copyOf(buffer, readbytes));
                            }

                            // A return of -1 ends this inner loop; the outer loop then reads
                            // again, gets -1 and breaks.
                            readbytes = in.read(buffer);
                            if (mHandler.hasMessages(SOCKET_DISCONNECTED)) {
                                mHandler.removeMessages(SOCKET_DISCONNECTED);
                            }
                        }
                    } catch (Exception e) {
                        BsnLog.d(TAG, "getUploadInfo error: " + e);
                    }
                }
            }
        }.start();
    }

    private void getCardNumber(byte[] info) {
        byte[] cardnumber_b = new byte[4];
        int head_begin = 0;
        for (int mm = 0; mm < info.length; mm++) {
            // Finds the first 0xF8 byte. Without one, head_begin stays 0 and byte 0 is taken as
            // the head.
            if ((Integer.toHexString(info[mm] & 0xff).toUpperCase()).equals("F8")) {
                head_begin = mm;
                break;
            }
        }
        if (info[head_begin + 1] == 0x0e) {
            cardnumber_b[0] = info[head_begin + 7];
            cardnumber_b[1] = info[head_begin + 8];
            cardnumber_b[2] = info[head_begin + 9];
            cardnumber_b[3] = info[head_begin + 10];
            // The byte is read signed, so a value of 0x80 or more gives a negative door number. A
            // frame shorter than head_begin + 13 bytes throws ArrayIndexOutOfBoundsException,
            // which the reader's catch logs.
            int doornumber = info[head_begin + 11];
            // The byte is sign-extended first, so & 0x80 yields 0 or 128 from its top bit.
            int openflag = info[head_begin + 12] & 0x80;

            // Posted to the main looper, where RECEIVE_CARD filters repeats before GetOneCard.
            Message message = new Message();
            message.what = RECEIVE_CARD;
            message.obj = hexToChar(cardnumber_b);
            message.arg1 = openflag;
            message.arg2 = doornumber;
            mHandler.sendMessage(message);
        }
    }

    private void getCardNumner_PK(byte[] info) {
        byte[] cardnumber_b = new byte[4];
        int head_begin = 0;
        for (int mm = 0; mm < info.length; mm++) {

            // There is no & 0xff here. This still finds 0x7E because it is positive; negative
            // bytes print as eight hex digits and never match.
            if ((Integer.toHexString(info[mm]).toUpperCase()).equals("7E")) {
                head_begin = mm;
                break;
            }
        }
        //读卡
        if (info[head_begin + 1] == 0x1E) {
            // Card bytes sit at offsets 10 to 13 and the flag at 15, so a frame needs head_begin +
            // 16 bytes. No door number is set, so arg2 stays 0.
            cardnumber_b[0] = info[head_begin + 10];
            cardnumber_b[1] = info[head_begin + 11];
            cardnumber_b[2] = info[head_begin + 12];
            cardnumber_b[3] = info[head_begin + 13];

            int openflag = info[head_begin + 15] & 0x80;

            Message message = new Message();
            message.what = RECEIVE_CARD;
            message.obj = hexToChar(cardnumber_b);
            message.arg1 = openflag;
            mHandler.sendMessage(message);
        }
    }

    private void getCardNumner_IPS(byte[] info) {
        byte[] cardnumber_b = new byte[4];
        int head_begin = 0;
        BsnLog.d(TAG, "getCardNumner_PK: " + hexToChar(info));
        for (int mm = 0; mm < info.length; mm++) {

            // Same offsets and command byte as getCardNumner_PK, but the head is 0xF8, which needs
            // & 0xff because it is negative as a Java byte. Both log lines in this method print
            // the name getCardNumner_PK.
            if ((Integer.toHexString(info[mm] & 0xff).toUpperCase()).equals("F8")) {
                head_begin = mm;
                break;
            }
        }
        BsnLog.d(TAG, "getCardNumner_PK,head: " + Integer.toHexString(info[head_begin])
                + " ,command: " + info[head_begin + 1]);
        //读卡
        if (info[head_begin + 1] == 0x1E) {
            cardnumber_b[0] = info[head_begin + 10];
            cardnumber_b[1] = info[head_begin + 11];
            cardnumber_b[2] = info[head_begin + 12];
            cardnumber_b[3] = info[head_begin + 13];

            int openflag = info[head_begin + 15] & 0x80;

            Message message = new Message();
            message.what = RECEIVE_CARD;
            message.obj = hexToChar(cardnumber_b);
            message.arg1 = openflag;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Message codes of mHandler. The open methods and adjustTime schedule SOCKET_DISCONNECTED as
     * the 60 s no-reply watchdog, and onFinish removes all four. The 60000 passed with it is the
     * delay in milliseconds.
     */
    private static final int SOCKET_DISCONNECTED = 60000;    //Socket 断开。
    /**
     * The four codes differ, so removing or checking one leaves the others queued.
     */
    private static final int ADJ_TIME = 10003;    //调整时间。
    private static final int RECEIVE_CARD = 10002;    //接收卡。
    private static final int SOCKET_CONNECTED = 10001;    //socket连接上。

    /**
     * ControllerInitError comes from the connect worker or from the thread that called open;
     * ControllerConnectionState and GetOneCard come from the main looper.
     */
    public interface NetDoorControllerListener {

        public void ControllerError();

        public void ControllerInitError();

        public void ControllerConnectionState(boolean isConnected);

        /**
         * openFlag is 0 or 128, taken from the top bit of the flag byte in the card frame.
         */
        public void GetOneCard(final String cardnumber, final int openFlag);
    }
}
