/*
 * Implements a JavaPOS LineDisplay service. It tracks the open, claim and enable state itself and
 * forwards display work to a LineDisplayServiceImpl that is built on open from the serial settings
 * given to the constructor. A caller must call open, then claim, then setDeviceEnabled(true)
 * before text output works, and close undoes these steps in reverse. Three private guards, each
 * calling the one before it, enforce this order in every method. Capability and identity
 * properties come from constants, and operations the display lacks throw JPOS_E_ILLEGAL once the
 * enabled check has passed.
 */
package tw.com.solrotro.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService113;

public class WinPosLineDisplayService implements LineDisplayService113 {

    /**
     * Only open sets this to IDLE and only close sets it back to CLOSED, so getState reports one
     * of those two values.
     */
    private int state = JposConst.JPOS_S_CLOSED;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    /**
     * Null before open and after close; open builds a new instance each time, so no impl state
     * survives a close.
     */
    private LineDisplayServiceImpl impl;
    /**
     * Set only after impl.claim returns and cleared only by release, so a failed claim leaves it
     * false.
     */
    private boolean claimed;
    /**
     * True only while claimed: setDeviceEnabled needs a claim, and both release and close disable
     * before dropping the claim.
     */
    private boolean deviceEnabled;
    private int parity;
    private String portName;
    /**
     * Holds the result of the last checkHealth call and stays empty until the first one.
     */
    private String checkHealthText = "";
    /**
     * This constant and the ones after it are returned as they are by the matching getters, with
     * no device query.
     */
    private static final String DEVICE_SERVICE_DESCRIPTION = "LineDisplay JavaPOS Service from WinPOS";
    private static final String PHYSICAL_DEVICE_NAME = "WinPOS Customer Display";
    private static final String PHYSICAL_DEVICE_DESCRIPTION = "WinPOS Customer Display";
    private static final String CUSTOM_GLYPH_LIST = "20-FF";
    private static final int GLYPH_HEIGHT = 7;
    /**
     * The only mode index that setScreenMode accepts and getScreenMode returns is 0.
     */
    private static final String SCREEN_MODE_LIST = "2x20";
    /**
     * Follows the JavaPOS major*1000000 + minor*1000 + build encoding: 1*1000000 + 13*1000 + 0 =
     * 1013000, matching the 1.13 service interface.
     */
    private static final int VERSION_NUMBER = 1013000;
    private static final int GLYPH_WIDTH = 5;

    /**
     * Only stores the serial settings; the port is not touched until open hands them to the impl.
     */
    public WinPosLineDisplayService(String portName, int baudRate, int dataBits, int stopBits, int parity) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override
    public void checkHealth(int level) throws JposException {
        // Every level requires an enabled device. A level value with no case leaves
        // checkHealthText unchanged and throws nothing.
        checkIfEnabled();
        switch (level) {
        case JposConst.JPOS_CH_INTERNAL:
            // The internal check only records text and sends nothing to the display.
            checkHealthText = "Internal HCheck: Successful";
            break;
        case JposConst.JPOS_CH_EXTERNAL:
            // The error text is written first, so if clearText or displayText throws,
            // getCheckHealthText still reports the failure.
            checkHealthText = "External HCheck: Error";
            clearText();
            displayText("External HCheck: Successful", LineDisplayConst.DISP_DT_NORMAL);
            checkHealthText = "External HCheck: Successful";
            break;
        case JposConst.JPOS_CH_INTERACTIVE:
            // The dialog is given this service. Its result text is stored before any exception it
            // recorded is rethrown, so the text describes the failed run as well.
            LineDisplayHealthCheckDialog dialog = new LineDisplayHealthCheckDialog(this);
            dialog.setVisible(true);
            checkHealthText = dialog.getResult();
            JposException je = dialog.getException();
            if (je != null) {
                throw je;
            }
            break;
        }
    }

    /**
     * Checks whether the service is open before checking the claim, so a closed service reports
     * JPOS_E_CLOSED, not JPOS_E_NOTCLAIMED.
     */
    private void checkIfClaimed() throws JposException {
        checkIfOpened();
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
        }
    }

    private void checkIfEnabled() throws JposException {
        // Through checkIfClaimed, the reported error is the earliest unmet stage: closed, then not
        // claimed, then disabled.
        checkIfClaimed();
        if (!deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED);
        }
    }

    private void checkIfOpened() throws JposException {
        // Only CLOSED counts as not open, so IDLE and any other state value pass.
        if (JposConst.JPOS_S_CLOSED == state) {
            throw new JposException(JposConst.JPOS_E_CLOSED);
        }
    }

    @Override
    public void claim(int timeout) throws JposException {
        checkIfOpened();
        // The impl claims first, so the flag is set only after the claim succeeds.
        impl.claim(timeout);
        claimed = true;
    }

    @Override
    public void clearDescriptors() throws JposException {
        // The enabled check comes first, so a disabled device gets JPOS_E_DISABLED rather than the
        // not-supported error.
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    @Override
    public void clearText() throws JposException {
        checkIfEnabled();
        impl.clearText();
    }

    @Override
    public void close() throws JposException {
        checkIfOpened();
        // The device is disabled before the release. release would also disable it, but by then
        // the flag is already false and impl is not called twice.
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        if (claimed) {
            release();
        }
        // Dropped after release because release still calls impl.release.
        impl = null;
        state = JposConst.JPOS_S_CLOSED;
    }

    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapCompareFirmwareVersion is false!");
    }

    @Override
    public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth,
            int windowHeight, int windowWidth) throws JposException {
        checkIfEnabled();
        impl.createWindow(viewportRow, viewportColumn, viewportHeight, viewportWidth, windowHeight, windowWidth);
    }

    @Override
    public void defineGlyph(int glyphCode, byte[] glyph) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    /**
     * Does nothing; close does the cleanup.
     */
    public void deleteInstance() throws JposException {

    }

    @Override
    public void destroyWindow() throws JposException {
        checkIfEnabled();
        impl.destroyWindow();
    }

    @Override
    public void directIO(int command, int[] data, Object obj) throws JposException {
        // Needs only an open service, so directIO works without a claim or enable.
        checkIfOpened();
        impl.directIO(command, data, obj);
    }

    @Override
    public void displayBitmap(String fileName, int width, int alignmentX, int alignmentY) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    @Override
    public void displayText(String data, int attribute) throws JposException {
        checkIfEnabled();
        impl.displayText(data, attribute);
    }

    @Override
    public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
        // The enabled check runs before the cursor setters, which only need an open service, so a
        // disabled device is not moved. For displayTextAt(1, 5, "AB", DISP_DT_NORMAL), the row is
        // set to 1, then the column to 5, then "AB" is written. If displayText throws, the cursor
        // stays moved.
        checkIfEnabled();
        setCursorRow(row);
        setCursorColumn(column);
        displayText(data, attribute);
    }

    @Override
    public int getBlinkRate() throws JposException {
        checkIfOpened();
        // Most property getters and setters need only an open service and pass straight through to
        // the impl.
        return impl.getBlinkRate();
    }

    @Override
    public boolean getCapBitmap() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public int getCapBlink() throws JposException {
        checkIfOpened();
        // Capability values are fixed here and not read from the hardware.
        return LineDisplayConst.DISP_CB_BLINKALL;
    }

    @Override
    public boolean getCapBlinkRate() throws JposException {
        checkIfOpened();
        return true;
    }

    @Override
    public boolean getCapBrightness() throws JposException {
        checkIfOpened();
        return true;
    }

    @Override
    public int getCapCharacterSet() throws JposException {
        checkIfOpened();
        return LineDisplayConst.DISP_CCS_KANA;
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public int getCapCursorType() throws JposException {
        checkIfOpened();
        // Reports both cursor styles at once by OR-ing their bit flags.
        return LineDisplayConst.DISP_CCT_UNDERLINE | LineDisplayConst.DISP_CCT_BLINK;
    }

    @Override
    public boolean getCapCustomGlyph() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public boolean getCapDescriptors() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public boolean getCapHMarquee() throws JposException {
        checkIfOpened();
        return true;
    }

    @Override
    public boolean getCapICharWait() throws JposException {
        checkIfOpened();
        return true;
    }

    @Override
    public boolean getCapMapCharacterSet() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        checkIfOpened();
        return JposConst.JPOS_PR_STANDARD;
    }

    @Override
    public int getCapReadBack() throws JposException {
        checkIfOpened();
        return LineDisplayConst.DISP_CRB_NONE;
    }

    @Override
    public int getCapReverse() throws JposException {
        checkIfOpened();
        return LineDisplayConst.DISP_CR_REVERSEEACH;
    }

    @Override
    public boolean getCapScreenMode() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public boolean getCapVMarquee() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public int getCharacterSet() throws JposException {
        // Unlike most getters, the character set and brightness getters need an enabled device.
        checkIfEnabled();
        return impl.getCharacterSet();
    }

    @Override
    public String getCharacterSetList() throws JposException {
        checkIfOpened();
        return impl.getCharacterSetList();
    }

    @Override
    public String getCheckHealthText() throws JposException {
        checkIfOpened();
        return checkHealthText;
    }

    @Override
    public boolean getClaimed() throws JposException {
        checkIfOpened();
        return claimed;
    }

    @Override
    public int getColumns() throws JposException {
        checkIfOpened();
        return impl.getColumns();
    }

    @Override
    public int getCurrentWindow() throws JposException {
        checkIfOpened();
        return impl.getCurrentWindow();
    }

    @Override
    public int getCursorColumn() throws JposException {
        checkIfOpened();
        return impl.getCursorColumn();
    }

    @Override
    public int getCursorRow() throws JposException {
        checkIfOpened();
        return impl.getCursorRow();
    }

    @Override
    public int getCursorType() throws JposException {
        checkIfOpened();
        return impl.getCursorType();
    }

    @Override
    public boolean getCursorUpdate() throws JposException {
        checkIfOpened();
        return impl.getCursorUpdate();
    }

    @Override
    public String getCustomGlyphList() throws JposException {
        checkIfOpened();
        return CUSTOM_GLYPH_LIST;
    }

    @Override
    public int getDeviceBrightness() throws JposException {
        checkIfEnabled();
        return impl.getDeviceBrightness();
    }

    @Override
    public int getDeviceColumns() throws JposException {
        checkIfOpened();
        return impl.getDeviceColumns();
    }

    @Override
    public int getDeviceDescriptors() throws JposException {
        checkIfOpened();
        // Always 0, consistent with getCapDescriptors returning false.
        return 0;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        // Needs a claim, not just an open service.
        checkIfClaimed();
        return deviceEnabled;
    }

    @Override
    public int getDeviceRows() throws JposException {
        checkIfOpened();
        return impl.getDeviceRows();
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        checkIfOpened();
        return DEVICE_SERVICE_DESCRIPTION;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        checkIfOpened();
        return VERSION_NUMBER;
    }

    @Override
    public int getDeviceWindows() throws JposException {
        checkIfOpened();
        return impl.getDeviceWindows();
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        checkIfOpened();
        return impl.getFreezeEvents();
    }

    @Override
    public int getGlyphHeight() throws JposException {
        checkIfOpened();
        return GLYPH_HEIGHT;
    }

    @Override
    public int getGlyphWidth() throws JposException {
        checkIfOpened();
        return GLYPH_WIDTH;
    }

    @Override
    public int getInterCharacterWait() throws JposException {
        checkIfOpened();
        return impl.getInterCharacterWait();
    }

    @Override
    public boolean getMapCharacterSet() throws JposException {
        checkIfOpened();
        return false;
    }

    @Override
    public int getMarqueeFormat() throws JposException {
        checkIfOpened();
        return impl.getMarqueeFormat();
    }

    @Override
    public int getMarqueeRepeatWait() throws JposException {
        checkIfOpened();
        return impl.getMarqueeRepeatWait();
    }

    @Override
    public int getMarqueeType() throws JposException {
        checkIfOpened();
        return impl.getMarqueeType();
    }

    @Override
    public int getMarqueeUnitWait() throws JposException {
        checkIfOpened();
        return impl.getMarqueeUnitWait();
    }

    @Override
    public int getMaximumX() throws JposException {
        checkIfOpened();
        return 0;
    }

    @Override
    public int getMaximumY() throws JposException {
        checkIfOpened();
        return 0;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        checkIfOpened();
        return PHYSICAL_DEVICE_DESCRIPTION;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        checkIfOpened();
        return PHYSICAL_DEVICE_NAME;
    }

    @Override
    public int getPowerNotify() throws JposException {
        checkIfOpened();
        return impl.getPowerNotify();
    }

    @Override
    public int getPowerState() throws JposException {
        checkIfOpened();
        // The null branch does not run in practice, because checkIfOpened has already rejected a
        // closed service and impl is set whenever the service is open.
        return impl != null ? impl.getPowerState() : JposConst.JPOS_PS_UNKNOWN;
    }

    @Override
    public int getRows() throws JposException {
        checkIfOpened();
        return impl.getRows();
    }

    @Override
    public int getScreenMode() throws JposException {
        // Needs a claim and always reports mode 0.
        checkIfClaimed();
        return 0;
    }

    @Override
    public String getScreenModeList() throws JposException {
        checkIfOpened();
        return SCREEN_MODE_LIST;
    }

    @Override
    public int getState() throws JposException {
        // Has no guard, so it works even when the service is closed.
        return state;
    }

    @Override
    public void open(String logicalDeviceName, EventCallbacks eventCallbacks) throws JposException {
        // Only a closed service may be opened; a second open throws without replacing the impl.
        if (state != JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The control is already open!");
        }
        // A freshly opened service starts unclaimed and disabled.
        claimed = false;
        deviceEnabled = false;
        state = JposConst.JPOS_S_IDLE;
        // Passes the event callbacks to the impl along with the stored serial settings.
        impl = new LineDisplayServiceImpl(portName, baudRate, dataBits, stopBits, parity, eventCallbacks);
    }

    @Override
    public void readCharacterAtCursor(int[] cursorData) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    @Override
    public void refreshWindow(int window) throws JposException {
        checkIfEnabled();
        impl.refreshWindow(window);
    }

    @Override
    public void release() throws JposException {
        // Disables before releasing. If impl.release throws, the device stays disabled but the
        // service keeps its claim.
        checkIfClaimed();
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        impl.release();
        claimed = false;
    }

    @Override
    public void resetStatistics(String statisticsBuffer) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false!");
    }

    @Override
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false!");
    }

    @Override
    public void scrollText(int direction, int units) throws JposException {
        checkIfEnabled();
        impl.scrollText(direction, units);
    }

    @Override
    public void setBitmap(int bitmapNumber, String fileName, int width, int alignmentX, int alignmentY)
            throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    @Override
    public void setBlinkRate(int blinkRate) throws JposException {
        checkIfOpened();
        impl.setBlinkRate(blinkRate);
    }

    @Override
    public void setCharacterSet(int characterSet) throws JposException {
        checkIfEnabled();
        impl.setCharacterSet(characterSet);
    }

    @Override
    public void setCurrentWindow(int currentWindow) throws JposException {
        checkIfOpened();
        impl.setCurrentWindow(currentWindow);
    }

    @Override
    public void setCursorColumn(int cursorColumn) throws JposException {
        checkIfOpened();
        impl.setCursorColumn(cursorColumn);
    }

    @Override
    public void setCursorRow(int cursorRow) throws JposException {
        checkIfOpened();
        impl.setCursorRow(cursorRow);
    }

    @Override
    public void setCursorType(int cursorType) throws JposException {
        checkIfOpened();
        impl.setCursorType(cursorType);
    }

    @Override
    public void setCursorUpdate(boolean cursorUpdate) throws JposException {
        checkIfOpened();
        impl.setCursorUpdate(cursorUpdate);
    }

    @Override
    public void setDescriptor(int descriptor, int attribute) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    @Override
    public void setDeviceBrightness(int deviceBrightness) throws JposException {
        checkIfEnabled();
        impl.setDeviceBrightness(deviceBrightness);
    }

    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        checkIfClaimed();
        // Setting the current value again is a no-op, so the impl sees only real transitions.
        if (deviceEnabled == this.deviceEnabled) {
            return;
        }
        // The impl switches first, so a failure leaves the flag at its old value.
        impl.setDeviceEnabled(deviceEnabled);
        this.deviceEnabled = deviceEnabled;
    }

    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        checkIfOpened();
        impl.setFreezeEvents(freezeEvents);
    }

    @Override
    public void setInterCharacterWait(int interCharacterWait) throws JposException {
        checkIfOpened();
        impl.setInterCharacterWait(interCharacterWait);
    }

    @Override
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
        checkIfOpened();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
    }

    @Override
    public void setMarqueeFormat(int marqueeFormat) throws JposException {
        checkIfOpened();
        impl.setMarqueeFormat(marqueeFormat);
    }

    @Override
    public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
        checkIfOpened();
        impl.setMarqueeRepeatWait(marqueeRepeatWait);
    }

    @Override
    public void setMarqueeType(int marqueeType) throws JposException {
        checkIfOpened();
        impl.setMarqueeType(marqueeType);
    }

    @Override
    public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
        checkIfOpened();
        impl.setMarqueeUnitWait(marqueeUnitWait);
    }

    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        checkIfOpened();
        // PowerNotify can only be changed while the device is disabled; reading it needs only an
        // open service.
        if (deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This property may only be changed while the device is disabled!");
        }
        impl.setPowerNotify(powerNotify);
    }

    @Override
    public void setScreenMode(int screenMode) throws JposException {
        // Needs a claim and a disabled device. The enabled test runs first, so setScreenMode(1) on
        // an enabled device reports "already enabled".
        checkIfClaimed();
        if (deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is already enabled!");
        }
        // Any index other than 0 is rejected; 0 is accepted and changes nothing.
        if (screenMode != 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The screen mode is illegal!");
        }
    }

    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        // Firmware and statistics calls check the enabled state first and then always throw, which
        // matches the capability getters returning false.
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateFirmware is false!");
    }

    @Override
    public void updateStatistics(String statisticsBuffer) throws JposException {
        checkIfEnabled();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false!");
    }

}
