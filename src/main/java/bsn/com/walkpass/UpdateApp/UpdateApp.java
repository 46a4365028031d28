/*
 * Downloads an update file over FTP on a background thread, shows progress in a bar and text view
 * taken from the host Activity, and opens the finished file with a view intent whose MIME type
 * comes from the file extension. getInstance keeps one shared instance. downFtp refuses to overlap
 * runs through the downloading flag. Its worker thread connects, logs in, deletes any old local
 * copy and downloads, and the transfer listener adds up byte counts. Progress, hide and error
 * messages go to a Handler, so view changes happen on the thread that built the instance, and
 * errors appear as a large red toast.
 */
package bsn.com.walkpass.UpdateApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bsn.com.walkpass.R;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.IOException;

public class UpdateApp {
    private File downFile;
    private Handler mHandler;
    /**
     * Expected total size as passed to downFtp; it becomes the progress bar maximum.
     */
    private int maxSize;
    private static final String TAG = "UpdateApp";
    /**
     * Bytes received so far. downFtp resets it, the listener grows it on the download thread, and
     * the Handler reads it when drawing progress.
     */
    private int currentSize = 0;
    private static final int showBarProgress = 10030;
    private static final int stopServices = 10031;
    private static final int showError = 10032;
    private static final int DisMissBar = 10033;
    private static UpdateApp updateApp;
    private UpdateAppListen mListen;
    private Context mContext;
    private FTPClient ftpClient;
    /**
     * Stops downFtp from starting a second download while one runs. It is cleared when the worker
     * thread finishes, or when the transfer aborts or fails.
     */
    private boolean downloading = false;
    private Intent softdogIntent;

    private ProgressBar pb_progressbar;
    private TextView process_text;
    /**
     * 软件更新监听
     */
    public interface UpdateAppListen {
        public void downloadStart();

        public void downloadfinsh();
    }

    /**
     * Only the first call builds the instance, so later calls ignore their context, intent and
     * display type.
     */
    public static UpdateApp getInstance(Context context, Intent intent, int disp_type) {
        if (updateApp == null) {
            updateApp = new UpdateApp(context, intent,disp_type);
        }
        return updateApp;
    }

    /**
     * The context must be an Activity whose layout holds the progress bar and text views, or the
     * cast fails. A disp_type of 1 rotates both views by 90 degrees; any other value leaves them
     * upright.
     */
    public UpdateApp(Context context, Intent intent, int disp_type) {
        mContext = context;
        softdogIntent = intent;
        downloading = false;
        pb_progressbar = ((Activity) context).findViewById(R.id.pb_progressbar);
        process_text = ((Activity) context).findViewById(R.id.process_text);
        if(disp_type == 1){
            pb_progressbar.setRotation(90);
            process_text.setRotation(90);
        }else{
            pb_progressbar.setRotation(0);
            process_text.setRotation(0);
        }

        ftpClient = new FTPClient();
        currentSize = 0;
        context.stopService(softdogIntent);
        // The Handler binds to the looper of the constructing thread, so messages sent from the
        // worker thread are handled there.
        initHandler();
    }

    /**
     * Returns at once if a download is running. size is the expected length in bytes and is used
     * only as the bar maximum: with size 1000, transfers of 200 and then 300 bytes show 500 of
     * 1000.
     */
    public void downFtp(
            final String host, final int port,
            final String username, final String password,
            final String filename, int size) {

        if(downloading){
            return;
        }
        downloading = true;
        maxSize = size;
        currentSize = 0;
        // disconnect runs after every outcome so the shared FTPClient can connect again. The flag
        // is cleared last, so no new download starts before the connection is released.
        new Thread() {
            @Override
            public void run() {
                doDownFtp(host, port, username, password, filename);
                disconnect();
                downloading = false;
            }
        }.start();
    }

    /** After a transfer, and after a failed connect, login or download, so that the next update can connect again. */
    private void disconnect() {
        try {
            // This check lets disconnect run twice per download, once from the listener and once
            // from the worker thread, without touching a closed connection.
            if (ftpClient.isConnected()) {
                ftpClient.disconnect(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        }
    }


    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // maxSize and currentSize are read when the message is handled, so several
                    // queued progress messages all show the latest count.
                    case showBarProgress: {
                        pb_progressbar.setVisibility(View.VISIBLE);
                        pb_progressbar.setMax(maxSize);
                        pb_progressbar.setProgress(currentSize);
                        process_text.setVisibility(View.VISIBLE);
                        break;
                    }
                    case showError: {
                        showError(String.valueOf(msg.obj));
                        break;
                    }
                    case DisMissBar:
                        pb_progressbar.setVisibility(View.GONE);
                        process_text.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void doDownFtp(String host, int port, String username, String password, String filename) {
        // The local folder is a root prefix from a system property followed by /mnt/sdcard.
        // filename names both the remote file and the local copy.
        String filepath = System.getProperty("walkpass.root", "") + "/mnt/sdcard";
        Log.d(TAG, "filepath: " + filepath);
        try {
            ftpClient.connect(host, port);
            ftpClient.login(username, password);
        } catch (IOException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
            // On a connect or login failure the error text goes to the Handler and the method
            // returns; the caller still disconnects.
            return;
        } catch (FTPIllegalReplyException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
            return;
        } catch (FTPException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
            return;
        }

        File file = new File(filepath + "/" + filename);
        downFile = file;
        // Any earlier copy is removed so that the download writes a fresh file.
        if (file.exists()) {
            file.delete();
            Log.d(TAG, "original file deleted");
        }

        try {
            // Blocks until the transfer ends. The listener reports progress and opens the file on
            // completion.
            ftpClient.download(filename, file, new MyTransferListener());
        } catch (IOException e) {
            // Each kind of transfer error is posted to the Handler as toast text.
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        } catch (FTPIllegalReplyException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        } catch (FTPException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        } catch (FTPDataTransferException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        } catch (FTPAbortedException e) {
            Message message = new Message();
            message.what = showError;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        }
    }

    /**
     * Called from the transfer thread on completion. An apk gets the package-archive type so the
     * system installer can take it.
     */
    private void openFile(File f) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = getMimeType(f);
        intent.setDataAndType(Uri.fromFile(f), type);
        mContext.startActivity(intent);
    }

    private String getMimeType(File f) {
        String type = "";
        String fName = f.getName();
        /* 取得扩展名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
                .toLowerCase();
         /* 依扩展名的类型决定MimeType */
        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
                || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            type = "audio";
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = "video";
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
                || end.equals("jpeg") || end.equals("bmp")) {
            type = "image";
        } else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*";
        }
        /* 非apk类型追加通配子类型 */
        if (end.equals("apk")) {
        } else {
            type += "/*";
        }
        return type;
    }

    /**
     * These callbacks run on the download thread. Each byte count is added to currentSize, and a
     * progress message is posted for the Handler to draw.
     */
    public class MyTransferListener implements FTPDataTransferListener {


        @Override
        public void started() {
            Log.d(TAG, "download started");
            downloading = true;
        }

        @Override
        public void transferred(int length) {
            downloading = true;
            currentSize = currentSize + length;
            mHandler.sendEmptyMessage(showBarProgress);
        }

        @Override
        public void completed() {
            Log.d(TAG, "download completed");
            disconnect();
            // doDownFtp set downFile before the download began, so it names the finished file.
            openFile(downFile);
        }

        @Override
        public void aborted() {
            downloading = false;
            Log.d(TAG, "download aborted");
            // Hides the bar and the text; the Handler does the view work on its own thread.
            mHandler.sendEmptyMessage(DisMissBar);
            disconnect();

        }

        @Override
        public void failed() {
            downloading = false;
            Log.d(TAG, "download failed");
            mHandler.sendEmptyMessage(DisMissBar);
            disconnect();
        }
    }

    /**
     * Builds a long toast with a custom view that shows the error text in large red type, padded
     * by blank lines around a fixed failure heading.
     */
    private void showError(final String error) {
        Toast toast = new Toast(mContext);
        LinearLayout linearLayout = new LinearLayout(mContext);

        TextView textView = new TextView(mContext);
        textView.setText("                                       \n"
                + "                                       \n"
                + "                                       \n"
                + "                升级失败                \n"
                + error + "\n"
                + "                                       \n"
                + "                                       \n"
                + "                                       \n");
        textView.setTextSize(60);
        textView.setTextColor(Color.RED);
        linearLayout.addView(textView);
        toast.setView(linearLayout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
