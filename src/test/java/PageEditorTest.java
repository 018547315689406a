/*
 * Runs the MIDlet headless in MicroEmulator, with user.home pointed at a temporary directory so
 * that the emulated drive c/ is a real folder holding the fixtures. The helpers wait until queued
 * screen changes have run, then fire commands by label or pick list entries. open() returns to the
 * browser from whatever screen is current. Each test writes an i0 container of 51 small PNG pages,
 * opens it, and checks the title, the image width, the extracted bytes or the rewritten container.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs the MIDlet in MicroEmulator as a user would. Page n is a PNG n + 1 wide. */
public class PageEditorTest {

    static Path dir;
    /**
     * Page n is a PNG n + 1 pixels wide, so the width tells which page is shown.
     */
    static byte[][] pages = new byte[51][];
    static DisplayAccess da;

    @BeforeClass
    public static void start() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        dir = Files.createDirectories(home.resolve(".microemulator/filesystem/c"));
        for (int n = 0; n < 51; n++) {pages[n] = png(n + 1);}
        Files.write(dir.resolve("new.png"), png(100));
        // A four-byte file that the tests expect to produce an alert instead of a page.
        Files.write(dir.resolve("bad"), new byte[] {0, 0, 1, 7});
        // 40000 zero bytes; replacing a page with it must leave i0 unchanged.
        Files.write(dir.resolve("big"), new byte[40000]);
        org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "AOWDecode_i0"});
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static byte[] png(int width) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", b);
        return b.toByteArray();
    }

    /**
     * Each of 84 slots is a zero byte, then a signed short size, then that many bytes, and a 0xff
     * byte follows the last slot. For example, slot 0 holds page 0, slot 1 is empty with size -5,
     * slots 2 and 3 hold pages 1 and 2, and slot 4 is empty with size 0. With 51 pages, the pages
     * run out at slot 76, and every slot after that is empty.
     */
    static byte[] i0(byte[][] p) throws IOException {//Empty slots of sizes 0 and -5 between pages
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int i = 0, j = 0; i < 84; i++) {
            o.writeByte(0);
            if (i % 3 == 1 || j == p.length) {o.writeShort(i % 2 == 0 ? 0 : -5);}
            else {o.writeShort(p[j].length); o.write(p[j++]);}
        }
        o.write(0xff);
        return b.toByteArray();
    }

    static Displayable cur() throws Exception {//Once the queued screen changes have run
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so awaiting it makes getCurrent
        // return the settled screen.
        da.getDisplay().callSerially(done::countDown);
        done.await();
        return da.getCurrent();
    }

    static void fire(String label) throws Exception {
        Displayable d = cur();
        // MicroEmulator does not expose getCommands publicly, so reflection is used to reach it.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {da.commandAction((Command) c, d);}
        }
    }

    static Displayable select(String name) throws Exception {
        List l = (List) cur();
        // If no entry matches, the previous selection stays and is the one chosen.
        for (int i = 0; i < l.size(); i++) {if (l.getString(i).equals(name)) {l.setSelectedIndex(i, true);}}
        da.commandAction(List.SELECT_COMMAND, l);
        return cur();
    }

    static Displayable open(String name) throws Exception {//From any screen, through the browser
        // Dismisses an alert, leaves a page Form with the "Назад" command, then enters c/ if the
        // roots are shown.
        if (cur() instanceof Alert) {da.commandAction(Alert.DISMISS_COMMAND, cur());}
        if (cur() instanceof Form) {fire("Назад");}
        if (cur().getTitle().equals("/")) {select("c/");}
        return select(name);
    }

    static Displayable open() throws Exception {
        Files.write(dir.resolve("i0"), i0(pages));
        return open("i0");
    }

    static int shown() throws Exception {
        // Subtracts the extra pixel so the result is the page index.
        return ((ImageItem) ((Form) cur()).get(0)).getImage().getWidth() - 1;
    }

    @Test
    public void opensFirstPage() throws Exception {
        assertEquals("i00.png", open().getTitle());
        assertEquals(0, shown());
    }

    @Test
    public void nextStepsAndWraps() throws Exception {
        open();
        fire(">>");
        assertEquals("i01.png", cur().getTitle());
        assertEquals(1, shown());
        for (int i = 1; i < 51; i++) {fire(">>");}
        // After the first step, 50 more steps pass page 50 and wrap back to page 0.
        assertEquals(0, shown());
        // With only two pages, two steps wrap back to page 0.
        Files.write(dir.resolve("i0"), i0(new byte[][] {pages[0], pages[1]}));
        open("i0");
        fire(">>");
        fire(">>");
        assertEquals(0, shown());
    }

    @Test
    public void extractWritesShownPage() throws Exception {
        open();
        fire(">>");
        fire("Извлечь");
        assertEquals("Успешно!", ((Alert) cur()).getString());
        assertArrayEquals(pages[1], Files.readAllBytes(dir.resolve("i01.png")));
    }

    @Test
    public void replaceRewritesShownPageOnly() throws Exception {
        open();
        fire(">>");
        fire("Заменить");
        // Choosing "big" must leave the container byte for byte as it was.
        select("big");
        assertArrayEquals(i0(pages), Files.readAllBytes(dir.resolve("i0")));
        // Dismissing the alert returns to the browser, which is still in replace mode.
        da.commandAction(Alert.DISMISS_COMMAND, cur());
        select("new.png");
        byte[][] p = pages.clone();
        p[1] = png(100);
        // Only slot 2, which holds page 1, changes, and the sizes of later slots stay consistent
        // with it.
        assertArrayEquals(i0(p), Files.readAllBytes(dir.resolve("i0")));
        open("i0");
        fire(">>");
        assertEquals(99, shown());
    }

    @Test
    public void backShowsFileFolder() throws Exception {
        open();
        fire("Назад");
        // Going back shows the folder of the open file, c/.
        assertEquals("c/", cur().getTitle());
        // ".." from c/ goes back to the root listing.
        assertEquals("/", select("..").getTitle());
    }

    @Test
    public void nonI0FileGivesAlertAndNoPage() throws Exception {
        assertTrue(open("bad") instanceof Alert);
    }
}
