/*
 * Holds process-wide state on the Application object, which the static getAppContext exposes to
 * code that has no Context.
 */
package com.dravevel.android.jingxin.ui;

import android.app.Application;

import org.xutils.x;

/**
 * 应用入口（AndroidManifest 中的 application）：保存全局实例、当日入园人数和
 * 最近一次放行记录的票卡信息（"类型,号码"），并初始化 xutils 网络请求。
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    /**
     * Kept only in memory, so it starts again at 0 whenever the process restarts.
     */
    private int today_in_count = 0;
    private String cardId = null;   // 首次启动及过闸后为空

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this assignment.
        instance = this;
        x.Ext.init(this);
    }

    public static BaseApplication getAppContext() {
        return instance;
    }

    public int getToday_in_count() {
        return today_in_count;
    }

    public void setToday_in_count(int today_in_count) {
        this.today_in_count = today_in_count;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
