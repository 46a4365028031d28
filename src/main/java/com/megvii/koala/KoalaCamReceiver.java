package com.megvii.koala;

/**
 * 实时消息回调：Socket.IO 识别事件（setEventListener）和盒子识别流（box_get_recognize）
 */
public interface KoalaCamReceiver {

    /**
     * @param message 收到的一条消息（JSON 文本）
     */
    void onReceive(String message);
}
