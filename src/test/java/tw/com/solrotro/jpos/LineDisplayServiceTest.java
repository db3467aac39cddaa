/*
 * The tests drive the line display through jpos.LineDisplay and check the exact bytes that reach
 * the screen end of a pseudo-terminal pair. The pair is created once for the class, linked at the
 * port name taken from the registry entry. A daemon thread copies everything read from the screen
 * end into SCREEN, which is reset before each test. Tests then poll the screen with awaitScreen
 * until an expected byte sequence appears, building text placements with at(). Tests share SCREEN
 * with the reader thread by synchronizing on it. Tests that change the entry's portName restore it
 * in a finally block.
 */
package tw.com.solrotro.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * The display through jpos.LineDisplay, the JCL and jpos.xml. Its serial line is a
 * socat pty pair whose other end, the screen, is read here; the build preloads
 * stubs/modemlines.c so that the pty reports DSR.
 */
public class LineDisplayServiceTest {
  static final JposEntry ENTRY = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("LineDisplay");
  static final String PORT = (String) ENTRY.getPropertyValue("portName");
  /**
   * SCREEN only grows until the next reset, and every read or write of it holds its monitor.
   */
  static final ByteArrayOutputStream SCREEN = new ByteArrayOutputStream();
  static Process socat;

  LineDisplay display = new LineDisplay();

  @BeforeClass
  public static void startDisplay() throws Exception {
    String screen = PORT + "-screen";
    // socat links one pty at PORT, which the service opens, and the other at PORT + "-screen",
    // which this class reads. inheritIO lets socat's own output appear in the test log.
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + screen)
        .inheritIO().start();
    // The loop waits up to 50 × 100 ms = 5 s for both links to appear. If they never do, the
    // FileInputStream below throws and class setup fails.
    for (int i = 0; i < 50 && !(Files.exists(Paths.get(screen)) && Files.exists(Paths.get(PORT))); i++) {
      Thread.sleep(100);
    }
    InputStream in = new FileInputStream(screen);
    Thread reader = new Thread(() -> {
      byte[] buffer = new byte[256];
      try {
        // The loop stops when read returns -1 at end of stream. An IOException, such as one raised
        // when socat is destroyed, ends the thread without a report.
        for (int n; (n = in.read(buffer)) > 0;) {
          synchronized (SCREEN) {
            SCREEN.write(buffer, 0, n);
          }
        }
      } catch (IOException ignored) {
      }
    });
    // As a daemon, the reader cannot keep the JVM alive after the tests finish.
    reader.setDaemon(true);
    reader.start();
  }

  @AfterClass
  public static void stopDisplay() {
    socat.destroy();
  }

  @Before
  public void clearScreen() {
    synchronized (SCREEN) {
      SCREEN.reset();
    }
  }

  @After
  public void tearDown() {
    try {
      display.close();
    } catch (JposException ignored) {
    }
  }

  void openEnabled() throws JposException {
    display.open("LineDisplay");
    display.claim(1000);
    display.setDeviceEnabled(true);
  }

  static String screen() {
    synchronized (SCREEN) {
      // ISO-8859-1 maps each byte to the char of the same value, so control bytes and 0x7F compare
      // one to one with the expected strings.
      return new String(SCREEN.toByteArray(), StandardCharsets.ISO_8859_1);
    }
  }

  static void awaitScreen(String bytes) throws InterruptedException {
    // The loop polls for up to 250 × 20 ms = 5 s. The final assert carries the missing sequence in
    // its message.
    for (int i = 0; i < 250 && !screen().contains(bytes); i++) {
      Thread.sleep(20);
    }
    assertTrue("screen lacks " + bytes, screen().contains(bytes));
  }

  /** The bytes that put text at a 1-based column and row, normal attribute and character set 437 */
  static String at(int column, int row, String text) {
    // Column and row are sent as raw char values. For example, at(4, 2, "AB") starts with "\037$",
    // then the chars 4 and 2, then the fixed attribute and character-set bytes, then "AB".
    return "\037$" + (char) column + (char) row + "\037E\0\037r\0\033t\0\033R\0" + text;
  }

  static void expectError(int code, ThrowingRunnable call) {
    assertEquals(code, assertThrows(JposException.class, call).getErrorCode());
  }

  @Test
  public void openClaimEnableSendsStartUp() throws Exception {
    openEnabled();
    // These bytes are the start-up sequence the service sends on enable.
    awaitScreen("\033=\002\033@\037E\0\037X\004\037C\0");
    assertTrue(display.getDeviceEnabled());
  }

  @Test
  public void claimOnMissingPortIsIllegal() throws Exception {
    ENTRY.modifyPropertyValue("portName", PORT + "-missing");
    try {
      display.open("LineDisplay");
    } finally {
      ENTRY.modifyPropertyValue("portName", PORT);
    }
    // open succeeds on a port that does not exist; the failure comes at claim, as JPOS_E_ILLEGAL.
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.claim(1000));
  }

  @Test
  public void displayTextMovesCursorAndScrolls() throws Exception {
    openEnabled();
    display.displayText("Hello", LineDisplayConst.DISP_DT_NORMAL);
    awaitScreen(at(1, 1, "Hello"));
    // The control's cursor column is 0-based, so after "Hello" it is 5, while at() takes 1-based
    // positions.
    assertEquals(5, display.getCursorColumn());
    display.displayTextAt(1, 3, "AB", LineDisplayConst.DISP_DT_NORMAL);
    // displayTextAt's row 1, column 3 becomes the 1-based position 4, 2.
    awaitScreen(at(4, 2, "AB"));
    display.displayText("\rXY", LineDisplayConst.DISP_DT_NORMAL);
    // "\r" returns to column 0 of the current row, so "XY" lands at 1, 2.
    awaitScreen(at(1, 2, "XY"));
    // past the last row the text scrolls up
    display.displayText("\nNEXT", LineDisplayConst.DISP_DT_NORMAL);
    // The new line would pass the last row, so row 2's content is resent at row 1 and "NEXT" is
    // written at row 2. The cursor ends at row 1, column 4.
    awaitScreen(at(1, 1, "XY\177AB\177"));
    awaitScreen("\037$\001\002NEXT\177");
    assertEquals(1, display.getCursorRow());
    assertEquals(4, display.getCursorColumn());
    display.clearText();
    // clearText rewrites the top row from column 1 with twenty 0x7F bytes and resets the cursor
    // column to 0.
    awaitScreen(at(1, 1, "\177\177\177\177\177\177\177\177\177\177\177\177\177\177\177\177\177\177\177\177"));
    assertEquals(0, display.getCursorColumn());
  }

  @Test
  public void createRefreshAndDestroyWindows() throws Exception {
    openEnabled();
    // In the JavaPOS order viewport row, column, height, width, then window rows and columns, a
    // viewport starting at row 2 is rejected. So is a window of 2 rows by 30 in a one-row
    // viewport, while one row by 30 is accepted.
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.createWindow(2, 0, 1, 10, 1, 10));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.createWindow(0, 0, 1, 10, 2, 30));
    display.createWindow(0, 0, 1, 10, 1, 30);
    assertEquals(1, display.getCurrentWindow());
    assertEquals(30, display.getColumns());
    display.displayText("WIN", LineDisplayConst.DISP_DT_NORMAL);
    // Text in a window goes out after a window-select sequence, placed relative to that window's
    // viewport.
    awaitScreen("\033W\001\001\001\001\012\001" + at(1, 1, "WIN"));
    display.refreshWindow(0);
    assertEquals(0, display.getCurrentWindow());
    awaitScreen("\033W\001\001\001\001\024\002");
    // Window 0 cannot be destroyed. Destroying window 1 makes window 0 current and leaves window 1
    // unselectable.
    expectError(JposConst.JPOS_E_ILLEGAL, display::destroyWindow);
    display.setCurrentWindow(1);
    display.destroyWindow();
    assertEquals(0, display.getCurrentWindow());
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.setCurrentWindow(1));
  }

  @Test
  public void scrollTextInFourDirections() throws Exception {
    openEnabled();
    // Text placed on row index 1 moves up to screen row 1 and back. A left scroll by 1 drops the
    // 'L', and a right scroll by 2 puts two 0x7F bytes before "OW".
    display.displayTextAt(1, 0, "LOW", LineDisplayConst.DISP_DT_NORMAL);
    display.scrollText(LineDisplayConst.DISP_ST_UP, 1);
    awaitScreen(at(1, 1, "LOW\177"));
    display.scrollText(LineDisplayConst.DISP_ST_DOWN, 1);
    awaitScreen("\037$\001\002LOW\177");
    display.scrollText(LineDisplayConst.DISP_ST_LEFT, 1);
    awaitScreen("\037$\001\002OW\177");
    display.scrollText(LineDisplayConst.DISP_ST_RIGHT, 2);
    awaitScreen("\037$\001\002\177\177OW\177");
    // Direction 5 is none of the four scroll constants and is rejected.
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.scrollText(5, 1));
  }

  @Test
  public void teletypeSendsOneCharacterAtATime() throws Exception {
    openEnabled();
    display.setInterCharacterWait(1000);
    display.displayText("TELETYPE", LineDisplayConst.DISP_DT_NORMAL);
    // With a 1000 ms wait, only 'T' and a following window sequence are sent at first, and 300 ms
    // later 'E' has still not gone out.
    awaitScreen(at(1, 1, "T\033W"));
    Thread.sleep(300);
    assertFalse(screen().contains(at(2, 1, "E")));
    // back to 0, the rest is sent at once
    display.setInterCharacterWait(0);
    // Lowering the wait to 0 lets the pending rest of the text go out together.
    awaitScreen(at(2, 1, "ELETYPE"));
  }

  @Test
  public void marqueeSendsSuccessiveFrames() throws Exception {
    openEnabled();
    display.createWindow(0, 0, 1, 5, 1, 10);
    // Under MT_INIT, displayText stores the 10 characters for the marquee instead of showing them
    // in the five-column viewport.
    display.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
    display.displayText("0123456789", LineDisplayConst.DISP_DT_NORMAL);
    display.setMarqueeFormat(LineDisplayConst.DISP_MF_WALK);
    display.setMarqueeUnitWait(20);
    display.setMarqueeRepeatWait(50);
    display.setMarqueeType(LineDisplayConst.DISP_MT_LEFT);
    // In walk format moving left, the text enters from the right one unit per frame: four 0x7F
    // bytes then '0', later "01234" and "12345".
    awaitScreen(at(1, 1, "\177\177\177\1770"));
    awaitScreen(at(1, 1, "01234"));
    awaitScreen(at(1, 1, "12345"));

    // The marquee is stopped before its window is destroyed and rebuilt for the second run.
    display.setMarqueeType(LineDisplayConst.DISP_MT_NONE);
    display.destroyWindow();
    display.createWindow(0, 0, 1, 5, 1, 10);
    display.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
    display.displayText("0123456789", LineDisplayConst.DISP_DT_NORMAL);
    display.setMarqueeFormat(LineDisplayConst.DISP_MF_PLACE);
    display.setMarqueeUnitWait(20);
    display.setMarqueeType(LineDisplayConst.DISP_MT_RIGHT);
    // In place format moving right, the frames go from four 0x7F bytes and '9' to "45678".
    awaitScreen(at(1, 1, "\177\177\177\1779"));
    awaitScreen(at(1, 1, "45678"));
  }

  @Test
  public void cursorProperties() throws Exception {
    openEnabled();
    display.setCursorType(LineDisplayConst.DISP_CT_UNDERLINE);
    awaitScreen("\033=\002\037C\001");
    // Requesting an underline cursor reads back as underline plus blink, and a block cursor is
    // rejected.
    assertEquals(LineDisplayConst.DISP_CT_UNDERLINE | LineDisplayConst.DISP_CT_BLINK, display.getCursorType());
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.setCursorType(LineDisplayConst.DISP_CT_BLOCK));
    display.setCursorRow(1);
    display.setCursorColumn(2);
    display.displayText("C", LineDisplayConst.DISP_DT_NORMAL);
    awaitScreen(at(3, 2, "C"));
    display.setCursorUpdate(false);
    display.displayText("D", LineDisplayConst.DISP_DT_NORMAL);
    // With CursorUpdate off, "D" is written at index 3, but the cursor column stays 3 instead of
    // moving to 4.
    awaitScreen(at(4, 2, "D"));
    assertEquals(3, display.getCursorColumn());
  }

  @Test
  public void brightnessAndAttributes() throws Exception {
    openEnabled();
    display.setDeviceBrightness(10);
    awaitScreen("\033=\002\014");
    display.displayText("dim", LineDisplayConst.DISP_DT_NORMAL);
    Thread.sleep(200);
    // At brightness 10 the text is held back rather than sent. Raising the brightness to 60 sends
    // it, along with a further setting sequence.
    assertFalse(screen().contains("dim"));
    display.setDeviceBrightness(60);
    awaitScreen(at(1, 1, "dim"));
    awaitScreen("\037X\003");

    display.displayText("B", LineDisplayConst.DISP_DT_BLINK);
    // The blink attribute changes the attribute byte in the placement prefix, and setting a blink
    // rate sends its own sequence.
    awaitScreen("\037E\040\037r\0\033t\0\033R\0B");
    display.setBlinkRate(500);
    awaitScreen("\033=\002\037E\012");
    display.displayText("R", LineDisplayConst.DISP_DT_REVERSE);
    awaitScreen("\037E\0\037r\001\033t\0\033R\0R");
  }

  @Test
  public void characterSetsOfTheList() throws Exception {
    openEnabled();
    display.setCharacterSet(850);
    display.displayText("x", LineDisplayConst.DISP_DT_NORMAL);
    // Character set 850 changes the character-set byte in the placement prefix that at() fixes for
    // 437.
    awaitScreen("\033t\002\033R\0x");
    // Every set named in the comma-separated CharacterSetList is accepted; 998 is not in it and is
    // rejected.
    for (String set : display.getCharacterSetList().split(",")) {
      display.setCharacterSet(Integer.parseInt(set));
    }
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.setCharacterSet(998));
  }

  @Test
  public void directIOSendsBytesAsTheyAre() throws Exception {
    openEnabled();
    display.directIO(WinPosLineDisplayConst.DISP_DI_OUTPUT, null, new byte[] { 27, 'Z', 1, 2 });
    // The bytes reach the screen unchanged. Any other command number, such as 1, is rejected.
    awaitScreen("\033Z\001\002");
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.directIO(1, null, new byte[] { 1 }));
  }

  @Test
  public void checkHealthInternalAndExternal() throws Exception {
    openEnabled();
    display.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Successful", display.getCheckHealthText());
    display.checkHealth(JposConst.JPOS_CH_EXTERNAL);
    awaitScreen("External HCheck: Suc");
    // The external check writes its text to the screen, wrapping after 20 characters: "External
    // HCheck: Suc" on row 1 and "cessful" at the start of row 2.
    awaitScreen("\037$\001\002cessful");
    assertEquals("External HCheck: Successful", display.getCheckHealthText());
  }

  @Test
  public void powerNotifyReportsOnline() throws Exception {
    BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    display.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
    display.open("LineDisplay");
    display.claim(1000);
    // Under JavaPOS, PowerNotify can only be set while the device is disabled, so it comes before
    // enabling. Enabling then reports POWER_ONLINE.
    display.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    display.setDeviceEnabled(true);
    assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, (int) statuses.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void releaseAndClaimAgainKeepsTheBackgroundThread() throws Exception {
    openEnabled();
    display.release();
    display.claim(1000);
    display.setDeviceEnabled(true);
    display.setInterCharacterWait(10);
    display.displayText("AGAIN", LineDisplayConst.DISP_DT_NORMAL);
    // After release and a new claim, the 10 ms teletype wait still delivers each character, the
    // last one 'N' at column 5.
    awaitScreen(at(5, 1, "N"));
  }

  @Test
  public void unsupportedOperationsAreIllegal() throws Exception {
    openEnabled();
    // Descriptors, glyphs, bitmaps, reading at the cursor and character-set mapping are all
    // rejected with JPOS_E_ILLEGAL.
    expectError(JposConst.JPOS_E_ILLEGAL, display::clearDescriptors);
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.defineGlyph(0x20, new byte[5]));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.displayBitmap("logo.bmp", 0, 0, 0));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.readCharacterAtCursor(new int[1]));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.setBitmap(1, "logo.bmp", 0, 0, 0));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.setDescriptor(0, 0));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> display.setMapCharacterSet(true));
  }
}
