/*
 * Checks whether the person in front of the camera matches an ID-card photo, using a cloud face
 * service over HTTP. FindIDCPhoto starts two independent uploads to the detect endpoint. The ID
 * photo goes immediately, while the camera face goes only after FaceDetection reports a crop
 * through FindOnePerson. Each successful detect stores a face token in a static field and raises
 * its flag, and getIDCFaceToken posts the compare once both flags are set. The compare result, a
 * missing face or a network error reaches FaceRecognizeListener. The SDK license is checked at
 * construction and, when it is not valid, requested online.
 */
package bsn.com.walkpass.IDCFaceCompare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.R;
import bsn.com.walkpass.util.BsnLog;
import bsn.com.walkpass.util.ConUtil;
import bsn.com.walkpass.util.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.megvii.facepp.sdk.Facepp;
import com.megvii.licencemanage.sdk.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDCFaceCompare {

    private static final String TAG = "IDCFaceCompare";
    private Context mContext;
    private LicenseManager licenseManager;
    private FaceDetection faceDetection;
    private Handler mHandler;

    // Face++ 云服务地址（系统属性 walkpass.facepp，默认即原地址）
    private static final String CLOUD = System.getProperty("walkpass.facepp", "https://api.megvii.com");

    private static final int DoCompareIDCFace=60001;
    private static final int DoCompareIDCFaceFinish=60002;

    private FaceRecognizeListener mListener;

    /**
     * These are static, so every instance shares them. The flags record which of the two detect
     * calls has produced a token for the current request, and the tokens hold the latest results
     * that the compare reads.
     */
    private static boolean GetIDCToken=false;
    private static boolean GetFaceToken=false;
    private static String idcToken;
    private static String faceToken;

    public interface FaceRecognizeListener{
        public void FindMuchOrNoFace(Constants.IDCPersonInfo info, boolean error_flag, String desc);
        public void AuthenticationResult(Constants.IDCPersonInfo info, boolean check, String desc);
        public void DeviceError(Constants.IDCPersonInfo info, boolean error_flag, String desc);
        public void RecognizeingError(Constants.IDCPersonInfo info, boolean error_flag, String desc);
    }

    /**
     * The request being served; every listener callback passes it back unchanged.
     */
    private Constants.IDCPersonInfo idcinfo;


    /**
     * Constructing this opens the camera through FaceDetection, so the context must be the
     * Activity that holds its views.
     */
    public IDCFaceCompare(Context context){

        mContext=context;
        licenseManager = new LicenseManager(context);
        faceDetection = new FaceDetection(context);
        setFaceDetectionListen();
        onLineAuth();
        initHandler();

        GetIDCToken=false;
        GetFaceToken=false;

    }

    public void setOnListener(FaceRecognizeListener listener){
        mListener=listener;
    }

    /**
     * Clearing both flags first drops any half-finished pair from an earlier request. If a
     * detection window is still open, startFaceDetection reports CameraError, but the ID upload
     * still goes out.
     */
    public void FindIDCPhoto(Constants.IDCPersonInfo info){
        BsnLog.d(TAG,"FindIDCPhoto ... ...");

        GetIDCToken=false;
        GetFaceToken=false;

        faceDetection.startFaceDetection();
        getIDCToken(info.photo);
        idcinfo=info;
    }

    /**
     * Stops frame delivery, the camera watchdog and the camera.
     */
    public void onFinish(){
        faceDetection.removePreviewCallback();
        faceDetection.onFinish();

    }

    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    // Posting through the handler runs the compare on a later pass of the looper,
                    // after the response callback that completed the pair has returned.
                    case DoCompareIDCFace:
                        compareIDCFace(idcToken,faceToken);
                        break;

                }
                return false;
            }
        });
    }

    private void setFaceDetectionListen(){
        faceDetection.setOnListener(new FaceDetection.FaceDetectionListener() {
            @Override
            public void FindOnePerson(byte[] photobytes) {
                BsnLog.d(TAG,"find one person ");
                getFaceToken(photobytes);
            }

            @Override
            public void FindMuchPerson() {
                if (mListener!=null){
                    mListener.FindMuchOrNoFace(idcinfo,false,mContext.getString(R.string.nobodyormuch));
                }
            }

            @Override
            public void FindNobody() {
                if (mListener!=null){
                    mListener.FindMuchOrNoFace(idcinfo,false,mContext.getString(R.string.nobodyormuch));
                }
            }

            @Override
            public void CameraError() {
                if (idcinfo!=null&&mListener!=null){
                    mListener.DeviceError(idcinfo,false,mContext.getString(R.string.usbcamera_error));
                }
            }
        });
    }
    /**
     * Builds license content from the device UUID, the value 30 and the SDK's API name. If
     * authTime reports the stored license as valid, no request is made. Otherwise the content is
     * posted to the auth endpoint and the reply is installed with setLicense. Either outcome is
     * only logged, so construction continues regardless.
     */
    private void onLineAuth() {

        String url = CLOUD + "/megviicloud/v1/sdk/auth";
        licenseManager.setAuthTime(Facepp.getApiExpication(mContext)*1000L);
        String uuid = ConUtil.getUUIDString(mContext);
        long apiName = Facepp.getApiName();
        String content = licenseManager.getContent(uuid, 30, new long[]{apiName});
        String errorStr = licenseManager.getLastError();
        BsnLog.d("ceshi", "getContent++++errorStr===" + errorStr);
        boolean isAuthSuccess = licenseManager.authTime();
        BsnLog.d("ceshi", "isAuthSuccess===" + isAuthSuccess);
        if (isAuthSuccess) {//已经授权成功，无需联网授权
            BsnLog.d(TAG, "auth success ..............");

        } else {
            AsyncHttpClient mAsyncHttpclient = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("api_key", util.API_KEY);
            params.put("api_secret", util.API_SECRET);
            params.put("auth_msg", content);
            BsnLog.d("ceshi", "content:" + content);
            mAsyncHttpclient.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    boolean isSuccess = licenseManager.setLicense(result);
                    if (isSuccess) {
                        BsnLog.d(TAG, "auth success ..............");
                    }else {
                        BsnLog.d(TAG, "auth failed ..............");
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                    //授权失败
                    BsnLog.d(TAG, "auth failed ..............");
                }
            });
        }
    }

    /**
     * The ID bitmap is compressed at JPEG quality 100, written to idc.jpg and posted as image_file
     * with the API credentials. If the file cannot be opened, the request still goes out without
     * an image.
     */
    private void getIDCToken(Bitmap idc) {

        byte[] photo=bitmapToBytes(idc);
        String url = CLOUD + "/facepp/v3/detect";

        AsyncHttpClient mAsyncHttpclient = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("api_key", util.API_KEY);
        params.put("api_secret", util.API_SECRET);
        try {
            params.put("image_file", getJPGFile(photo, "idc.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mAsyncHttpclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                BsnLog.d(TAG,"getIDCToken success ... ... ");

                // A null token clears both flags, so a camera token arriving later cannot start a
                // compare. The listener then gets AuthenticationResult false with the use_own_idc
                // message.
                idcToken=handleFaceTokenRespondData(bytes);
                if (idcToken==null){ //未识别出人脸

                    GetIDCToken=false;
                    GetFaceToken=false;
                    if (mListener!=null){
                        mListener.AuthenticationResult(idcinfo,false,mContext.getString(R.string.use_own_idc));
                    }

                }else { //识别出人脸

                    // Whichever detect finishes second finds both flags set in getIDCFaceToken;
                    // the first one only records its flag.
                    GetIDCToken=true;
                    getIDCFaceToken();
                    BsnLog.d(TAG,"idc token: "+idcToken);
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failure; the flags are left as they are.
                BsnLog.d(TAG,"getIDCToken failed ... ... "+throwable);
                if (mListener!=null){
                    mListener.RecognizeingError(idcinfo,false,mContext.getString(R.string.neterror));
                }

            }
        });
    }

    /**
     * Sends the same request as getIDCToken with return_attributes=facequality added; the camera
     * crop is written to face.jpg.
     */
    private void getFaceToken(byte[] photo) {

        String url = CLOUD + "/facepp/v3/detect";
        AsyncHttpClient mAsyncHttpclient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("api_key", util.API_KEY);
        params.put("api_secret", util.API_SECRET);
        params.put("return_attributes", "facequality");
        try {
            params.put("image_file", getJPGFile(photo, "face.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mAsyncHttpclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                BsnLog.d(TAG,"getFaceToken success ... ...");

                faceToken=handleFaceTokenRespondData(bytes);
                if (faceToken==null){ //未识别出人脸

                    GetIDCToken=false;
                    GetFaceToken=false;

                    if (mListener!=null){
                        mListener.AuthenticationResult(idcinfo,false,mContext.getString(R.string.use_own_idc));
                    }
                }else { //识别出人脸

                    GetFaceToken=true;
                    getIDCFaceToken();
                    BsnLog.d(TAG,"face token: "+faceToken);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                BsnLog.d(TAG,"getFaceToken failed ... ...");
                if (mListener!=null){
                    mListener.RecognizeingError(idcinfo,false,mContext.getString(R.string.neterror));
                }

            }
        });
    }

    /**
     * Public, so it can be called directly with two tokens; the handler calls it with the static
     * ones.
     */
    public void compareIDCFace(String idcToken,String faceToken) {

        String url = CLOUD + "/facepp/v3/compare";

        AsyncHttpClient mAsyncHttpclient = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("api_key", util.API_KEY);
        params.put("api_secret", util.API_SECRET);
        params.put("face_token1", idcToken);
        params.put("face_token2", faceToken);

        mAsyncHttpclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                BsnLog.d(TAG,"compareIDCFace success ... ... ");
                String faceok_str = new String(bytes);
                BsnLog.d(TAG,"get respnose: "+faceok_str);
                try {
                    JSONObject jsonObject = new JSONObject(faceok_str);
                    JSONObject level_thresholds=jsonObject.getJSONObject("thresholds");
                    double score=jsonObject.getDouble("confidence");
                    double compare_thresholds=level_thresholds.getDouble("1e-4");

                    boolean compareResult=false;
                    // A match needs a confidence at least the threshold and below 95: with a
                    // threshold of 70, a confidence of 80 passes while 60 and 96 fail.
                    if (score>=compare_thresholds&&score<95){
                        compareResult=true;
                    }

                    if (mListener!=null){
                        mListener.AuthenticationResult(idcinfo,compareResult,mContext.getString(compareResult?R.string.success:R.string.use_own_idc));
                    }
                } catch (JSONException e) {
                    // A body without confidence or thresholds ends here, and no listener call is
                    // made.
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                BsnLog.d(TAG,"compareIDCFace failed ... ... "+throwable);

                if (mListener!=null){
                    mListener.RecognizeingError(idcinfo,false,mContext.getString(R.string.neterror));
                }

            }
        });
    }

    /**
     * Returns null only when faces is present and empty. A body that fails to parse or has no
     * faces array returns the initial empty string, which callers count as a token. Only the first
     * face's token is used.
     */
    private String handleFaceTokenRespondData(byte[] respondbytes) {
        String respondStr = new String(respondbytes);
        BsnLog.d(TAG,"respondStr: "+respondStr);
        String face_token = "";

        try {
            JSONObject mJsonObject = new JSONObject(respondStr);
            JSONArray jsonArray = mJsonObject.getJSONArray("faces");
            if (jsonArray.length()<=0){
                return null;
            }
            face_token = jsonArray.getJSONObject(0).getString("face_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return face_token;
    }

    private void getIDCFaceToken() {

        // Clearing both flags before posting makes the compare run once per pair; after that, a
        // token from one side waits for a new token from the other.
        if (GetIDCToken&&GetFaceToken){
            GetIDCToken=false;
            GetFaceToken=false;
            mHandler.sendEmptyMessage(DoCompareIDCFace);
        }
    }

    /**
     * 将Bitmap压缩为JPEG格式的byte[]
     * @param bitmap
     * @return
     */
    private byte[] bitmapToBytes(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 here, while camera frames use quality 60.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();

    }
    /**
     * byte[]写入应用外部文件目录下的name（idc.jpg 或 face.jpg）
     * @param bfile 数据载体byte[]
     * @return 返回文件file
     */
    private File getJPGFile(byte[] bfile, String name) {

        // Each call overwrites the file of its name, so the ID photo and the camera face, uploaded
        // at the same time, don't overwrite each other. The File is returned even if the write threw.
        File file = new File(mContext.getExternalFilesDir(null), name);
        // try-with-resources closes the stream before the File is handed to RequestParams.
        try (FileOutputStream fos = new FileOutputStream(file)){
            fos.write(bfile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
