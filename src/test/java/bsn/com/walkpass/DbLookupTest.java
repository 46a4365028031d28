/*
 * Drives MainActivity under Robolectric against a local TDS server reached through jTDS, a
 * loopback door socket that records every byte it is sent, and a temporary file that plays the ID
 * card reader's serial device. setUp seeds the group, board and devices that the tests share. Each
 * test adds its own personnel, visitor or image rows, calls start(), and then swipe() appends a
 * card line to the reader file and waits until both the answering sound and the newest person card
 * appear. Assertions then read the recorded door bytes and query the tables the app wrote.
 */
package bsn.com.walkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import bsn.com.walkpass.Sound.Sound;
import host.ActivityHost;
import host.Until;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import sqlserver.TdsServer;

/**
 * ID card reader and DB lookups, through the walkpass activity: card records on the reader's
 * serial device, the SQL Server stand-in behind jTDS, a door controller socket.
 */
@RunWith(RobolectricTestRunner.class)
public class DbLookupTest {
    /**
     * The text the tests expect on the door socket when door 1 opens; it has only letters and
     * digits, so it also works as a split pattern.
     */
    private static final String OPEN_DOOR_1 = "FFF80EFF0000000101F1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TdsServer server;
    private Connection db;
    private ServerSocket door;
    /**
     * A StringBuffer, because the accept thread appends to it while the test thread reads it.
     */
    private final StringBuffer doorBytes = new StringBuffer();
    private File reader;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String[] settings;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Port 0 lets the server take any free port, which is then put into both the JDBC URL and
        // the settings.
        server = new TdsServer(0);
        db = DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + server.port() + "/walkpass", "sa", "sa");
        // The backlog is 5 and the socket is bound to loopback only; the app's door controller
        // connects here.
        door = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accepts one connection at a time and copies each byte into doorBytes as a char until the
        // peer closes. An error ends the thread only once tearDown has closed the socket; any
        // other error just waits for the next connection.
        new Thread(() -> {
            while (true) {
                try (Socket s = door.accept(); InputStream in = s.getInputStream()) {
                    for (int c; (c = in.read()) != -1; ) doorBytes.append((char) c);
                } catch (Exception e) {
                    if (door.isClosed()) return;
                }
            }
        }).start();
        // Lines of the form file/key=type:value handed to Terminal.start: identity 1, controller
        // enabled flag 0, and the controller port set to this test's door socket.
        settings = new String[] {"DbSettings/SqlServerAddr=127.0.0.1:" + server.port(), "NormalSettings/controllerEnable=int:0",
                "NormalSettings/controllerPort=int:" + door.getLocalPort(), "NormalSettings/identity_use=int:1"};
        new File(tmp.getRoot(), "dev").mkdir();
        // The tests expect the app to open dev/ttyS4 under walkpass.root as the reader. The file
        // starts empty so that only lines appended later are read as cards.
        reader = new File(tmp.getRoot(), "dev/ttyS4");
        Files.write(reader.toPath(), new byte[0]);
        System.setProperty("walkpass.root", tmp.getRoot().getPath());
        sql("insert into General_Group values(1, '研发部')",
                "insert into AcvB_Board values(1, '127.0.0.1')",
                "insert into AcvB_Device(Device_ID, Board_ID, InReader, OutReader) values(3, 1, 1, 0)",
                "insert into AcvB_Device(Device_ID, Board_ID, InReader, OutReader) values(4, 1, 2, 0)");
    }

    @After
    public void tearDown() throws Exception {
        // controller is still null when a test fails before start().
        if (controller != null) controller.pause().stop().destroy();
        db.close();
        server.close();
        door.close();
    }

    private static void put(String file, String key, String value) {
        ActivityHost.put(RuntimeEnvironment.getApplication(), file, key, value);
    }

    private void sql(String... statements) throws Exception {
        // Each statement runs on a fresh Statement over the one shared connection.
        for (String s : statements) db.createStatement().execute(s);
    }

    /** The rows of a query as "a,b;c,d;". */
    private String query(String select) {
        try (ResultSet rs = db.createStatement().executeQuery(select)) {
            StringBuilder b = new StringBuilder();
            while (rs.next()) {
                // The column count is read again for each column. A SQL NULL comes back from
                // getString as null and is appended as "null", so a row (null, 3) reads "null,3;".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) b.append(i > 1 ? "," : "").append(rs.getString(i));
                b.append(';');
            }
            return b.toString();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private MainActivity start() throws Exception {
        // Each start() makes a new activity, so a test that restarts must first destroy the
        // previous controller itself.
        controller = Terminal.start(settings);
        activity = controller.get();
        // Waits until the app's door controller holds a socket, so no door command can be sent
        // before the connection exists.
        Until.holds("door controller connected", () -> door.isBound() && ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "netDoorController"), "socket") != null);
        return activity;
    }

    /** A random-coloured PNG, so it neither compresses nor decodes from a broken stream. */
    private static byte[] png(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seeding with the width makes each size give the same pixels on every run; random RGB
        // noise keeps PNG compression from shrinking the image.
        Random random = new Random(w);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Parameter 1 is the key and parameter 2 the image bytes, so each insert must list exactly
     * those two values in that order.
     */
    private void insertImage(String insert, Object key, byte[] image) throws Exception {
        PreparedStatement ps = db.prepareStatement(insert);
        ps.setObject(1, key);
        ps.setBytes(2, image);
        ps.executeUpdate();
    }

    private void readCard(String fields) throws Exception {
        // One card is one line of tab-separated key=value fields. APPEND keeps earlier lines, so
        // cards are read in the order they were written.
        Files.write(reader.toPath(), (fields + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** The newest person card: the name on a pass card, the reason on a refusal card. */
    private String lastCard() {
        ViewGroup cards = activity.findViewById(R.id.person_widget_landscape);
        // No child yet gives "", which never equals an expected name or reason.
        if (cards.getChildCount() == 0) return "";
        View card = cards.getChildAt(cards.getChildCount() - 1);
        TextView text = card.findViewById(R.id.legalperson_name);
        // A pass card has legalperson_name; otherwise the card is read as a refusal card through
        // illegalperson_reason.
        return (text != null ? text : (TextView) card.findViewById(R.id.illegalperson_reason)).getText().toString();
    }

    /** Shows an ID card to the reader and waits for the person card and the sound that answer it. */
    private void swipe(String id, String shown, int sound) throws Exception {
        // The played-sound record of the app's Sound singleton is reached through its private
        // SoundPool.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(Sound.getInstance(activity), "soundPool"));
        // Clearing the record first stops an earlier swipe's sound from ending this wait, as when
        // two no_auth swipes come in a row.
        pool.clearPlayed();
        readCard("type=1\tname=持证人\tid=" + id);
        // The wait needs both the sound and the card text, so a card left on screen from before
        // cannot end it on its own.
        Until.holds(id + " shows " + shown, () -> pool.wasResourcePlayed(sound) && lastCard().equals(shown));
    }

    private String reason(int id) {
        return activity.getString(id);
    }

    @Test
    public void idCardReaderOpensItsSerialDeviceAndSendsEachCard() throws Exception {
        // With no device file, the first start is expected to show the reader error icon.
        reader.delete();
        start();
        Until.holds("ID reader icon", () -> activity.findViewById(R.id.tv_idcreader_error).getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();

        // The device file exists again before the second start, which is expected to hide the icon
        // as soon as start() returns.
        Files.write(reader.toPath(), new byte[0]);
        sql("insert into General_Personnel(Base_PerID, Base_PerName, Base_GroupID, Base_CardNo, Base_IdCard) "
                + "values(7, '张三', 1, 'C7', '110101199001011234')");
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_idcreader_error).getVisibility());
        // identity 1: the ID number goes to the registered-user lookup (passTemper 1)
        swipe("110101199001011234", reason(R.string.no_auth), R.raw.no_auth);

        // identity 3: the whole card with its photo goes on as 20004 to the ID card and face compare
        ReflectionHelpers.<Constants.NormalSetInfo>getField(activity, "normalSetInfo").identity = 3;
        List<Message> sent = new ArrayList<>();
        Handler app = ReflectionHelpers.getField(activity, "mHandler");
        // Stands between the reader and the app's handler: each message is kept as a copy, because
        // Android recycles a Message once it has been handled. Message 20004 is held back so that
        // no face compare runs, and every other message still reaches the app.
        ReflectionHelpers.setField(activity, "mHandler", new Handler(Looper.getMainLooper(), m -> {
            sent.add(Message.obtain(m));
            if (m.what != 20004) app.dispatchMessage(m);
            return true;
        }));
        // This card carries no photo field, so the test expects no 20004 for it, and the first
        // 20004 found must be the next card.
        readCard("type=1\tname=王五\tid=110101199001011236"); // no photo to compare the face with: dropped
        byte[] photo = png(60, 80);
        readCard("type=1\tname=李四\tsex=女\tnation=汉\tbirth=19900101\taddress=北京市东城区\tid=110101199001011235"
                + "\tdepart=北京市公安局\tvalidity=20200101-20300101\tphoto=" + Base64.getEncoder().encodeToString(photo));
        Until.holds("20004", () -> sent.stream().anyMatch(m -> m.what == 20004));
        // The first 20004 message carries the parsed card as its obj.
        Constants.IDCPersonInfo person = (Constants.IDCPersonInfo) sent.stream().filter(m -> m.what == 20004).findFirst().get().obj;
        assertEquals("李四|女|汉|19900101|北京市东城区|110101199001011235|北京市公安局|20200101|20300101",
                String.join("|", person.name, person.sex, person.nation, person.birth, person.address,
                        person.cardNumber, person.signOrg, person.validDateFrom, person.validDateTo));
        assertNotNull(person.photo);
        // 60 is the width given to png(60, 80), so the photo was decoded from the card's Base64
        // field at full size.
        assertEquals(60, person.photo.getWidth());
    }

    @Test
    public void registeredUserLookupOpensTheDoorOnlyWithRightsAndLogsEachPass() throws Exception {
        // Person 7 has rights on device 3, the reader's device, and person 8 only on device 4.
        sql("insert into General_Personnel(Base_PerID, Base_PerName, Base_GroupID, Base_CardNo, Base_IdCard) values(7, '张三', 1, 'C7', 'P7')",
                "insert into General_Personnel(Base_PerID, Base_PerName, Base_GroupID, Base_CardNo, Base_IdCard) values(8, '王五', 1, 'C8', 'P8')",
                "insert into AcvB_Authority values(7, 3)", "insert into AcvB_Authority values(8, 4)");
        insertImage("insert into General_PerImage values(?, ?)", 7, png(400, 320)); // ~400 KB: many packets each way
        start();
        swipe("P7", "张三", R.raw.welcome);
        // The pass must also reach the door socket, not only the screen.
        Until.holds("door 1 opened", () -> doorBytes.indexOf(OPEN_DOOR_1) >= 0);
        ViewGroup cards = activity.findViewById(R.id.person_widget_landscape);
        ImageView face = cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.legalperson_img);
        // the whole photo came: 400x320 read at inSampleSize 2, cut round to 160
        assertEquals(160, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
        assertEquals("研发部", ((TextView) cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.legalperson_department)).getText().toString());

        swipe("P8", reason(R.string.no_auth), R.raw.no_auth);  // rights for another device only
        swipe("P9", reason(R.string.nobody), R.raw.nobody);
        // Three lookups give three logs: P7 passes, P8 is refused without rights and P9 is not
        // found.
        Until.holds("3 logs", () -> query("select count(*) from AcvB_AccessLog").equals("3;"));
        // Card_Status is 1 only for the pass; P9 matches no person, so its Base_PerID is NULL and
        // reads "null".
        assertEquals("7,3,C7,1,10000,0;8,3,C8,0,10000,0;null,3,P9,0,10000,0;",
                query("select Base_PerID, Device_ID, Card_No, Card_Status, Open_Flag, InOutFlag from AcvB_AccessLog order by Log_ID"));
        // With limit -1 the trailing empty pieces are kept, so the piece count minus one is the
        // match count: "xAyA" split on "A" gives three pieces, which is 2 matches. Here exactly
        // one door opening is expected for the three swipes.
        assertEquals(1, doorBytes.toString().split(OPEN_DOOR_1, -1).length - 1);

        // a recognition image (the face path, behind the licence check) is kept with its log
        Object helper = ReflectionHelpers.getField(activity, "sqlServerHelper");
        ((bsn.com.walkpass.SqlServerHelper.SqlServerHelper) helper).findActiveUser("P7", 3, "1", "127.0.0.1",
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 90);
        Until.holds("log image", () -> query("select count(*) from AcvB_LogImage").equals("1;"));
        // The three swipes took Log_IDs 1 to 3, so this call's log is 4, and its image row must
        // point at it.
        assertEquals("4;", query("select Log_ID from AcvB_LogImage where Log_Image is not null"));
    }

    @Test
    public void visitorLookupFollowsOrderRoleTimeDeviceAndPassCount() throws Exception {
        // passTemper is switched to 0 before start, so visitor cards go to the visitor lookup
        // rather than the registered-user lookup.
        put("NormalSettings", "passTemper", "int:0");
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now), time = new SimpleDateFormat("HH:mm:ss").format(now);
        // Three hours ahead is 3 × 3600 × 1000 = 10,800,000 ms, well outside the 30-minute windows
        // of the roles.
        Date later = new Date(now.getTime() + 3 * 3600 * 1000);
        // Order 11 uses role 3, whose device list is 13. It is expected to be refused on device 3,
        // so the digit 3 inside 13 must not count as a match.
        sql("insert into Ivs_RoleRight values(1, '3', 30, 30, 0)",  // device 3, from 30 min before to 30 min after
                "insert into Ivs_RoleRight values(2, '4', 30, 30, 0)",  // device 4 only
                "insert into Ivs_RoleRight values(3, '13', 30, 30, 0)"); // device 13 only
        // order/visitor k: mode, role, visit date and time, check state
        Object[][] orders = {{2, -2, 1, today, time, 1}, {3, 0, 1, today, time, 0}, {4, 0, 1, today, time, 2},
                {5, 0, 1, today, time, 1}, {6, 0, 1, new SimpleDateFormat("yyyy-MM-dd").format(later),
                new SimpleDateFormat("HH:mm:ss").format(later), 1}, {7, 0, 2, today, time, 1}, {8, 0, 9, today, time, 1},
                {9, 0, 1, today, time, 1}, {10, 0, 1, today, time, 1}, {11, 0, 3, today, time, 1}};
        // %1$d reuses the first argument, and the plain specifiers still take the arguments in
        // order. For {2, -2, 1, today, time, 1} that gives order 2, visitor 2, mode -2, role 1 and
        // check state 1, with name 访客2, number V2 and photo IMG2.
        for (Object[] o : orders) {
            sql(String.format("insert into Ivs_VisitorInfo(V_VisitorID, V_Name, V_Department, V_PapersNum, V_PhotoNo) "
                    + "values(%d, '访客%1$d', '来访单位', 'V%1$d', 'IMG%1$d')", o[0]),
                    String.format("insert into Ivs_OrderExamInfo(V_OrderID, V_VisitorID, V_VisitorMode, V_RoleID, V_VisitDate, "
                            + "V_VisitTime, V_CheckState) values(%d, %1$d, %d, %d, '%s', '%s', %d)", o));
        }
        // Pass-count rows for orders 9 and 10 on device 3. The test expects order 9 to be refused
        // at once for its pass count, and order 10 to pass once, be counted up to V_Num 2 and then
        // be refused.
        sql("insert into Ivs_DownLoadAcv values(9, 3, 2, 2)", "insert into Ivs_DownLoadAcv values(10, 3, 2, 1)");
        // Only visitor 10 has a photo row, keyed by its V_PhotoNo.
        insertImage("insert into Ivs_ImgInfo values(?, ?)", "IMG10", png(120, 150));
        start();
        swipe("V1", reason(R.string.nobody), R.raw.nobody);
        swipe("V2", reason(R.string.signoff), R.raw.signoff);
        swipe("V3", reason(R.string.wait_check), R.raw.wait_check);
        swipe("V4", reason(R.string.illeage_check), R.raw.illeage_check);  // no visit record yet for any order
        sql("insert into Ivs_VistorRecord values(5, 1)");           // order 5 signed off
        swipe("V5", reason(R.string.signoff), R.raw.signoff);
        swipe("V6", reason(R.string.out_date), R.raw.out_date);  // visit 3 h ahead
        swipe("V7", reason(R.string.no_auth), R.raw.no_auth);
        swipe("V8", reason(R.string.nobody), R.raw.nobody);      // role not found
        swipe("V9", reason(R.string.outpasstimes), R.raw.outpasstimes);
        swipe("V11", reason(R.string.no_auth), R.raw.no_auth);
        // None of the refusals above may have opened the door.
        assertEquals(-1, doorBytes.indexOf(OPEN_DOOR_1));
        swipe("V10", "访客10", R.raw.welcome);
        Until.holds("door 1 opened", () -> doorBytes.indexOf(OPEN_DOOR_1) >= 0);
        // the pass count is written after the result has gone to the screen and the door
        Until.holds("pass counted", () -> query("select V_Num from Ivs_DownLoadAcv where V_OrderID = 10").equals("2;"));
        Until.holds("pass logged", () -> query("select Base_PerID, Device_ID, Card_No, Card_Status, Open_Flag from AcvB_AccessLog")
                .equals("10,3,V10,1,10000;"));
        swipe("V10", reason(R.string.outpasstimes), R.raw.outpasstimes);  // the second pass reaches the limit
    }
}
