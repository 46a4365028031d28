/*
 * Stand-in for the zkteco ID card reader SDK's serial reader. The device is the path it was made
 * with (e.g. /dev/ttyS6) with the system property "walkpass.root" (default "") put in front;
 * tests point that at a folder holding a FIFO, a pty link or a plain file. The baud rate is not
 * used. open() fails when the device does not exist; after that a background thread keeps reading
 * the device (waiting at its end for more) and queues each line as one card record.
 *
 * Card record: one UTF-8 text line of TAB-separated key=value fields, for example
 *   type=1<TAB>name=张三<TAB>sex=男<TAB>nation=汉<TAB>birth=19900101<TAB>address=北京市...<TAB>
 *   id=110101199001011234<TAB>depart=北京市公安局<TAB>validity=20200101-20300101[<TAB>photo=BASE64]
 * type: 1 resident ID card, 2 foreign permanent resident card, 3 HK/Macao/Taiwan residence permit
 * (default 1). Keys for types 1 and 3: name sex nation birth address id depart validity, and for 3
 * also passNum visaTimes. Keys for type 2: cnName enName country countryCode birth id validity.
 * photo (any type, optional): Base64 of an image file (e.g. a 102x126 BMP), at most
 * WLTService.imgLength bytes. A line that cannot be parsed is logged and dropped.
 */
package com.zkteco.android.biometric.module.idcard;

import android.util.Log;

import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IDCardReader {
    private static final String TAG = "IDCardReader";
    private final String device;
    private final LinkedBlockingQueue<String> records = new LinkedBlockingQueue<>();
    private volatile boolean opened;
    private IDCardInfo lastIDCardInfo;
    private IDPRPCardInfo lastPRPIDCardInfo;

    IDCardReader(String serialName) {
        device = System.getProperty("walkpass.root", "") + serialName;
    }

    public void open(int index) throws IDCardReaderException {
        if (!new File(device).exists()) {
            throw new IDCardReaderException(-1, "no device " + device);
        }
        opened = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                readDevice();
            }
        }, TAG);
        t.setDaemon(true);
        t.start();
    }

    public void close(int index) {
        opened = false;
    }

    private void readDevice() {
        try (InputStream in = new FileInputStream(device)) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (opened) {
                int c = in.read();
                if (c == -1) {
                    Thread.sleep(100);  // 等待更多数据
                } else if (c == '\n') {
                    records.put(line.toString(StandardCharsets.UTF_8.name()).trim());
                    line.reset();
                } else {
                    line.write(c);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "read " + device + " failed: " + e);
        }
    }

    /** @return whether a card record is waiting */
    public boolean findCard(int index) throws IDCardReaderException {
        checkOpened();
        return !records.isEmpty();
    }

    /** @return whether a card record is waiting */
    public boolean selectCard(int index) throws IDCardReaderException {
        return findCard(index);
    }

    /**
     * Takes the next card record, waiting up to 200 ms.
     *
     * @return the card type 1, 2 or 3; 0 when no card was read
     */
    public int readCardEx(int index, int mode) throws IDCardReaderException {
        checkOpened();
        try {
            String record = records.poll(200, TimeUnit.MILLISECONDS);
            if (record == null || record.isEmpty()) {
                return 0;
            }
            Map<String, String> fields = new HashMap<>();
            for (String field : record.split("\t")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
                }
            }
            int type = Integer.parseInt(fields.getOrDefault("type", "1"));
            if (type == 2) {
                IDPRPCardInfo info = new IDPRPCardInfo(fields);
                info.getPhotolength();
                lastPRPIDCardInfo = info;
            } else if (type == 1 || type == 3) {
                IDCardInfo info = new IDCardInfo(fields);
                info.getPhotolength();
                info.getVisaTimes();
                lastIDCardInfo = info;
            } else {
                throw new IllegalArgumentException("type " + type);
            }
            return type;
        } catch (InterruptedException e) {
            return 0;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad card record dropped: " + e);
            return 0;
        }
    }

    public IDCardInfo getLastIDCardInfo() {
        return lastIDCardInfo;
    }

    public IDPRPCardInfo getLastPRPIDCardInfo() {
        return lastPRPIDCardInfo;
    }

    private void checkOpened() throws IDCardReaderException {
        if (!opened) {
            throw new IDCardReaderException(-2, "device not opened");
        }
    }
}
