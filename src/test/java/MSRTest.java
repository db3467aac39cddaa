/*
 * Each test drives the card reader through the jpos.MSR control and feeds it cards by appending
 * lines to the file named by the MSR_SWIPES environment variable. setUp empties that file and
 * registers a listener that puts every DataEvent into a queue, so a test swipes and then polls the
 * queue with a timeout. A swipe line holds tracks 1, 2 and 3 separated by '|', with an optional
 * fourth field for track 4. The tests check how each event's status packs the track lengths, the
 * parsed card fields, AutoDisable, DataCount and the clearing calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;

/** The reader through jpos.MSR, the JCL and jpos.xml, with cards from the stand-in's MSR_SWIPES file. */
public class MSRTest {
  /**
   * In CARD each track is followed by '|', so the line has three fields plus an empty fourth,
   * which leaves track 4 empty.
   */
  static final String TRACK1 = "B4111111111111111^DOE JR/JOHN Q.MR^2512101123400000000";
  static final String TRACK2 = "4111111111111111=25121011234";
  static final String TRACK3 = "011234567890123";
  static final String CARD = TRACK1 + "|" + TRACK2 + "|" + TRACK3 + "|";
  /**
   * If MSR_SWIPES is unset, Paths.get receives null and throws, so the class fails to initialize
   * before any test runs.
   */
  static final Path SWIPES = Paths.get(System.getenv("MSR_SWIPES"));

  /**
   * JUnit 4 builds a new instance for each test method, so every test gets a fresh control and an
   * empty event queue.
   */
  MSR msr = new MSR();
  BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();

  @Before
  public void setUp() throws Exception {
    // With no open options, Files.write creates or truncates the file, so cards from an earlier
    // test are never read again. It also recreates the file that
    // readerThatCannotBeOpenedIsNoHardware deletes.
    Files.write(SWIPES, new byte[0]);
    // The listener is added before open, so no event delivered after enabling can be missed.
    msr.addDataListener(events::add);
  }

  @After
  public void tearDown() {
    // close throws when the control was never opened or a test already closed it, and that error
    // is ignored so tearDown never hides the test's own result.
    try {
      msr.close();
    } catch (JposException ignored) {
    }
  }

  /**
   * The order open, claim, enable is required; openClaimEnableReleaseClose shows that enabling
   * before claim fails with NOTCLAIMED.
   */
  void openEnabled() throws JposException {
    msr.open("MSR");
    msr.claim(1000);
    msr.setDeviceEnabled(true);
  }

  static void swipe(String... lines) throws Exception {
    // Each argument becomes one newline-terminated line, so swipe(CARD, CARD) queues two cards in
    // a single append.
    Files.write(SWIPES, (String.join("\n", lines) + "\n").getBytes(), StandardOpenOption.APPEND);
  }

  static void expectError(int code, ThrowingRunnable call) {
    // assertThrows returns the thrown exception, so its JavaPOS error code can be compared with
    // the expected one.
    assertEquals(code, assertThrows(JposException.class, call).getErrorCode());
  }

  @Test
  public void openClaimEnableReleaseClose() throws Exception {
    msr.open("MSR");
    assertFalse(msr.getClaimed());
    expectError(JposConst.JPOS_E_NOTCLAIMED, () -> msr.setDeviceEnabled(true));
    msr.claim(1000);
    expectError(JposConst.JPOS_E_CLAIMED, () -> msr.claim(1000));
    msr.setDeviceEnabled(true);
    assertTrue(msr.getDeviceEnabled());
    msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("PASS", msr.getCheckHealthText());
    msr.release();
    assertFalse(msr.getClaimed());
    msr.close();
  }

  @Test
  public void readerThatCannotBeOpenedIsNoHardware() throws Exception {
    // With the swipes file missing, open itself fails with NOHARDWARE rather than claim or enable.
    Files.delete(SWIPES);
    expectError(JposConst.JPOS_E_NOHARDWARE, () -> msr.open("MSR"));
  }

  @Test
  public void swipeGivesDataEventWithTracks() throws Exception {
    openEnabled();
    msr.setDataEventEnabled(true);
    swipe(CARD);
    DataEvent e = events.poll(5, TimeUnit.SECONDS);
    // The status packs track 1's length in the low byte, track 2's at bit 8 and track 3's at bit
    // 16; with lengths 54, 28 and 15 that is 54 + 7168 + 983040 = 990262.
    assertEquals(TRACK1.length() | TRACK2.length() << 8 | TRACK3.length() << 16, e.getStatus());
    assertEquals(TRACK1, new String(msr.getTrack1Data()));
    assertEquals(TRACK2, new String(msr.getTrack2Data()));
    assertEquals(TRACK3, new String(msr.getTrack3Data()));
    // Under JavaPOS, delivering a DataEvent sets DataEventEnabled back to false, so one swipe
    // yields one event. Later tests re-enable it before each new swipe.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void tracksToReadAndSentinels() throws Exception {
    openEnabled();
    msr.setTracksToRead(MSRConst.MSR_TR_1_2);
    msr.setTransmitSentinels(true);
    msr.setDataEventEnabled(true);
    swipe(CARD);
    DataEvent e = events.poll(5, TimeUnit.SECONDS);
    // Sentinels add a start character and '?' to each track read, so each length grows by 2: (54 +
    // 2) | (28 + 2) << 8 = 56 + 7680 = 7736. Track 3 is not read, so its byte stays 0.
    assertEquals(TRACK1.length() + 2 | TRACK2.length() + 2 << 8, e.getStatus());
    assertEquals("%" + TRACK1 + "?", new String(msr.getTrack1Data()));
    assertEquals(";" + TRACK2 + "?", new String(msr.getTrack2Data()));
    assertEquals(0, msr.getTrack3Data().length);
  }

  @Test
  public void parsedFields() throws Exception {
    openEnabled();
    msr.setDataEventEnabled(true);
    swipe(CARD);
    events.poll(5, TimeUnit.SECONDS);
    // The track 1 fields follow from its '^' separators. The account number lies between the
    // leading 'B' and the first '^'. The name "DOE JR/JOHN Q.MR" splits at '/', ' ' and '.'. After
    // the second '^' come expiry 2512, service code 101 and the rest as discretionary data.
    assertEquals("4111111111111111", msr.getAccountNumber());
    assertEquals("2512", msr.getExpirationDate());
    assertEquals("101", msr.getServiceCode());
    assertEquals("DOE", msr.getSurname());
    assertEquals("JR", msr.getSuffix());
    assertEquals("JOHN", msr.getFirstName());
    assertEquals("Q", msr.getMiddleInitial());
    assertEquals("MR", msr.getTitle());
    assertEquals("123400000000", new String(msr.getTrack1DiscretionaryData()));
    // On track 2 the digits after '=' split the same way: 2512, then 101, then 1234 as
    // discretionary data.
    assertEquals("1234", new String(msr.getTrack2DiscretionaryData()));

    // without track 1, account, expiry and service code come from track 2
    msr.setDataEventEnabled(true);
    // An empty first field means no track 1, so the name fields are empty and the account number
    // comes from track 2.
    swipe("|5500000000000004=27082011234||");
    events.poll(5, TimeUnit.SECONDS);
    assertEquals("5500000000000004", msr.getAccountNumber());
    assertEquals("2708", msr.getExpirationDate());
    assertEquals("201", msr.getServiceCode());
    assertEquals("", msr.getSurname());

    msr.setParseDecodeData(false);
    msr.setDataEventEnabled(true);
    swipe(CARD);
    events.poll(5, TimeUnit.SECONDS);
    // With parsing off, a new swipe also empties the fields that the previous card had filled.
    assertEquals("", msr.getAccountNumber());
    assertEquals("", msr.getSurname());
  }

  @Test
  public void jisTwoCardGivesDataEventWithDataEventsDisabled() throws Exception {
    openEnabled();
    msr.setTracksToRead(MSRConst.MSR_TR_1_2_3_4);
    // The fourth field is track 4. The event arrives although this test never sets
    // DataEventEnabled, and its length of 12 sits in the top byte of the status.
    swipe("|||JIS2CARD0123");
    DataEvent e = events.poll(5, TimeUnit.SECONDS);
    assertEquals(12 << 24, e.getStatus());
    assertArrayEquals("JIS2CARD0123".getBytes(), msr.getTrack4Data());
    assertEquals(0, msr.getTrack1Data().length);
  }

  @Test
  public void autoDisableAfterOneCard() throws Exception {
    msr.open("MSR");
    msr.claim(1000);
    msr.setAutoDisable(true);
    msr.setDeviceEnabled(true);
    // Both cards are queued before data events are enabled. Only the first (DOE, not ROE) is
    // delivered, after which the device has disabled itself and DataCount still shows 1.
    swipe(CARD, CARD.replace("DOE", "ROE"));
    msr.setDataEventEnabled(true);
    events.poll(5, TimeUnit.SECONDS);
    assertFalse(msr.getDeviceEnabled());
    assertEquals(1, msr.getDataCount());
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    assertEquals("DOE", msr.getSurname());
  }

  @Test
  public void clearInputAndClearInputProperties() throws Exception {
    openEnabled();
    // While DataEventEnabled is false, swiped cards stay queued and DataCount counts them.
    swipe(CARD, CARD);
    assertEquals(2, msr.getDataCount());
    msr.clearInput();
    assertEquals(0, msr.getDataCount());

    swipe(CARD);
    msr.setDataEventEnabled(true);
    events.poll(5, TimeUnit.SECONDS);
    assertEquals("DOE", msr.getSurname());
    // clearInputProperties empties the raw tracks, the discretionary data and every parsed field.
    msr.clearInputProperties();
    assertEquals(0, msr.getTrack1Data().length);
    assertEquals(0, msr.getTrack2DiscretionaryData().length);
    assertEquals("", msr.getAccountNumber());
    assertEquals("", msr.getSurname());
  }

  @Test
  public void unsupportedOperationsAreIllegal() throws Exception {
    openEnabled();
    // Writing, statistics and firmware operations are all rejected with JPOS_E_ILLEGAL.
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.writeTracks(new byte[4][], 1000));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.setTracksToWrite(MSRConst.MSR_TR_1));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.retrieveStatistics(new String[] { "" }));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.updateStatistics(""));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.resetStatistics(""));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.compareFirmwareVersion("fw", new int[1]));
    expectError(JposConst.JPOS_E_ILLEGAL, () -> msr.updateFirmware("fw"));
  }

  @Test
  public void closeEndsThePollThread() throws Exception {
    openEnabled();
    msr.close();
    // The loop finds the reader's poll threads among all live threads and waits up to a second for
    // each one to end after close.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof DataPollThreadOb) {
        t.join(1000);
        assertFalse(t.isAlive());
      }
    }
  }
}
