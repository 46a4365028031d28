/*
 * Stand-in for the ticket server of the two gate screens: one ticket store behind two front ends.
 *   HTTP (WebServiceImpl, com.dravevel.android.jingxin.ui.MainActivity): form POSTs /CheckTicket,
 *     /InPark, /GetConfig, /CompareFinger (each with appID and ip = the gate id), answered with
 *     {"errcode":"00000","data":{InType,TicketName,TicketCode,EndDataTime,InCount}} or
 *     {"errcode":"1000x","data":"<reason>"}; /Receivefiles.aspx takes the log upload (multipart "file").
 *   TCP (TcpClient, MainActivity2): "Start,13,<gate>,end" -> "Start,13,<lane>,<park>,end";
 *     "CHECK,<type>,<park>,<lane>,<number>,IN,<gate>,0,END" ->
 *     "OPEN,<ticket type>,<park>,<lane>,<number>,<name>,<count>,0,<code>,<from>,<to>,0,欢迎光临.wav,END"
 *     (type IC: the same up to <to>, then END) or "Error,CHECK,<type>,<park>,<lane>,<number>,<reason>,END";
 *     "UPDATE,<type>,<park>,<lane>,<number>,IN,,1,END" counts a pass, "UPDATE,OUT,..." an exit,
 *     "Test,<gate>,," is the heartbeat. No other answers.
 * Rules of a check: unknown ticket 无效票, other park 园区错, outside its dates 日期错, outside the
 * park's hours 已闭园, checked and not yet passed (15 s) 使用中, today's passes used up 当日次数已满;
 * otherwise the ticket is held and <count> = passes left today. A pass (InPark by number or code,
 * UPDATE) counts one and ends the hold.
 * Store lines (add(), addAll(file), the files given to main(), then stdin; stubs/host/gate/store.txt):
 *   park <id> <HH:mm open> <HH:mm close>
 *   gate <gate id> <park> <lane>
 *   ticket <number> <code> <type> <name> <park> <yyyy-MM-dd from> <yyyy-MM-dd to> <passes a day>
 *   finger <number> <Base64 image>
 * Each call is printed with its answer in one line (a log upload as its number of lines and first line).
 * java gate.TicketServer HTTP_PORT TCP_PORT [STORE_FILE...]   (port 0: any free one)
 */
package gate;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import facepp.Http;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TicketServer {
    static final long HOLD_MS = 15000;

    static class Ticket {
        String number, code, type, name, park, finger;
        LocalDate from, to, day;
        int perDay, used;
        long heldUntil;
    }

    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, String[]> gates = new HashMap<>();
    private final Map<String, LocalTime[]> parks = new HashMap<>();
    /** Every request as it came ("/CheckTicket,TICKET,<number>" for HTTP, the line for TCP) and "upload:<file>". */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    public volatile int exits;
    private final HttpServer http;
    private final List<Socket> links = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket tcp;
    private int tcpPort;

    public TicketServer(int httpPort, int tcpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::http);
        http.start();
        this.tcpPort = tcpPort;
        tcpUp();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcpPort;
    }

    /** One store line (see the top). */
    public synchronized void add(String line) {
        String[] f = line.trim().split("\\s+");
        switch (f[0]) {
            case "park":
                parks.put(f[1], new LocalTime[]{LocalTime.parse(f[2]), LocalTime.parse(f[3])});
                break;
            case "gate":
                gates.put(f[1], new String[]{f[2], f[3]});
                break;
            case "ticket":
                Ticket t = new Ticket();
                t.number = f[1];
                t.code = f[2];
                t.type = f[3];
                t.name = f[4];
                t.park = f[5];
                t.from = LocalDate.parse(f[6]);
                t.to = LocalDate.parse(f[7]);
                t.perDay = Integer.parseInt(f[8]);
                tickets.put(t.number, t);
                break;
            case "finger":
                tickets.get(f[1]).finger = f[2];
                break;
            default:
                throw new IllegalArgumentException(line);
        }
    }

    /** The store lines of a file; blank lines and # comments skipped. */
    public void addAll(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isBlank() && !line.startsWith("#")) add(line);
        }
    }

    /** Passes counted today for a ticket number. */
    public synchronized int used(String number) {
        Ticket t = tickets.get(number);
        return t == null || !LocalDate.now().equals(t.day) ? 0 : t.used;
    }

    private Ticket find(String numberOrCode) {
        for (Ticket t : tickets.values()) {
            if (t.number.equals(numberOrCode) || t.code.equals(numberOrCode)) return t;
        }
        return null;
    }

    /** The check's rules: the ticket held, or the reason it may not pass. */
    private synchronized Object check(String park, Ticket t) {
        LocalDate today = LocalDate.now();
        LocalTime[] hours = parks.get(park);
        LocalTime now = LocalTime.now();
        if (t == null) return "无效票";
        if (!t.park.equals(park)) return "园区错";
        if (today.isBefore(t.from) || today.isAfter(t.to)) return "日期错";
        if (hours != null && (now.isBefore(hours[0]) || !now.isBefore(hours[1]))) return "已闭园";
        if (t.heldUntil > System.currentTimeMillis()) return "使用中";
        if (!today.equals(t.day)) {
            t.day = today;
            t.used = 0;
        }
        if (t.used >= t.perDay) return "当日次数已满";
        t.heldUntil = System.currentTimeMillis() + HOLD_MS;
        return t;
    }

    private synchronized void pass(String numberOrCode) {
        Ticket t = find(numberOrCode);
        if (t != null) {
            t.used++;
            t.heldUntil = 0;
        }
    }

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, byte[]> form = Http.form(ex);
        Object reply;
        if (path.endsWith("/Receivefiles.aspx")) {
            String log = String.valueOf(Http.text(form, "file"));
            seen.add("upload:" + log);
            reply = "OK";
            String[] lines = log.split("\r?\n");
            System.out.println("ticket server: log upload, " + lines.length + " lines, the first: " + lines[0] + " -> OK");
        } else {
            Map<String, String> p = new HashMap<>();
            form.keySet().forEach(name -> p.put(name, Http.text(form, name)));
            String action = path.substring(path.lastIndexOf('/'));
            seen.add(action + "," + p.get("type") + "," + p.get("number"));
            String[] gate = gates.get(p.get("ip"));
            String park = gate == null ? null : gate[0];
            Map<String, Object> json = new LinkedHashMap<>();
            Object data;
            switch (action) {
                case "/CheckTicket":
                    data = check(park, find(p.get("number")));
                    break;
                case "/CompareFinger":
                    Ticket byFinger = null;
                    for (Ticket t : tickets.values()) {
                        if (p.get("image") != null && p.get("image").equals(t.finger)) byFinger = t;
                    }
                    data = check(park, byFinger);
                    break;
                case "/InPark":
                    pass(p.get("number"));
                    data = "OK";
                    break;
                case "/GetConfig":
                    data = gate == null ? "闸机未登记" : Map.of("park", gate[0], "lane", gate[1]);
                    break;
                default:
                    data = "未知接口";
            }
            if (data instanceof Ticket) {
                Ticket t = (Ticket) data;
                data = Map.of("InType", t.type, "TicketName", t.name, "TicketCode", t.code,
                        "EndDataTime", t.to.toString(), "InCount", String.valueOf(t.perDay - t.used));
            }
            json.put("errcode", data instanceof String && !data.equals("OK") ? "10001" : "00000");
            json.put("data", data);
            reply = json;
            p.computeIfPresent("image", (name, image) -> image.length() + " characters");
            System.out.println("ticket server: " + action + " " + p + " -> " + JSON.toJSONString(json));
        }
        byte[] out = (reply instanceof String ? (String) reply : JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Opens the TCP front (again) on its port. */
    public synchronized void tcpUp() throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress("127.0.0.1", tcpPort));
        tcpPort = tcp.getLocalPort();
        final ServerSocket server = tcp;
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    links.add(s);
                    new Thread(() -> serve(s), "ticket-link").start();
                }
            } catch (IOException e) {
                // front closed
            }
        }, "ticket-tcp").start();
    }

    /** The server goes away: the TCP front and its links close. */
    public synchronized void tcpDown() throws IOException {
        tcp.close();
        synchronized (links) {
            for (Socket s : links) s.close();
            links.clear();
        }
    }

    private void serve(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                // TcpClient sends messages back to back with no separator: each begins with its verb
                for (String msg : new String(buf, 0, n, StandardCharsets.UTF_8).split("(?=(Start|CHECK|UPDATE|Test),)")) {
                    seen.add(msg);
                    String reply = answer(msg.split(",", -1));
                    System.out.println("ticket server: " + msg + (reply == null ? "" : " -> " + reply));
                    if (reply != null) s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private String answer(String[] f) {
        switch (f[0]) {
            case "Start":
                String[] gate = gates.get(f[2]);
                return gate == null ? null : "Start,13," + gate[1] + "," + gate[0] + ",end";
            case "CHECK":
                Object r = check(f[2], find(f[4]));
                if (r instanceof String) {
                    return "Error,CHECK," + f[1] + "," + f[2] + "," + f[3] + "," + f[4] + "," + r + ",END";
                }
                Ticket t = (Ticket) r;
                return "OPEN," + t.type + "," + f[2] + "," + f[3] + "," + f[4] + "," + t.name + "," + (t.perDay - t.used)
                        + ",0," + t.code + "," + t.from + "," + t.to + (f[1].equals("IC") ? "" : ",0,欢迎光临.wav") + ",END";
            case "UPDATE":
                if (f[1].equals("OUT")) exits++;
                else pass(f[4]);
                return null;
            default:
                return null;
        }
    }

    public void stop() throws IOException {
        tcpDown();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TicketServer server = new TicketServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            server.addAll(args[i]);
        }
        System.out.println("ticket server: HTTP " + server.httpPort() + ", TCP " + server.tcpPort() + "; store lines on stdin");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.add(line);
        }
        Thread.currentThread().join();
    }
}
