/*
 * Holds one message received from a serial port: its text in bRec and its port name in sComPort.
 * The byte-buffer constructor decodes the bytes only for /dev/ttyS2. For any other port, bRec
 * receives the port name and sComPort keeps its empty default.
 */
package bsn.com.walkpass.QrCodeReader;

public class ComBean {
    public String bRec;
    public String sComPort="";
    private static final String TAG = "ComBean";
    public ComBean(String sRec,String sPort){
        bRec = sRec;
        sComPort = sPort;
    }
    public ComBean(String sPort, byte[] buffer, int size)
    {
        if (sPort.equals("/dev/ttyS2")) {
            sComPort = sPort;
            byte[] tmp = new byte[size];
            // Copies the first size bytes; a size larger than the buffer throws
            // ArrayIndexOutOfBoundsException.
            for (int mm = 0;mm<size;mm++) tmp[mm] = buffer[mm];
            try {
                // Decodes with the platform default charset.
                bRec = new String(tmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            bRec=sPort;
        }
    }
    private String hextochar(byte[] buffer, int size){
        String str = "";
        for (int mm = 0;mm<size;mm++) str=str+toChar(buffer[mm]);
        return str;
    }
    /**
     * Maps ASCII '0'–'9' to the digit and 'A'–'E' to the letter. Everything else becomes "F",
     * including lowercase letters: 0x37 gives "7", and 0x61 ('a') gives "F".
     */
    private String toChar(byte b) {
        String temp = "";
        if (0x30 <= b && b <= 0x39)
            temp = String.valueOf(b - 0x30);
        else if (b == 0x41)
            temp = "A";
        else if (b == 0x42)
            temp = "B";
        else if (b == 0x43)
            temp = "C";
        else if (b == 0x44)
            temp = "D";
        else if (b == 0x45)
            temp = "E";
        else
            temp = "F";
        return temp;
    }
}
