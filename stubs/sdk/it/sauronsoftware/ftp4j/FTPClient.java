// Stand-in for ftp4j's FTPClient: the calls UpdateApp makes, each handed on to Apache commons-net's FTPClient.
// Passive mode and binary type, as an APK download needs; the listener hears started,
// transferred(bytes) per block, then completed or failed.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps one commons-net client, whose connection is all the state there is: connect comes before
 * login and download, and connect or disconnect throw IllegalStateException when the client is
 * already connected or not connected.
 */
public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("Client already connected to " + host + " on port " + port);
        }
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage());
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FTPException e = failure();
            ftp.disconnect();
            throw e;
        }
    }

    public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            if (!ftp.login(username, password)) {
                throw failure();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage());
        }
    }

    public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        try {
            ftp.enterLocalPassiveMode();
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw failure();
            }
            try (OutputStream out = new FileOutputStream(localFile)) {
                InputStream in = ftp.retrieveFileStream(remoteFileName);
                if (in == null) {
                    throw failure();
                }
                if (listener != null) listener.started();
                try (InputStream data = in) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = data.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (listener != null) listener.transferred(n);
                    }
                } catch (IOException e) {
                    if (listener != null) listener.failed();
                    throw new FTPDataTransferException("I/O error in data transfer", e);
                }
            }
            if (!ftp.completePendingCommand()) {
                FTPException e = failure();
                if (listener != null) listener.failed();
                throw e;
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage());
        }
        if (listener != null) listener.completed();
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    private FTPException failure() {
        String reply = ftp.getReplyString().trim();
        // Keeps only the reply text, so "550 No such file" gives "No such file" and the
        // three-digit code is lost, unlike ftp4j, whose FTPException also carries the reply code.
        return new FTPException(reply.length() > 4 ? reply.substring(4) : reply);
    }
}
