/*
 * Stand-in for the SQL Server that SqlServerHelper reaches with jTDS 1.3.1: speaks TDS 7.1 (jTDS's
 * default "8.0", no SSL) on a loopback port and hands every statement to an embedded H2 database in
 * MSSQLServer mode, which it loads at start with the app's schema
 * (src/main/resources/bsn/com/walkpass/SqlServerHelper/walkpass.sql).
 *
 *   java sqlserver.TdsServer [PORT [DATA.sql ...]]   port 1433 unless given; DATA: more T-SQL for a try
 *
 * Login: any user and password; the answer names the database asked for and a Chinese_PRC_CI_AS
 * collation. Requests: SQL batches, attention, and the RPCs sp_executesql (10), sp_prepare (11) and
 * sp_execute (12); any other procedure only gets return status 0. A batch is split at ';' and line ends
 * outside quotes, and the pieces run one after another on the connection's own H2 session; SET lines are
 * taken without effect and @@MAX_PRECISION is 38. Columns go out as INTN, NUMERICN, DATETIMN, IMAGE, and
 * anything else (date and time too, as SQL Server sends them to TDS 7.1 clients) as NVARCHAR.
 * Parameters read: INTN, NVARCHAR, BIGVARBINARY, IMAGE, NTEXT. An SQL error comes back as an ERROR token
 * and ends that request; the connection stays usable.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TdsServer implements Closeable {
    private static final String SCHEMA = "bsn/com/walkpass/SqlServerHelper/walkpass.sql";
    private static final byte[] COLLATION = {0x04, 0x08, (byte) 0xD0, 0x00, 0x00}; // Chinese_PRC_CI_AS
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int MORE = 1, ERROR = 2, COUNT = 0x10, ATTN = 0x20;
    private static final AtomicInteger databases = new AtomicInteger();
    private final ServerSocket server;
    private final String url;
    private final Connection db; // keeps the in-memory database while the server runs

    public static void main(String[] args) throws Exception {
        String[] scripts = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
        TdsServer s = new TdsServer(args.length > 0 ? Integer.parseInt(args[0]) : 1433, scripts);
        System.out.println("SQL Server stand-in on 127.0.0.1:" + s.port());
    }

    /** Loads the schema (and the given T-SQL files) and starts answering on 127.0.0.1:port (0: any free port). */
    public TdsServer(int port, String... scripts) throws Exception {
        url = "jdbc:h2:mem:walkpass" + databases.incrementAndGet()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
        db = DriverManager.getConnection(url);
        db.createStatement().execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA + "'");
        for (String script : scripts) {
            db.createStatement().execute("RUNSCRIPT FROM '" + script.replace("'", "''") + "'");
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "TdsServer").start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            db.createStatement().execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "TdsServer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Map<Integer, String> prepared = new HashMap<>();
        try (Socket s = socket; Connection h2 = DriverManager.getConnection(url)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                int type, status;
                do { // a message is one or more packets, the last with status bit 1
                    byte[] head = new byte[8];
                    in.readFully(head);
                    type = head[0] & 0xFF;
                    status = head[1] & 0xFF;
                    byte[] body = new byte[((head[2] & 0xFF) << 8 | (head[3] & 0xFF)) - 8];
                    in.readFully(body);
                    msg.write(body);
                } while ((status & 1) == 0);
                ByteBuffer m = ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Out o = new Out();
                if (type == 0x10) {
                    login(m, o);
                } else if (type == 0x01) {
                    run(h2, ucs2(m, m.remaining() / 2), new ArrayList<>(), o, DONE);
                    if (o.lastDone < 0) o.done(DONE, 0, 0);
                } else if (type == 0x03) {
                    rpc(h2, m, prepared, o);
                } else if (type == 0x06) {
                    o.done(DONE, ATTN, 0);
                }
                o.send(out);
            }
        } catch (IOException | SQLException e) {
            // the client went away
        }
    }

    private void login(ByteBuffer m, Out o) {
        String database = ucs2(m.position(m.getShort(68) & 0xFFFF), m.getShort(70) & 0xFFFF);
        Out env = new Out();
        env.b(1).bvar(database.isEmpty() ? "master" : database).bvar("master");
        o.token(0xE3, env);
        o.token(0xE3, new Out().b(7).b(5).raw(COLLATION).b(0));
        o.token(0xAD, new Out().b(1).b(0x71).b(0).b(0).b(1).bvar("Microsoft SQL Server").b(8).b(0).b(0x07).b(0xF7));
        o.done(DONE, 0, 0);
    }

    private void rpc(Connection h2, ByteBuffer m, Map<Integer, String> prepared, Out o) {
        int nameLength = m.getShort() & 0xFFFF;
        int proc = nameLength == 0xFFFF ? m.getShort() : -1;
        if (nameLength != 0xFFFF) {
            m.position(m.position() + nameLength * 2);
        }
        m.getShort(); // option flags
        List<Object> v = new ArrayList<>();
        Integer handle = null;
        try {
            while (m.hasRemaining()) {
                int name = m.get() & 0xFF;
                m.position(m.position() + name * 2 + 1); // name, status
                v.add(value(m));
            }
            if (proc == 11) { // sp_prepare @handle OUTPUT, @params, @stmt, @options
                handle = prepared.size() + 1;
                prepared.put(handle, (String) v.get(2));
            } else if (proc == 12) { // sp_execute @handle, values
                String sql = prepared.get(((Number) v.get(0)).intValue());
                if (sql == null) throw new SQLException("Could not find prepared statement with handle " + v.get(0));
                run(h2, sql, v.subList(1, v.size()), o, DONEINPROC);
            } else if (proc == 10) { // sp_executesql @stmt, @params, values
                run(h2, (String) v.get(0), v.subList(Math.min(2, v.size()), v.size()), o, DONEINPROC);
            }
        } catch (SQLException | RuntimeException e) {
            o.error(e);
        }
        o.b(0x79).i(0); // return status
        if (handle != null) { // RETURNVALUE: ordinal, name, status, user type, flags, INTN 4, value
            o.b(0xAC).s(0).bvar("@handle").b(1).s(0).s(0).b(0x26).b(4).b(4).i(handle);
        }
        o.done(DONEPROC, 0, 0);
    }

    /** One RPC parameter value: TYPE_INFO then the value (null for a NULL). */
    private static Object value(ByteBuffer m) throws SQLException {
        int type = m.get() & 0xFF;
        int len;
        switch (type) {
            case 0x26: // INTN
                m.get();
                len = m.get();
                return len == 0 ? null : len == 8 ? m.getLong() : len == 4 ? m.getInt() : len == 2 ? m.getShort() : m.get();
            case 0xE7: // NVARCHAR
                m.getShort();
                m.position(m.position() + 5);
                len = m.getShort() & 0xFFFF;
                return len == 0xFFFF ? null : ucs2(m, len / 2);
            case 0xA5: // BIGVARBINARY
                m.getShort();
                len = m.getShort() & 0xFFFF;
                return len == 0xFFFF ? null : bytes(m, len);
            case 0x22: // IMAGE
                m.getInt();
                len = m.getInt();
                return len < 0 ? null : bytes(m, len);
            case 0x63: // NTEXT
                m.getInt();
                m.position(m.position() + 5);
                len = m.getInt();
                return len < 0 ? null : ucs2(m, len / 2);
            default:
                throw new SQLException("stand-in takes no parameter of TDS type 0x" + Integer.toHexString(type));
        }
    }

    /** Runs each piece of sql with its @Pn parameters from values; false after an error. */
    private static boolean run(Connection h2, String sql, List<Object> values, Out o, int done) {
        List<Integer> order = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        char quote = 0;
        for (int i = 0; i <= sql.length(); i++) {
            char c = i < sql.length() ? sql.charAt(i) : ';';
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
                piece.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                piece.append(c);
            } else if (c == '@' && sql.startsWith("@P", i) && i + 2 < sql.length() && Character.isDigit(sql.charAt(i + 2))) {
                int end = i + 2;
                while (end < sql.length() && Character.isDigit(sql.charAt(end))) end++;
                order.add(Integer.parseInt(sql.substring(i + 2, end)));
                piece.append('?');
                i = end - 1;
            } else if (c == ';' || c == '\r' || c == '\n') {
                String text = piece.toString().trim();
                if (!text.isEmpty() && !execute(h2, text, order, values, o, done)) return false;
                piece.setLength(0);
                order.clear();
            } else {
                piece.append(c);
            }
        }
        return true;
    }

    private static boolean execute(Connection h2, String text, List<Integer> order, List<Object> values, Out o, int done) {
        if (text.regionMatches(true, 0, "SET ", 0, 4)) {
            o.done(done, MORE, 0);
            return true;
        }
        try (PreparedStatement ps = h2.prepareStatement(text.replace("@@MAX_PRECISION", "38"))) {
            for (int i = 0; i < order.size(); i++) {
                ps.setObject(i + 1, values.get(order.get(i)));
            }
            o.done(done, MORE | COUNT, ps.execute() ? rows(ps.getResultSet(), o) : ps.getUpdateCount());
            return true;
        } catch (SQLException | RuntimeException e) {
            o.error(e);
            o.done(done, MORE | ERROR, 0);
            return false;
        }
    }

    /** COLMETADATA and ROW tokens of a result; returns the row count. */
    private static int rows(ResultSet rs, Out o) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int[] types = new int[n + 1];
        o.b(0x81).s(n);
        for (int i = 1; i <= n; i++) {
            o.s(0).s(1); // user type, flags: nullable
            switch (md.getColumnType(i)) {
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                    o.b(types[i] = 0x26).b(4);
                    break;
                case Types.BIGINT: case Types.DECIMAL: case Types.NUMERIC:
                    o.b(types[i] = 0x6C).b(17).b(38).b(Math.max(md.getScale(i), 0));
                    break;
                case Types.TIMESTAMP:
                    o.b(types[i] = 0x6F).b(8);
                    break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    o.b(types[i] = 0x22).i(0x7FFFFFFF).s(0); // no table name
                    break;
                default:
                    o.b(types[i] = 0xE7).s(8000).raw(COLLATION);
            }
            o.bvar(md.getColumnLabel(i));
        }
        int count = 0;
        for (; rs.next(); count++) {
            o.b(0xD1);
            for (int i = 1; i <= n; i++) {
                Object v = rs.getObject(i);
                if (v == null) {
                    if (types[i] == 0xE7) o.s(0xFFFF); else o.b(0); // NULL
                } else if (types[i] == 0x26) {
                    o.b(4).i(rs.getInt(i));
                } else if (types[i] == 0x6C) {
                    BigDecimal d = rs.getBigDecimal(i);
                    byte[] mag = d.setScale(Math.max(md.getScale(i), 0)).unscaledValue().abs().toByteArray();
                    o.b(17).b(d.signum() < 0 ? 0 : 1);
                    for (int j = 0; j < 16; j++) o.b(j < mag.length ? mag[mag.length - 1 - j] : 0);
                } else if (types[i] == 0x6F) {
                    LocalDateTime t = rs.getObject(i, LocalDateTime.class);
                    o.b(8).i((int) (t.toLocalDate().toEpochDay() - LocalDate.of(1900, 1, 1).toEpochDay()));
                    o.i((int) (t.toLocalTime().toNanoOfDay() * 3 / 10_000_000)); // 1/300 s
                } else if (types[i] == 0x22) {
                    byte[] b = rs.getBytes(i);
                    o.b(16).raw(new byte[16 + 8]).i(b.length).raw(b); // text pointer, timestamp
                } else {
                    String s = rs.getString(i);
                    o.s(s.length() * 2).str(s);
                }
            }
        }
        return count;
    }

    private static String ucs2(ByteBuffer m, int chars) {
        return new String(bytes(m, chars * 2), StandardCharsets.UTF_16LE);
    }

    private static byte[] bytes(ByteBuffer m, int n) {
        byte[] b = new byte[n];
        m.get(b);
        return b;
    }

    /** Token stream written little-endian, sent in packets of at most 4096 bytes. */
    private static final class Out extends ByteArrayOutputStream {
        private int lastDone = -1;

        Out b(int v) {
            write(v);
            return this;
        }

        Out s(int v) {
            return b(v).b(v >> 8);
        }

        Out i(int v) {
            return s(v).s(v >> 16);
        }

        Out raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out str(String v) {
            return raw(v.getBytes(StandardCharsets.UTF_16LE));
        }

        Out bvar(String v) {
            return b(v.length()).str(v);
        }

        Out token(int token, Out body) {
            return b(token).s(body.size()).raw(body.toByteArray());
        }

        void done(int token, int status, int count) {
            b(token);
            lastDone = size();
            s(status).s(0).i(count);
        }

        void error(Exception e) {
            String text = String.valueOf(e.getMessage());
            int number = e instanceof SQLException && ((SQLException) e).getErrorCode() > 0 ? ((SQLException) e).getErrorCode() : 50000;
            token(0xAA, new Out().i(number).b(1).b(16).s(text.length()).str(text).bvar("walkpass").bvar("").s(1));
        }

        void send(OutputStream out) throws IOException {
            if (lastDone >= 0) buf[lastDone] &= ~MORE; // every DONE but the last says more follows
            int id = 1;
            for (int at = 0; at < count || at == 0; at += 4088) {
                int n = Math.min(4088, count - at);
                out.write(new byte[] {4, (byte) (at + n >= count ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
                out.write(buf, at, n);
            }
            out.flush();
        }
    }
}
