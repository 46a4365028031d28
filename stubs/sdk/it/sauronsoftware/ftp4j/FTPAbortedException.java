// Stand-in for ftp4j's FTPAbortedException: a transfer was aborted (download declares it; nothing here aborts).
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
    public FTPAbortedException(String message) {
        super(message);
    }
}
