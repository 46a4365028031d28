/*
 * Narrows the serial helper's byte callback to a single ComBean-based callback for subclasses.
 */
package bsn.com.walkpass.QrCodeReader;

import bsn.com.walkpass.NetDoorController.NetDoorSerialHelper;

/**
 * 扫码器串口（设备上 /dev/ttyS2）：收发由 NetDoorSerialHelper 完成，每条记录包成 ComBean（带不含前缀的串口名）。
 */
public abstract class SerialHelper extends NetDoorSerialHelper {

    @Override
    protected final void onDataReceived(byte[] data, int len) {
        // Built during the callback, while the shared buffer still holds this record.
        onDataReceived(new ComBean(getPort(), data, len));
    }

    protected abstract void onDataReceived(ComBean ComRecData);
}
