package com.megvii.koala;

import com.megvii.koala.utils.KoalaCamException;

/**
 * KoalaCam 接口的响应回调
 */
public interface KoalaCamListener {

    /**
     * 请求成功
     * @param data 服务器返回的 data 字段（box_recognize 为完整响应）
     */
    void onComplete(String data);

    /**
     * 请求失败：-10000 网络错误或响应无法解析，-10001 未登录（无 Cookie），其他为服务器返回的 code
     */
    void onException(KoalaCamException exception);
}
