/*
 * The tests drive the cash drawer through the jpos.CashDrawer control, configured by the
 * "CashDrawer" entry in the JCL registry. A listener put on the control before each test queues
 * every status update code, so tests can poll for the open and closed events in order. Opening the
 * drawer reports DRAWEROPEN at once and later DRAWERCLOSED, which comes from the service's monitor
 * poll. Tests that change the shared registry entry restore it in a finally block so that later
 * tests see port 0 again.
 */
package com.galnorel.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/** The drawer through jpos.CashDrawer, the JCL and jpos.xml, with the stand-in libcdctrl.so. */
public class CashDrawerServiceTest {
  CashDrawer drawer = new CashDrawer();
  /**
   * This queue gets one status code per StatusUpdateEvent, in order of delivery.
   */
  BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

  @Before
  public void setUp() {
    drawer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
  }

  @After
  public void tearDown() {
    try {
      drawer.close();
    } catch (JposException ignored) {
    }
  }

  void openEnabled() throws JposException {
    drawer.open("CashDrawer");
    drawer.claim(1000);
    drawer.setDeviceEnabled(true);
  }

  static void expectError(int code, ThrowingRunnable call) {
    assertEquals(code, assertThrows(JposException.class, call).getErrorCode());
  }

  @Test
  public void openClaimEnableReleaseCloseWithEntryProperties() throws Exception {
    drawer.open("CashDrawer");
    // The description text is built from the entry's properties and shows port 0.
    assertEquals("POS Internal Cash Drawer Control Port:0 (C) 2016", drawer.getPhysicalDeviceDescription());
    assertTrue(drawer.getCapStatus());
    drawer.claim(1000);
    // System.out is swapped for a buffer only while enabling, so the trace that enabling prints
    // can be searched. The finally block puts back the real stream even when enabling throws.
    PrintStream out = System.out;
    ByteArrayOutputStream traced = new ByteArrayOutputStream();
    System.setOut(new PrintStream(traced, true));
    try {
      drawer.setDeviceEnabled(true);
      // The sleep gives the trace output time to reach the buffer before System.out is restored.
      Thread.sleep(300);
    } finally {
      System.setOut(out);
    }
    assertTrue(traced.toString().contains("Drawer closed"));
    drawer.release();
    assertFalse(drawer.getClaimed());
    drawer.close();
  }

  @Test
  public void bothDrawersHaveNoStatus() throws Exception {
    JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("CashDrawer");
    // The entry is shared by the whole JVM, so PortID is set to 2 only for this open and put back
    // to 0 right after.
    entry.modifyPropertyValue("PortID", 2);
    try {
      drawer.open("CashDrawer");
    } finally {
      entry.modifyPropertyValue("PortID", 0);
    }
    // On port 2 the control reports no drawer status capability.
    assertFalse(drawer.getCapStatus());
    assertTrue(drawer.getPhysicalDeviceDescription().contains("Port:2"));
  }

  @Test
  public void openDrawerReportsOpenThenClosed() throws Exception {
    openEnabled();
    drawer.openDrawer();
    assertTrue(drawer.getDrawerOpened());
    assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, (int) statuses.poll(1, TimeUnit.SECONDS));
    // Opening a drawer that is already open fails with JPOS_E_FAILURE rather than being ignored.
    expectError(JposConst.JPOS_E_FAILURE, drawer::openDrawer);
    // the monitor thread's poll sees the drawer pushed shut
    assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, (int) statuses.poll(5, TimeUnit.SECONDS));
    assertFalse(drawer.getDrawerOpened());
    // After the open and closed pair, no further status update has arrived.
    assertTrue(statuses.isEmpty());
  }

  @Test
  public void openDrawerNeedsClaimAndEnable() throws Exception {
    drawer.open("CashDrawer");
    expectError(JposConst.JPOS_E_NOTCLAIMED, drawer::openDrawer);
    drawer.claim(1000);
    // Once claimed but not yet enabled, the error becomes JPOS_E_DISABLED instead of NOTCLAIMED.
    expectError(JposConst.JPOS_E_DISABLED, drawer::openDrawer);
  }

  @Test
  public void waitForDrawerCloseReturnsOnceClosed() throws Exception {
    openEnabled();
    drawer.openDrawer();
    long start = System.currentTimeMillis();
    // The JavaPOS arguments are beep timeout 500, frequency 1000, duration 100 and delay 200 ms.
    // The call blocks until the drawer is reported closed, which here takes more than 1500 ms.
    drawer.waitForDrawerClose(500, 1000, 100, 200);
    assertTrue(System.currentTimeMillis() - start > 1500);
    assertFalse(drawer.getDrawerOpened());

    expectError(JposConst.JPOS_E_ILLEGAL, () -> drawer.waitForDrawerClose(0, 1000, 100, 200));
    // A beep timeout of 0 is rejected, and so is a beep delay of 30001.
    expectError(JposConst.JPOS_E_ILLEGAL, () -> drawer.waitForDrawerClose(500, 1000, 100, 30001));
  }

  @Test
  public void checkHealthAndFirmware() throws Exception {
    openEnabled();
    drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Successful", drawer.getCheckHealthText());
    drawer.checkHealth(JposConst.JPOS_CH_EXTERNAL);
    assertEquals("External HCheck: Successful", drawer.getCheckHealthText());
    expectError(JposConst.JPOS_E_ILLEGAL, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
    int[] result = new int[1];
    drawer.compareFirmwareVersion("firmware.bin", result);
    // compareFirmwareVersion returns normally and reports its result through result[0], here
    // FIRMWARE_UNKNOWN.
    assertEquals(JposConst.JPOS_CFV_FIRMWARE_UNKNOWN, result[0]);
  }
}
