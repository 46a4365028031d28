/*
 * Connects a Socket.IO client to the server set by system properties and passes the first argument
 * of each chosen recognition event to a receiver as text. When a cookie is given, a hook on the
 * manager adds it as the Cookie header to every transport's requests, including transports opened
 * on upgrade or reconnect. Each of the four flags attaches the same listener to one event name,
 * and connect is called only after every listener is in place.
 */
package com.megvii.koala.utils;

import com.megvii.koala.KoalaCamReceiver;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

/**
 * Socket.IO 实时识别事件：带登录 Cookie 连接服务器，按类型（employee / visitor / vip / stranger）
 * 订阅同名事件，每条事件的数据以文本交给 KoalaCamReceiver。
 * 服务器地址取系统属性 koala.socketio，默认为 KoalaCam 的服务器地址（系统属性 koala.server）。
 */
public class SocketIoUtil {

    /**
     * Read once, when the class loads: koala.socketio wins, then koala.server, then the built-in
     * address, so these properties must be set before the class is first used.
     */
    private static final String SERVER_PATH = System.getProperty("koala.socketio",
            System.getProperty("koala.server", "https://api.facecloud.example"));

    public void startConnection(final String cookie, boolean employee, boolean visitor, boolean vip, boolean stranger,
                                final KoalaCamReceiver receiver) throws URISyntaxException {
        // A new Socket is made on each call, and this method neither keeps nor returns it.
        Socket socket = IO.socket(SERVER_PATH);
        if (cookie != null) {
            // 每个传输（polling / websocket）的请求都带上 Cookie
            socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    ((Transport) args[0]).on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            headers.put("Cookie", Collections.singletonList(cookie));
                        }
                    });
                }
            });
        }
        Emitter.Listener onEvent = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The event is ignored when there is no receiver or no argument; a null first
                // argument reaches the receiver as the text "null".
                if (receiver != null && args.length > 0) {
                    receiver.onReceive(String.valueOf(args[0]));
                }
            }
        };
        if (employee) {
            socket.on("employee", onEvent);
        }
        if (visitor) {
            socket.on("visitor", onEvent);
        }
        if (vip) {
            socket.on("vip", onEvent);
        }
        if (stranger) {
            socket.on("stranger", onEvent);
        }
        socket.connect();
    }
}
