/*
 * Builds form-encoded POST requests and hands each one to xutils, which delivers the result to the
 * caller's callback. Each method returns at once. The private params helper prefixes every path
 * with the stored base URL and adds the two identifying fields, so url, appID and ip must be saved
 * in SpFile before any call.
 */
package com.dravevel.android.jingxin.http;

import com.dravevel.android.jingxin.util.SpFile;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 票务服务器 HTTP 接口（xutils POST，表单参数 UTF-8）。服务器地址为 SpFile "url"
 * （http://serviceIP:servicePort[/CHttpServer]），每个请求都带 appID 和 ip（闸机编号 configIP）。
 * 返回 JSON：{"errcode":"00000","data":{...}}，出错时 data 为提示文字。
 */
public class WebServiceImpl {

    /** 验票：type(TICKET/IC), number */
    public void checkTicket(String type, String number, Callback.CommonCallback<String> callback) {
        RequestParams params = params("/CheckTicket");
        params.addBodyParameter("type", type);
        params.addBodyParameter("number", number);
        // Returns immediately; the outcome arrives through the callback.
        x.http().post(params, callback);
    }

    /** 入园（过闸完成）：type, number */
    public void inPark(String type, String number, Callback.CommonCallback<String> callback) {
        RequestParams params = params("/InPark");
        params.addBodyParameter("type", type);
        params.addBodyParameter("number", number);
        x.http().post(params, callback);
    }

    /** 读取闸机配置，兼作通信检测 */
    public void getConfig(Callback.CommonCallback<String> callback) {
        x.http().post(params("/GetConfig"), callback);
    }

    /** 指纹比对：image 为 Base64 的 BMP */
    public void compareFinger(String image, Callback.CommonCallback<String> callback) {
        RequestParams params = params("/CompareFinger");
        params.addBodyParameter("image", image);
        x.http().post(params, callback);
    }

    private RequestParams params(String action) {
        RequestParams params = new RequestParams(SpFile.getString("url") + action);
        // Missing appID or ip values are sent as empty fields rather than left out.
        params.addBodyParameter("appID", SpFile.getString("appID"));
        params.addBodyParameter("ip", SpFile.getString("ip"));
        return params;
    }
}
