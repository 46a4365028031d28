// Stand-in for ftp4j's FTPDataTransferListener: the transfer callbacks UpdateApp implements.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
