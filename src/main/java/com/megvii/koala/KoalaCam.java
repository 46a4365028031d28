/*
 * Wraps a face-recognition server's HTTP API as static methods. Each method builds an OkHttp
 * request and enqueues it on one shared client, and the result reaches a KoalaCamListener
 * asynchronously. Every HTTP call except box_recognize ends in OkHttpCallback. That callback
 * parses the JSON envelope, turns a nonzero code into a KoalaCamException, stores any Set-Cookie
 * header in the static cookie, and passes the data field on. Most methods refuse to send until
 * that cookie exists, so login or padLogin must succeed first. Two methods open push channels
 * instead: setEventListener through SocketIoUtil, and box_get_recognize through a WebSocket.
 */
package com.megvii.koala;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.megvii.koala.utils.KoalaCamException;
import com.megvii.koala.utils.SocketIoUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Static-only utility: the private constructor blocks instances and all state sits in two static
 * fields, so every caller in the process shares one HTTP client and one session cookie.
 */
@SuppressWarnings("all")
public final class KoalaCam {

    /**
     * Built once in the static initializer. Reusing one OkHttpClient lets all requests share its
     * connection pool and dispatcher threads, and the callbacks below run on those threads.
     */
    private static OkHttpClient client;
    /**
     * Session cookie, null until a successful response carries Set-Cookie. OkHttpCallback writes
     * it on a dispatcher thread and the request methods read it. A request built before login's
     * response has arrived still sees null and is rejected by checkCookieNull.
     */
    private static String cookie;
    // 人脸服务器地址：系统属性 koala.server，默认即原地址
    private static final String SERVER_PATH = System.getProperty("koala.server", "https://api.facecloud.example");


    private KoalaCam() {
    }

    static {
        // Connect attempts give up after 10 seconds and reads after 30. A timeout arrives through
        // onFailure, which the callbacks report as code -10000.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Guard at the top of most request methods. When no cookie is stored it sends code -10001 to
     * the listener and returns true, and the caller then returns without building a request. An
     * empty string counts as missing, the same as null.
     */
    private static boolean checkCookieNull(KoalaCamListener listener){
        if (cookie==null||cookie.equals("")){
            KoalaCamException exception = new KoalaCamException();
            exception.setCode(-10001);
            exception.setDescription("Cookie is null,please run login first.");
            listener.onException(exception);
            return true;
        }
        return false;
    }

    /**
     * Checks the server's JSON envelope. A code of 0 passes. Any other code becomes a
     * KoalaCamException carrying that code and the desc text URL-decoded as UTF-8, so "a+b%21"
     * becomes "a b!". If the object has no code field, unboxing the null from getInteger throws
     * NullPointerException, and onResponse reports that as an unparseable response.
     */
    private static void checkError(JSONObject object) throws KoalaCamException {
        int code = object.getInteger("code");
        String desc = object.getString("desc");
        if (code!=0){
            KoalaCamException exception = new KoalaCamException();
            exception.setCode(code);
            try {
                // Every Java runtime must support UTF-8, so the catch below is not expected to
                // run. If it did, the exception would still be thrown, only without a description.
                exception.setDescription(URLDecoder.decode(desc,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            throw exception;
        }
    }

    /**
     * Callback for the JSON endpoints. It reports to the listener on an OkHttp dispatcher thread,
     * so a listener that touches thread-bound state must switch threads itself.
     */
    private static class OkHttpCallback implements Callback {

        /**
         * With a null listener both callbacks do nothing. The response body is never read and a
         * Set-Cookie header is not stored, even on a login reply.
         */
        KoalaCamListener listener = null;

        public OkHttpCallback(KoalaCamListener listener) {
            this.listener = listener;
        }

        /**
         * Runs for connection errors, timeouts and cancelled calls. The IOException detail is
         * dropped and every such case maps to code -10000.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            if (listener != null) {
                KoalaCamException exception = new KoalaCamException();
                exception.setDescription("网络连接错误。");
                exception.setCode(-10000);
                listener.onException(exception);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (listener != null) {
                // string() reads the whole body into memory and closes it. The HTTP status is
                // never checked, so a non-2xx reply is judged only by its JSON code field.
                String result = response.body().string();
                try {
                    JSONObject object = JSONObject.parseObject(result);
                    // Runs before the cookie update, so a reply with a nonzero code never replaces
                    // the stored cookie.
                    KoalaCam.checkError(object);
                    // The second argument is the fallback: when the response has no Set-Cookie
                    // header, the current cookie is kept. The header value is stored whole and
                    // sent back verbatim as the Cookie header on later requests.
                    cookie = response.header("Set-Cookie",cookie);
                    // The listener receives only the data field as a string, or null when it is
                    // absent. code and desc are used up here.
                    listener.onComplete(object.getString("data"));
                } catch (KoalaCamException exception) {
                    listener.onException(exception);
                } catch (RuntimeException e) {
                    KoalaCamException exception = new KoalaCamException();
                    exception.setDescription("服务器响应无法解析。");
                    exception.setCode(-10000);
                    listener.onException(exception);
                }
            }
        }
    }

    /**
     * 登陆
     *
     * @param user_name 用户名
     * @param pass_word 密码
     */
    public static void login(String user_name, String pass_word, KoalaCamListener listener) {
        // Credentials go as a JSON body with no Cookie header. The Set-Cookie in a successful
        // reply is what OkHttpCallback stores as the session the guarded methods require.
        JSONObject object = new JSONObject();
        object.put("username", user_name);
        object.put("password", pass_word);
        String strJson = JSON.toJSONString(object);
        Request request = new Request.Builder()
                .addHeader("user-agent", "Koala Admin")
                .post(RequestBody.create(MediaType.parse("application/json"), strJson))
                .url(SERVER_PATH + "/auth/login")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 查询所有注册的人
     */
    public static void getAllSubjects(KoalaCamListener listener) {
        // Like every guarded method, it returns early after the listener has already received code
        // -10001.
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/mobile-admin/subjects")
                .get()
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 根据 id 查询注册人信息
     *
     * @param id 注册人 id
     */
    public static void getSubjectById(int id, KoalaCamListener listener) {
        // The id is appended to the path as decimal text, so id 42 requests /subject/42.
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/subject/" + id)
                .get()
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 注册
     *
     * @param subject_type    注册类型
     * @param name            姓名、名称
     * @param email           邮箱地址
     * @param phone           电话号码
     * @param gender          性别 ( 0: male, 1: female )
     * @param avatar          头像
     * @param department      部门
     * @param title           头衔
     * @param description     其他描述
     * @param start_time      开始时间
     * @param end_time        结束时间
     * @param photo_ids       人脸照片
     * @param purpose         事由
     * @param intervieewee    面试人员
     * @param come_form       访客单位
     * @param job_number      工号
     * @param remark          体温、备注
     * @param birthday        员工生日
     * @param entry_date      员工入职日期
     */
    public static void createSubject(int subject_type, String name, String email, String phone, int gender, String avatar, String department, String title, String description, int start_time, int end_time, int[] photo_ids, int purpose, String intervieewee, String come_form, String job_number, String remark, int birthday, int entry_date, KoalaCamListener listener) {
        // For int fields, sentinels stand in for null. gender is left out only at -1, so 0 is
        // sent. start_time, end_time, purpose, birthday and entry_date are left out when zero or
        // negative. subject_type and name are put unconditionally.
        if (checkCookieNull(listener))return;
        // A HashMap keeps no key order, so the field order in the JSON may differ from the order
        // of the puts.
        Map<String,Object> mapDatas = new HashMap<String,Object>();
        mapDatas.put("subject_type",subject_type);
        mapDatas.put("name",name);
        if (email != null){
            mapDatas.put("email",email);
        }
        if (phone != null){
            mapDatas.put("phone",phone);
        }
        // Example: gender 1 adds "gender":1, while gender -1 leaves the key out entirely.
        if (gender != -1){
            mapDatas.put("gender",gender);
        }
        if (avatar != null){
            mapDatas.put("avatar",avatar);
        }
        if (department != null){
            mapDatas.put("department",department);
        }
        if (title != null){
            mapDatas.put("title",title);
        }
        if (description != null){
            mapDatas.put("description",description);
        }
        // start_time 1700000000 is sent, but 0 or any negative value is skipped.
        if (start_time > 0){
            mapDatas.put("start_time",start_time);
        }
        if (end_time > 0){
            mapDatas.put("end_time",end_time);
        }
        if (photo_ids != null){
            // fastjson writes the int[] as a JSON array, so {3,5} becomes [3,5].
            mapDatas.put("photo_ids",photo_ids);
        }
        if (purpose > 0){
            mapDatas.put("purpose",purpose);
        }
        if (intervieewee != null){
            mapDatas.put("intervieewee",intervieewee);
        }
        if (come_form != null){
            mapDatas.put("come_form",come_form);
        }
        if (job_number != null){
            mapDatas.put("job_number",job_number);
        }
        if (remark != null){
            mapDatas.put("remark",remark);
        }
        if (birthday > 0){
            mapDatas.put("birthday",birthday);
        }
        if (entry_date > 0){
            mapDatas.put("entry_date",entry_date);
        }
        String json = JSONObject.toJSONString(mapDatas);
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .url(SERVER_PATH + "/subject")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }


    /**
     * 根据 id 修改注册人信息
     * @param id              人员id
     * @param subject_type    注册类型
     * @param name            姓名、名称
     * @param email           邮箱地址
     * @param phone           电话号码
     * @param gender          性别 ( 0: male, 1: female )
     * @param avatar          头像
     * @param department      部门
     * @param title           头衔
     * @param description     其他描述
     * @param start_time      开始时间
     * @param end_time        结束时间
     * @param photo_ids       人脸照片
     * @param purpose         事由
     * @param intervieewee    面试人员
     * @param come_form       访客单位
     * @param job_number      工号
     * @param remark          体温、备注
     * @param birthday        员工生日
     * @param entry_date      员工入职日期
     */
    public static void updateSubjectById(int id,int subject_type, String name, String email, String phone, int gender, String avatar, String department, String title, String description, int start_time, int end_time, int[] photo_ids, int purpose, String intervieewee, String come_form, String job_number, String remark, int birthday, int entry_date, KoalaCamListener listener) {
        // Builds the same body as createSubject under the same sentinel rules, but sends it with
        // PUT to /subject/{id}. A field dropped by its sentinel is absent from the body.
        if (checkCookieNull(listener))return;
        Map<String,Object> mapDatas = new HashMap<String,Object>();
        mapDatas.put("subject_type",subject_type);
        mapDatas.put("name",name);
        if (email != null){
            mapDatas.put("email",email);
        }
        if (phone != null){
            mapDatas.put("phone",phone);
        }
        if (gender != -1){
            mapDatas.put("gender",gender);
        }
        if (avatar != null){
            mapDatas.put("avatar",avatar);
        }
        if (department != null){
            mapDatas.put("department",department);
        }
        if (title != null){
            mapDatas.put("title",title);
        }
        if (description != null){
            mapDatas.put("description",description);
        }
        if (start_time > 0){
            mapDatas.put("start_time",start_time);
        }
        if (end_time > 0){
            mapDatas.put("end_time",end_time);
        }
        if (photo_ids != null){
            mapDatas.put("photo_ids",photo_ids);
        }
        if (purpose > 0){
            mapDatas.put("purpose",purpose);
        }
        if (intervieewee != null){
            mapDatas.put("intervieewee",intervieewee);
        }
        if (come_form != null){
            mapDatas.put("come_form",come_form);
        }
        if (job_number != null){
            mapDatas.put("job_number",job_number);
        }
        if (remark != null){
            mapDatas.put("remark",remark);
        }
        if (birthday > 0){
            mapDatas.put("birthday",birthday);
        }
        if (entry_date > 0){
            mapDatas.put("entry_date",entry_date);
        }
        String json = JSONObject.toJSONString(mapDatas);
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .put(RequestBody.create(MediaType.parse("application/json"), json))
                .url(SERVER_PATH + "/subject/"+id)
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }
    

    /**
     * 根据 id 移除人员
     *
     * @param id 人员 id
     */
    public static void deleteUser(int id, KoalaCamListener listener) {
        // DELETE with no body on the same /subject/{id} path that update uses. The listener
        // receives whatever data field the server returns.
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .delete()
                .url(SERVER_PATH + "/subject/" + id)
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 为注册人上传照片
     * @param id  注册人 ID
     * @param img byte[] 类型照片
     */
    public static void uploadSubjectPhoto(int id, byte[] img, KoalaCamListener listener) {
        if (checkCookieNull(listener))return;
        // The image array is referenced, not copied. The body reports img.length up front and
        // writes the array in one call only when OkHttp sends it, so img must stay unchanged until
        // then.
        RequestBody image = new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return img.length;
            }

            @Override
            public MediaType contentType() {
                // The part's Content-Type comes from here, whatever file name addFormDataPart is
                // given below.
                return MediaType.parse("image/png");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(img);
            }
        };

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("photo", "photo.jpg", image);
        // An id of -1 leaves subject_id out, so only the photo part is posted.
        if (id != -1) {
            builder.addFormDataPart("subject_id", "" + id);
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .post(body)
                .url(SERVER_PATH + "/subject/photo")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 为注册人上传头像
     * @param id 注册人 ID
     * @param img byte[] 类型照片
     */
    public static void uploadSubjectAvatar(int id, byte[] img, KoalaCamListener listener) {
        if (checkCookieNull(listener))return;
        // Same multipart layout as uploadSubjectPhoto. The only differences are the part name and
        // file name, avatar, and the /subject/avatar path.
        RequestBody image = new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return img.length;
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse("image/png");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(img);
            }
        };

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("avatar", "avatar.jpg", image);
        if (id != -1) {
            builder.addFormDataPart("subject_id", "" + id);
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .post(body)
                .url(SERVER_PATH + "/subject/avatar")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    ///////////////////////////////////摄像头相关

    /**
     * 获取所有摄像头列表
     * @param listener 响应回调
     */
    public static void getAllScreen(KoalaCamListener listener) {
        // Plain GET with only the Cookie header. The list arrives as the data field's text.
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/system/screen")
                .get()
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 根据 id 获取摄像头
     * @param id 摄像头的 ID
     * @param listener 响应回调
     */
    public static void getScreenById(int id, KoalaCamListener listener) {
        // Same path as getAllScreen with the id appended, e.g. id 3 gives /system/screen/3.
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/system/screen/" + id)
                .get()
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }


    /**
     * 获取所有智能盒子的列表
     * @param listener 响应回调
     */
    public static void getAllBoxes(KoalaCamListener listener){
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/system/boxes")
                .get()
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     *  添加摄像头
     * @param box_id           智能盒子 ID
     * @param camera_address   摄像头地址
     * @param camera_position  摄像头所处位置
     * @param network_switcher （摄像头） 开关地址
     * @param description      描述
     */
    public static void addScreen(int box_id,String camera_address,String camera_position,String network_switcher,String description,KoalaCamListener listener){
        if (checkCookieNull(listener))return;
        Map<String,String> mapDatas = new HashMap<String,String>();
        // box_id is turned into a string for the String-valued map, so the JSON carries
        // "box_id":"7" rather than a number. camera_address and camera_position are put even when
        // null.
        mapDatas.put("box_id", ""+box_id);
        mapDatas.put("camera_address", camera_address);
        mapDatas.put("camera_position", camera_position);
        if (network_switcher != null){
            mapDatas.put("network_switcher", network_switcher);
        }
        if (description != null){
            mapDatas.put("description", description);
        }
        String json = JSON.toJSONString(mapDatas);
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/system/screen")
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }


    /**
     * 根据 id 删除摄像头
     *
     * @param id 摄像头的 id
     */
    public static void deleteScreenById(int id, KoalaCamListener listener) {
        if (checkCookieNull(listener))return;
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .delete()
                .url(SERVER_PATH + "/system/screen/" + id)
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 根据 id 设置电子屏
     * @param id 摄像头
     * @param camera_name        摄像头名称
     * @param camera_address     摄像头地址
     * @param camera_position    摄像头所处位置
     * @param network_switcher   （摄像头） 开关地址
     * @param allow_all_subjects 允许所有人
     * @param allow_visitor      允许访客
     * @param allowed_subject_ids允许的人员
     */
    public static void updateScreenById(int id,String camera_name,String camera_address,String camera_position,String network_switcher,boolean allow_all_subjects,boolean allow_visitor,int[] allowed_subject_ids, KoalaCamListener listener) {
        // Every field except the two booleans is optional and omitted when null. An empty
        // allowed_subject_ids array is still sent, as [].
        if (checkCookieNull(listener))return;
        Map<String,Object> mapDatas = new HashMap<String,Object>();
        if (camera_address != null){
            mapDatas.put("camera_address", camera_address);
        }
        if (camera_position != null){
            mapDatas.put("camera_position", camera_position);
        }
        if (network_switcher != null){
            mapDatas.put("network_switcher", network_switcher);
        }
        if (camera_name != null){
            mapDatas.put("camera_name", camera_name);
        }
        // Both flags are always sent, as the strings "true" or "false" rather than JSON booleans.
        mapDatas.put("allow_all_subjects", ""+allow_all_subjects);
        mapDatas.put("allow_visitor", ""+allow_visitor);
        if (allowed_subject_ids != null){
            mapDatas.put("allowed_subject_ids", allowed_subject_ids);
        }
        String json = JSON.toJSONString(mapDatas);
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .url(SERVER_PATH + "/system/screen/" + id)
                .put(RequestBody.create(MediaType.parse("application/json"), json))
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }


    /**
     * 获取识别结果
     * @param start     开始时间
     * @param end       结束时间
     * @param user_role 员工、访客、陌生人
     * @param user_name 姓名
     * @param screen_id 摄像头id
     * @param subject_id 人id
     * @param page      页数
     * @param size      页的大小
     */
    public static void getEvents(int start, int end, int user_role, String user_name, int screen_id,int subject_id,int page,int size, KoalaCamListener listener) {
        // The filters go in the query string. start and end are dropped when not positive.
        // user_role, screen_id, subject_id, page and size are dropped only at -1, so page 0 is
        // sent as page=0 while start 0 is omitted.
        if (checkCookieNull(listener))return;
        // HttpUrl.get throws IllegalArgumentException when SERVER_PATH is not a well-formed http
        // or https URL. That happens on the calling thread, before anything is enqueued.
        HttpUrl.Builder url = HttpUrl.get(SERVER_PATH +"/event/events").newBuilder();
        Request.Builder builder = new Request.Builder()
                .addHeader("Cookie", cookie)
                .get();
        if (start > 0){
            url.addQueryParameter("start",""+start);
        }
        if (end > 0){
            url.addQueryParameter("end",""+end);
        }
        if (user_role != -1){
            url.addQueryParameter("user_role",""+user_role);
        }
        if (user_name != null){
            // addQueryParameter percent-encodes the value, so a name with spaces or non-ASCII
            // characters can be passed unencoded.
            url.addQueryParameter("user_name",user_name);
        }
        if (screen_id != -1){
            url.addQueryParameter("screen_id",""+screen_id);
        }
        if (subject_id != -1){
            url.addQueryParameter("subject_id",""+subject_id);
        }
        if (page != -1){
            url.addQueryParameter("page",""+page);
        }
        if (size != -1){
            url.addQueryParameter("size",""+size);
        }
        // The query is built on url while builder already holds the Cookie header and GET. The two
        // are joined only here.
        Request request = builder.url(url.build()).build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 获取考勤记录
     * @param start_time 开始时间戳
     * @param end_time   结束时间戳
     * @param user_name  名字
     * @param department 部门
     * @param subject_id 人id
     * @param page       页数
     * @param size       页的大小
     */
    public static void getRecords(int start_time, int end_time, String user_name, String department,int subject_id,int page,int size,KoalaCamListener listener) {
        // Same query pattern as getEvents. The two times are dropped when not positive, user_name
        // and department when null, and subject_id, page and size at -1.
        if (checkCookieNull(listener))return;
        HttpUrl.Builder url = HttpUrl.get(SERVER_PATH +"/attendance/records").newBuilder();
        Request.Builder builder = new Request.Builder()
                .addHeader("Cookie", cookie)
                .get();
        if (start_time > 0){
            url.addQueryParameter("start_time",""+start_time);
        }
        if (end_time > 0){
            url.addQueryParameter("end_time",""+end_time);
        }
        if (user_name != null){
            url.addQueryParameter("user_name",user_name);
        }
        if (department != null){
            url.addQueryParameter("department",department);
        }
        if (subject_id != -1){
            url.addQueryParameter("subject_id",""+subject_id);
        }
        if (page != -1){
            url.addQueryParameter("page",""+page);
        }
        if (size != -1){
            url.addQueryParameter("size",""+size);
        }
        Request request = builder.url(url.build()).build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }


    /**
     * 获取概览数据
     * @param start_time
     * @param end_time
     */
    public static void getOverViews(String start_time, String end_time, KoalaCamListener listener) {
        // Takes its bounds as strings and omits each one only when null. An empty string is still
        // sent, as start_time= with no value.
        if (checkCookieNull(listener))return;
        HttpUrl.Builder url = HttpUrl.get(SERVER_PATH +"/statistics/overview").newBuilder();
        Request.Builder builder = new Request.Builder()
                .addHeader("Cookie", cookie)
                .get();
        if (start_time != null){
            url.addQueryParameter("start_time",""+start_time);
        }
        if (end_time != null){
            url.addQueryParameter("end_time",""+end_time);
        }
        Request request = builder.url(url.build()).build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 获取识别次数
     * @param start_time
     * @param end_time
     * @param unique
     * @param size
     * @param page
     */
    public static void getAgeEvents(String start_time, String end_time, int unique, int size, int page, KoalaCamListener listener) {
        // The times are strings omitted when null, while unique, size and page use -1 for "not
        // given", so unique 0 is sent as unique=0.
        if (checkCookieNull(listener))return;
        HttpUrl.Builder url = HttpUrl.get(SERVER_PATH +"/statistics/event").newBuilder();
        Request.Builder builder = new Request.Builder()
                .addHeader("Cookie", cookie)
                .get();
        if (start_time != null){
            url.addQueryParameter("start_time",""+start_time);
        }
        if (end_time != null){
            url.addQueryParameter("end_time",""+end_time);
        }
        if (unique != -1){
            url.addQueryParameter("unique",""+unique);
        }
        if (size != -1){
            url.addQueryParameter("size",""+size);
        }
        if (page != -1){
            url.addQueryParameter("page",""+page);
        }
        Request request = builder.url(url.build()).build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 登陆平板
     * @param username       管理员的用户名
     * @param password       用户名对应的密码
     * @param pad_id         平板的 id
     */
    public static void padLogin(String username, String password, String pad_id, KoalaCamListener listener) {
        // Unlike login, this call has no cookie guard and sends no Cookie header. Its reply still
        // goes through OkHttpCallback, so a Set-Cookie in it becomes the stored session.
        // device_type is always 2.
        Map<String,Object> mapDatas = new HashMap<String,Object>();
            mapDatas.put("username", username);
        mapDatas.put("password", password);
        mapDatas.put("pad_id", pad_id);
        mapDatas.put("device_type", 2);
        String json = JSON.toJSONString(mapDatas);
        Request request = new Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .url(SERVER_PATH + "/pad/login")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 添加访客
     * @param come_from      来自哪个单位
     * @param description    描述
     * @param end_time       到访结束时间
     * @param interviewee    被访人
     * @param name           名字
     * @param img            照片
     * @param purpose        到访目的
     * @param remark         备注，比如体温信息
     * @param start_time     到访开始时间
     * @param vip            是否 vip
     */
    public static void padAddVisitor(String come_from, String description, int end_time, String interviewee, String name, byte[] img, int purpose, String remark, int start_time, boolean vip, KoalaCamListener listener) {
        // Sends a multipart form rather than JSON. The photo part is added only when img is
        // non-null, so a visitor can be posted with text fields alone.
        if (checkCookieNull(listener))return;
        // body holds the photo part first and is later reassigned to the finished multipart body.
        RequestBody body = null;
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (img != null){
            body = new RequestBody() {
                @Override
                public long contentLength() throws IOException {
                    return img.length;
                }

                @Override
                public MediaType contentType() {
                    return MediaType.parse("image/png");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(img);
                }
            };
            builder.addFormDataPart("photo", "photo.jpg", body);
        }
        // name is always added. Concatenating with "" turns a null name into the text null.
        builder.addFormDataPart("name",""+name);
        if (come_from != null){
            builder.addFormDataPart("come_from",""+come_from);
        }
        if (description != null){
            builder.addFormDataPart("description",""+description);
        }
        // Here -1, not zero, marks an omitted time, unlike createSubject, so end_time 0 is sent as
        // "0". The same holds for purpose and start_time below.
        if (end_time != -1){
            builder.addFormDataPart("end_time",""+end_time);
        }
        if (interviewee != null){
            builder.addFormDataPart("interviewee",""+interviewee);
        }
        if (purpose != -1){
            builder.addFormDataPart("purpose",""+purpose);
        }
        if (remark != null){
            builder.addFormDataPart("remark",""+remark);
        }
        if (start_time != -1){
            builder.addFormDataPart("start_time",""+start_time);
        }
        // vip is sent only when true. false leaves the field out rather than sending "false".
        if (vip){
            builder.addFormDataPart("vip","true");
        }
        body = builder.build();
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .post(body)
                .url(SERVER_PATH + "/pad/add-visitor")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 用于设置智能盒子
     * @param pad_id
     * @param box_token
     * @param position
     * @param network_switcher
     * @param network_switcher_token
     */
    public static void padSetInfo(String pad_id, String box_token, String position, String network_switcher, String network_switcher_token, KoalaCamListener listener) {
        // pad_id is put unconditionally and the other four values are optional, omitted when null.
        // The body goes as JSON with PUT.
        if (checkCookieNull(listener))return;
        Map<String,Object> mapDatas = new HashMap<String,Object>();
        mapDatas.put("pad_id",pad_id);
        if (box_token != null){
            mapDatas.put("box_token",box_token);
        }
        if (position != null){
            mapDatas.put("position",position);
        }
        if (network_switcher != null){
            mapDatas.put("network_switcher",network_switcher);
        }
        if (network_switcher_token != null){
            mapDatas.put("network_switcher_token",network_switcher_token);
        }
        String json = JSON.toJSONString(mapDatas);
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .put(RequestBody.create(MediaType.parse("application/json"), json))
                .url(SERVER_PATH + "/pad/set-info")
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }


    /**
     * Socket.IO 相关接口（实时回调）
     */
    public static void setEventListener(boolean employee,boolean visitor,boolean vip,boolean stranger,KoalaCamReceiver receiver) {
        // There is no cookie guard here. The current cookie, possibly still null, goes to a new
        // SocketIoUtil along with the four booleans. A URISyntaxException is printed and not
        // rethrown to the caller.
        try {
            SocketIoUtil ioUtil = new SocketIoUtil();
            ioUtil.startConnection(cookie,employee,visitor,vip,stranger,receiver);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频流识别
     * @param server_ip
     * @param img
     * @param screen_token
     */
    public static void box_recognize(String server_ip,byte[] img,String screen_token,KoalaCamListener listener) {
        if (checkCookieNull(listener))return;
        RequestBody image = new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return img.length;
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse("image/png");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(img);
            }
        };

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("image", "image.jpg", image);
        // Concatenating with "" means a null screen_token is sent as the text null.
        builder.addFormDataPart("screen_token",""+screen_token);
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .post(body)
                .url(String.format("http://%s:8866/recognize",server_ip))
                .build();
        // Has its own callback instead of OkHttpCallback. The raw body goes to onComplete with no
        // code check, no data extraction and no cookie update.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null){
                    KoalaCamException exception = new KoalaCamException();
                    exception.setDescription("网络连接错误。");
                    exception.setCode(-10000);
                    listener.onException(exception);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (listener != null){
                    // The body is read whatever the HTTP status, so an error page from the box
                    // also arrives through onComplete.
                    String result = response.body().string();
                    listener.onComplete(result);
                }
            }
        });
    }

    /**
     * 签到接口
     * @param server_ip
     * @param img
     * @param person_id
     */
    public static void box_check_in(String server_ip,byte[] img,int person_id,KoalaCamListener listener) {
        // Same host and port as box_recognize, with the /checkin path and person_id as a form
        // field. Unlike box_recognize it uses OkHttpCallback, so the reply must be the
        // code/desc/data JSON envelope, and a Set-Cookie from the box replaces the stored cookie.
        if (checkCookieNull(listener))return;
        RequestBody image = new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return img.length;
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse("image/png");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(img);
            }
        };

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("image", "image.jpg", image);
        builder.addFormDataPart("person_id",""+person_id);
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .addHeader("Cookie", cookie)
                .post(body)
                .url(String.format("http://%s:8866/checkin",server_ip))
                .build();
        client.newCall(request).enqueue(new OkHttpCallback(listener));
    }

    /**
     * 获取实时识别流数据
     * @param server_ip
     * @param rtsp
     */
    public static void box_get_recognize(String server_ip, String rtsp, KoalaCamReceiver receiver) throws URISyntaxException {
        // The RTSP address travels as the url query parameter. The one-argument URLEncoder.encode
        // uses the platform default charset and form encoding, so a space becomes +. A string that
        // new URI cannot parse throws URISyntaxException to the caller.
        String ws = "ws://"+server_ip+"?url="+URLEncoder.encode(rtsp);
        // Draft_10 fixes the WebSocket handshake version the client uses. Only text messages are
        // forwarded to the receiver, and open, close and error events are ignored.
        WebSocketClient webSocketClient = new WebSocketClient(new URI(ws),new Draft_10()){

            @Override
            public void onOpen(ServerHandshake serverHandshake) {

            }

            @Override
            public void onMessage(String message) {
                if (receiver != null){
                    receiver.onReceive(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            @Override
            public void onError(Exception e) {

            }
        };
        // connect() returns without waiting for the handshake. Messages are then delivered on the
        // client's own thread.
        webSocketClient.connect();
    }


}
