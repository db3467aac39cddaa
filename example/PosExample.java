/*
 * Drives one JavaPOS device picked by the first argument: a magnetic stripe reader, a cash drawer
 * or a line display. Each device method uses its control in the same order: open by logical name,
 * claim, enable, use, close. The reader path blocks on a latch that its data listener releases,
 * then prints the parsed card properties.
 */
import java.util.concurrent.CountDownLatch;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;

/**
 * A POS application's part: one device, chosen by the first argument, through
 * its JavaPOS control and the logical name that jpos.xml gives it.
 * Usage: PosExample msr | drawer | display TEXT...
 */
public class PosExample {
  public static void main(String[] args) throws Exception {
    // A missing argument becomes the empty string, which matches no device and ends in the usage
    // message with exit status 2.
    String device = args.length > 0 ? args[0] : "";
    if (device.equals("msr")) {
      readCard();
    } else if (device.equals("drawer")) {
      openDrawer();
    } else if (device.equals("display")) {
      StringBuilder text = new StringBuilder();
      for (int i = 1; i < args.length; i++) {
        // Joins the remaining arguments with single spaces, so "display Hello World" shows "Hello
        // World"; with no text the display gets an empty string.
        text.append(i > 1 ? " " : "").append(args[i]);
      }
      showText(text.toString());
    } else {
      System.err.println("usage: PosExample msr | drawer | display TEXT...");
      System.exit(2);
    }
  }

  static void readCard() throws Exception {
    MSR msr = new MSR();
    // With a count of one, the first DataEvent releases the main thread, which waits at await with
    // no timeout until a swipe arrives.
    final CountDownLatch swiped = new CountDownLatch(1);
    msr.addDataListener(e -> {
      System.out.printf("DataEvent status 0x%08x%n", e.getStatus());
      swiped.countDown();
    });
    msr.open("MSR");
    msr.claim(1000);
    msr.setDeviceEnabled(true);
    // Data events are delivered only once the device is enabled, so this comes after
    // setDeviceEnabled.
    msr.setDataEventEnabled(true);
    System.out.println("Waiting for a swipe...");
    swiped.await();
    // These properties are read only after the event has fired, so they hold the swipe's data.
    System.out.println("Track1Data: " + new String(msr.getTrack1Data()));
    System.out.println("Track2Data: " + new String(msr.getTrack2Data()));
    System.out.println("Track3Data: " + new String(msr.getTrack3Data()));
    System.out.println("AccountNumber: " + msr.getAccountNumber());
    System.out.println("ExpirationDate: " + msr.getExpirationDate());
    System.out.println("Name: " + msr.getTitle() + " " + msr.getFirstName() + " " + msr.getMiddleInitial() + " "
        + msr.getSurname() + " " + msr.getSuffix());
    System.out.println("ServiceCode: " + msr.getServiceCode());
    System.out.println("Track1DiscretionaryData: " + new String(msr.getTrack1DiscretionaryData()));
    System.out.println("Track2DiscretionaryData: " + new String(msr.getTrack2DiscretionaryData()));
    msr.close();
  }

  static void openDrawer() throws Exception {
    CashDrawer drawer = new CashDrawer();
    drawer.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent: "
        + (e.getStatus() == CashDrawerConst.CASH_SUE_DRAWEROPEN ? "drawer open" : "drawer closed")));
    drawer.open("CashDrawer");
    drawer.claim(1000);
    drawer.setDeviceEnabled(true);
    System.out.println(drawer.getPhysicalDeviceDescription());
    drawer.openDrawer();
    System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
    // Blocks until the drawer is closed, beeping by these timing arguments while it stays open.
    drawer.waitForDrawerClose(1000, 1000, 200, 500);
    System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
    drawer.close();
  }

  static void showText(String text) throws Exception {
    LineDisplay display = new LineDisplay();
    display.open("LineDisplay");
    display.claim(1000);
    display.setDeviceEnabled(true);
    display.displayText(text, LineDisplayConst.DISP_DT_NORMAL);
    display.close();
  }
}
