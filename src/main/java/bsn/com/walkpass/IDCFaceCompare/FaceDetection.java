/*
 * Drives the device camera into a SurfaceView and, on request, looks for faces in one preview
 * frame, handing a JPEG crop of the dominant face to a listener. startFaceDetection opens a
 * detection window by clearing findingFace and arming a 2000 ms timeout. The next preview frame
 * closes the window and runs findFace, which cancels the timeout when a face is found or reopens
 * the window when none is. If the timeout fires first, the listener hears FindNobody when frames
 * had been arriving and CameraError when none had. A separate watchdog runs every 5000 ms and
 * reopens the camera when no frame arrived between two checks.
 */
package bsn.com.walkpass.IDCFaceCompare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import bsn.com.walkpass.R;
import bsn.com.walkpass.util.BsnLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FaceDetection {

    private static final String TAG = "FaceDetection";
    private Context mContext;

    /**
     * Milliseconds an open detection window may stay without a face before the timeout message
     * reports FindNobody or CameraError.
     */
    private static final int FaceDectionTimeout=2000;
    private static final int FaceDectionDelay=1001;
    private static final int InitCamera=1000;
    /**
     * Message code and period in ms of the camera watchdog; the first check runs 5000 ms after
     * construction.
     */
    private static final int CameraCheckConnecttion=1002;
    private static final int CameraCheckConnecttionInterval=5000;


    private ImageView detect_one_facepic;
    private SurfaceView camerpreview;

    private Camera mCameraDevice;
    private SurfaceHolder camerpreviewHolder = null;
    /**
     * True while no detection window is open; false from startFaceDetection until a preview frame
     * is taken or the timeout fires. It starts true so the first startFaceDetection is accepted.
     */
    private boolean findingFace=false;
    /**
     * Set by every preview frame; cleared by startFaceDetection and by each watchdog check that
     * finds it set, so it tells whether any frame arrived since the last reset.
     */
    private boolean scanFaceCallback=false;

    private FaceDetectionListener mListener;
    private Handler mHandler;

    public interface FaceDetectionListener{
        public void FindOnePerson(byte[] jpegData);
        public void FindMuchPerson();
        public void FindNobody();
        public void CameraError();
    }

    public void setOnListener(FaceDetectionListener listener){
        mListener=listener;
    }

    /**
     * The context must be an Activity whose layout holds camerpreview and detect_one_facepic, or
     * the cast fails. initHandler must run before the watchdog message is sent. Clearing
     * scanFaceCallback after initCamera makes the first watchdog check count only frames delivered
     * after construction.
     */
    public FaceDetection(Context context){
        mContext=context;
        Activity act = (Activity)context;
        camerpreview= act.findViewById(R.id.camerpreview);
        detect_one_facepic = act.findViewById(R.id.detect_one_facepic);
        findingFace=true;
        initCamera();
        initHandler();
        scanFaceCallback=false;
        mHandler.sendEmptyMessageDelayed(CameraCheckConnecttion,CameraCheckConnecttionInterval);

    }

    /**
     * A call while a window is already open reports CameraError instead of arming a second
     * timeout.
     */
    public void startFaceDetection(){
        if (findingFace) {
            mHandler.sendEmptyMessageDelayed(FaceDectionDelay, FaceDectionTimeout);
            findingFace = false;
            scanFaceCallback = false;
        } else {
            if (mListener != null) {
                mListener.CameraError();
            }
        }
    }
    public void onFinish() {
        // The watchdog is cancelled too, so it doesn't reopen the camera once the owner is done;
        // its own reopen sends it again after initCamera.
        mHandler.removeMessages(CameraCheckConnecttion);
        if (camerpreviewHolder!=null){
            camerpreviewHolder.removeCallback(holderCallback);
            camerpreviewHolder=null;
        }
        if (mCameraDevice != null) {
            // The preview callback is cleared before stopPreview, so no further frame reaches
            // findFace from a camera that is being released.
            mCameraDevice.setPreviewCallback(null);
            try {
                mCameraDevice.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCameraDevice.stopPreview();
            mCameraDevice.release();
        }
        mCameraDevice = null;
    }


    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    // Reopens the gate so the next startFaceDetection is accepted. This message is
                    // removed when findFace finds a face, so it only arrives when no face was
                    // found within 2000 ms.
                    case FaceDectionDelay:
                        findingFace=true;
                        if (mListener!=null){
                            if (scanFaceCallback) {
                                mListener.FindNobody();
                            }else {
                                mListener.CameraError();
                            }
                        }
                        break;

                    case CameraCheckConnecttion:
                        // no preview frames since the last check: reopen the camera
                        if (scanFaceCallback) {
                            scanFaceCallback=false;
                        }else {
                            BsnLog.d(TAG,"camera error");
                            onFinish();
                            initCamera();
                        }
                        // Reschedules itself, so the check repeats every 5000 ms until onFinish
                        // is called from outside.
                        mHandler.sendEmptyMessageDelayed(CameraCheckConnecttion,CameraCheckConnecttionInterval);

                        break;
                }
                return false;
            }
        });
    }

    /**
     * Camera.open with no id opens the first back-facing camera. If it throws, the method returns
     * with mCameraDevice left null after onFinish, and the watchdog retries on its next check
     * because no frames arrive.
     */
    private void initCamera() {
        try {
            mCameraDevice = Camera.open();
        } catch (Exception e) {
            BsnLog.d(TAG,"open device error: "+e);
            return;
        }
        setPreviewCallback();
        Camera.Parameters parameters = mCameraDevice.getParameters();  // 获取各项参数
        // Fixed 640x480 preview; onPreviewFrame reads the size back from the camera parameters
        // rather than assuming it.
        parameters.setPreviewSize(640, 480);  // 设置预览照片的大小
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);  // 自动对焦
        mCameraDevice.setParameters(parameters);  // 设置各项参数
        mCameraDevice.startPreview();   //开始预览

        mCameraDevice.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Every frame marks the camera alive for the watchdog and for the timeout, whether
                // or not a window is open.
                scanFaceCallback=true;
                if (!findingFace) {
                    // Closing the gate before the work means only this one frame is examined;
                    // findFace reopens it when it finds no face.
                    findingFace = true;
                    Camera.Size size = camera.getParameters().getPreviewSize(); // 获取预览大小
                    final int w = size.width; // 宽度
                    final int h = size.height;
                    // NV21 is the Android default preview format, and the parameters set above
                    // leave the preview format unchanged.
                    final YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
                    findFace(image, size);
                }
            }
        });

        try {
            mCameraDevice.setPreviewDisplay(camerpreviewHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private void setPreviewCallback() {
        camerpreviewHolder = camerpreview.getHolder(); // 绑定SurfaceView，取出一个SurfaceHolder对象
        camerpreviewHolder.addCallback(holderCallback);

        camerpreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // Surface类型
    }

    /**
     * Needs the camera and holder set by a successful initCamera; after onFinish both are null.
     */
    public void restartPreview(){
        camerpreviewHolder.addCallback(holderCallback);
        try {
            mCameraDevice.setPreviewDisplay(camerpreviewHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public void removePreviewCallback(){
        if (mCameraDevice != null) { // null after surfaceDestroyed until the watchdog reopens it
            mCameraDevice.setPreviewCallback(null);
        }
    }

    SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases the camera when the surface goes away. onFinish detaches this callback
            // first, so the camera is not released twice. It is null when surfaceCreated failed
            // or the surface was already gone.
            if (mCameraDevice == null) {
                return;
            }
            mCameraDevice.stopPreview();
            mCameraDevice.release();
            mCameraDevice = null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            BsnLog.d(TAG,"surfaceCreated ... ...");
            // Null after surfaceDestroyed; the watchdog reopens the camera then.
            if (mCameraDevice == null) {
                return;
            }
            try {
                mCameraDevice.setPreviewDisplay(holder);
            } catch (IOException e) {
                mCameraDevice.release();
                mCameraDevice=null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            BsnLog.d(TAG,"surfaceChanged ... ...");
        }
    };

    /**
     * Compresses the whole frame to JPEG and decodes it into a bitmap, then copies that bitmap as
     * a mutable RGB_565 one for FaceDetector. The returned count is the number of faces found, up
     * to 5.
     */
    private int findFace(YuvImage yuvimage,Camera.Size prevSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();     // 创建内存输出流

        ByteArrayOutputStream faceout = new ByteArrayOutputStream();


        yuvimage.compressToJpeg(new Rect(0, 0, prevSize.width, prevSize.height), 60, baos);  // 将此帧转换成JPEG
        byte[] rawImage = baos.toByteArray();  // 取出此帧的JPEG数据
        Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);  // 生成bitmap

        Bitmap mybitmap;
        mybitmap = bmp.copy(Bitmap.Config.RGB_565 , true);

        int numberOfFaceDetected = 5;             // !!!人脸个数设置
        FaceDetector myFaceDetect = new FaceDetector(mybitmap.getWidth(), mybitmap.getHeight(), numberOfFaceDetected);  // 创建人脸识别对象，bmp必须是RGB_565编码
        FaceDetector.Face[] myFace = new FaceDetector.Face[numberOfFaceDetected];  // 创建人脸集合，指定集合大小
        int numberOfFaceFound =  myFaceDetect.findFaces(mybitmap, myFace);  // 搜索Bitmap中的人脸

        FaceDetector.Face righFace=null;
        float eyesDistance=0;
        PointF myEyesMidPoint = new PointF();
        if (numberOfFaceFound > 0) {
            // The <= comparison lets a later face win a tie in eye distance.
            for (int i = 0; i < numberOfFaceFound; i++) {  // 在集合中遍历人脸，取两眼间距最大的人脸
                myFace[i].getMidPoint(myEyesMidPoint);
                if (eyesDistance <= myFace[i].eyesDistance()) {
                    eyesDistance = myFace[i].eyesDistance();
                    righFace=myFace[i];
                }
            }
            righFace.getMidPoint(myEyesMidPoint);
            // The crop is a square centred on the eye midpoint with half-side twice the eye
            // distance: midpoint (320,240) with eye distance 50 gives the rect
            // (220,140)-(420,340).
            eyesDistance=eyesDistance*2;

            int first_x=(int)(myEyesMidPoint.x - eyesDistance);
            int first_y=(int)(myEyesMidPoint.y - eyesDistance);
            int last_x=(int)(myEyesMidPoint.x + eyesDistance);
            int last_y=(int)(myEyesMidPoint.y + eyesDistance);

            // Clamping keeps the rect inside the frame: midpoint (30,240) with eye distance 40
            // gives first_x -50, clamped to 0, so the crop becomes (0,160)-(110,320) and is no
            // longer square.
            if (first_x<0){
                first_x=0;
            }
            if (first_y<0){
                first_y=0;
            }
            if (last_x>prevSize.width){
                last_x=prevSize.width;
            }
            if (last_y>prevSize.height){
                last_y=prevSize.height;
            }

            yuvimage.compressToJpeg(new Rect(first_x,first_y,last_x,last_y), 60, faceout);  // 将人脸区域转换成JPEG
            byte[] faceArrayOfByte = faceout.toByteArray();
            if (mListener!=null){
                mListener.FindOnePerson(faceArrayOfByte);
            }

            // Cancelling the timeout keeps FindNobody or CameraError from following a found face;
            // findingFace stays true, so the window stays closed.
            if (mHandler.hasMessages(FaceDectionDelay)) {
                mHandler.removeMessages(FaceDectionDelay);
            }

        }else {
            // No face: reopen the window so the next preview frame is tried, until the timeout
            // fires.
            findingFace = false;
        }

        //回收bitmap空间
        bmp.recycle();
        mybitmap.recycle();


        return numberOfFaceFound;  //返回人脸个数
    }


}
