/*
 * Drives a 2-row, 20-column serial line display for a JavaPOS LineDisplay service by turning
 * service calls into byte command sequences written to an RXTX serial port. Most public methods
 * hold this object's monitor while they update in-memory windows (a window 0 that cannot be
 * destroyed plus up to four created ones), build a command buffer, repaint only the changed
 * characters through commitWindow, and send the buffer with writeToDevice. claim opens the port
 * and starts a background thread running run, which polls the DSR line for power changes, delivers
 * queued status events, and steps teletype and marquee output. claim must come before any call
 * that writes, and the first setDeviceEnabled(true) after each claim sends the initialization
 * sequence; release stops the thread and closes the port.
 */
package tw.com.solrotro.jpos;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * The same object is the body of the background thread started in claim, so all state that thread
 * and callers share is read and written inside synchronized(this) blocks.
 */
class LineDisplayServiceImpl implements Runnable {
    private static final String CHARACTER_SET_LIST = "437,819,850,852,858,860,861,863,865,866,932,999,1252";
    private static final int DEFAULT_BLINK_RATE = 1600;
    private static final int DEFAULT_CHARACTER_SET = 437;
    private static final int DEFAULT_DEVICE_BRIGHTNESS = 100;
    private static final int DEVICE_COLUMNS = 20;
    private static final int DEVICE_ROWS = 2;
    private static final int DEVICE_WINDOWS = 4;
    /**
     * Blink rates are held in milliseconds but sent to the device in units of MINIMUM_BLINK_RATE,
     * so 50 ms is one unit and 12750 ms is 255 units, the largest value one byte carries.
     */
    private static final int MINIMUM_BLINK_RATE = 50; // Unit: millisecond
    private static final int MAXIMUM_BLINK_RATE = 12750; // Unit: millisecond

    private int baudRate;

    /**
     * 1600 ms goes out as 1600 / 50 = 32 units; setBlinkRate always stores a multiple of 50
     * between the two limits.
     */
    private int blinkRate = DEFAULT_BLINK_RATE; // Unit: milliseconds

    /**
     * Stays 0 until the first enable sets 437; displayText tags every character it stores with the
     * value current at that moment.
     */
    private int characterSet;

    private int dataBits;

    /**
     * Index into windows; 0 is a valid start because slot 0 is filled in the constructor and never
     * cleared.
     */
    private int currentWindow = 0;

    /**
     * Stays 0 until the first enable sets 100; below 20, commitWindow discards everything it
     * builds.
     */
    private int deviceBrightness;

    private boolean deviceEnabled = false;

    private EventCallbacks eventCallbacks;

    /**
     * Filled by enqueueStatusUpdateEvent and drained by the run thread while freezeEvents is
     * false; release empties it.
     */
    private Queue<JposEvent> events = new LinkedList<JposEvent>();

    /**
     * Set by every successful claim so that the next enable initializes the device once.
     */
    private boolean firstEnabled;

    private boolean freezeEvents = false;

    /**
     * Records whether the last attribute commitWindow sent turned blinking on, so setBlinkRate
     * only resends the rate while the display blinks.
     */
    private boolean isDisplayBlinking = false;

    private OutputStream out;

    private int parity;

    private SerialPort port;

    private String portName;

    private int powerNotify = JposConst.JPOS_PN_DISABLED;

    private int powerState = JposConst.JPOS_PS_UNKNOWN;

    private int stopBits;

    /**
     * Volatile because run reads it outside any lock while release sets it from another thread.
     */
    private volatile boolean stopRunning = false;

    private Thread thread;

    /**
     * Slot 0 is the whole-screen window made in the constructor; slots 1 to 4 are filled by
     * createWindow and cleared by destroyWindow.
     */
    private LineDisplayWindow windows[] = new LineDisplayWindow[DEVICE_WINDOWS + 1];

    public LineDisplayServiceImpl(String portName, int baudRate, int dataBits, int stopBits, int parity,
            EventCallbacks eventCallbacks) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.eventCallbacks = eventCallbacks;

        // Window 0 has its viewport and its window size both equal to the whole 2 x 20 device; its
        // number 0 matches its index, which commitWindow relies on when called with w.number.
        windows[0] = new LineDisplayWindow(0, 0, DEVICE_ROWS, DEVICE_COLUMNS, DEVICE_ROWS, DEVICE_COLUMNS, 0);
    }

    /**
     * The rate byte is the millisecond value divided by 50, so 1600 becomes 32; commitWindow
     * passes 0 for attributes without blinking, and initialization does the same.
     */
    private void blinkDisplayScreen(ByteArrayOutputStream baos, int blinkRate) {
        baos.write(31);
        baos.write('E');
        baos.write(blinkRate / MINIMUM_BLINK_RATE);
    }

    /**
     * Maps 0..100 onto at most 4 in steps of 20: 100 / 20 = 5 is capped to 4, 59 gives 2, and 20
     * gives 1; callers only reach this with brightness of at least 20, so the byte is 1 to 4.
     */
    private void brightnessAdjustment(ByteArrayOutputStream baos, int brightness) {
        baos.write(31);
        baos.write('X');
        int brightnessToWrite = brightness / (100 / 5);
        if (brightnessToWrite > 4) {
            brightnessToWrite = 4;
        }
        baos.write(brightnessToWrite);
    }

    /**
     * Uses the DSR line as the power signal. The first check after the state becomes unknown
     * always queues an event; after that, only a change between online and off/offline does.
     * enqueueStatusUpdateEvent drops the event when the device is not enabled.
     */
    private void checkPowerState() {
        synchronized (this) {
            boolean dsr = port.isDSR();
            switch (powerState) {
            case JposConst.JPOS_PS_UNKNOWN:
                if (dsr) {
                    powerState = JposConst.JPOS_PS_ONLINE;
                } else {
                    powerState = JposConst.JPOS_PS_OFF_OFFLINE;
                }
                enqueueStatusUpdateEvent(powerState);
                break;
            case JposConst.JPOS_PS_ONLINE:
                if (!dsr) {
                    powerState = JposConst.JPOS_PS_OFF_OFFLINE;
                    enqueueStatusUpdateEvent(powerState);
                }
                break;
            case JposConst.JPOS_PS_OFF_OFFLINE:
                if (dsr) {
                    powerState = JposConst.JPOS_PS_ONLINE;
                    enqueueStatusUpdateEvent(powerState);
                }
                break;
            }
        }
    }

    /**
     * A timeout of -1 is accepted and passed to CommPortIdentifier.open unchanged; anything below
     * -1 is rejected. Each library exception becomes a JposException, and the finally block closes
     * whatever was opened before the failure.
     */
    public void claim(int timeout) throws JposException {
        if (timeout < -1) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Timeout is invalid!");
        }
        // Cleared only after the port is configured and the thread has started, so the finally
        // block closes the port on every exception path.
        boolean isFailed = true;
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // If another owner holds the port past the timeout, the PortInUseException is reported
            // as JPOS_E_TIMEOUT.
            port = (SerialPort) portId.open(this.getClass().getName(), timeout);
            port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            out = port.getOutputStream();

            // Set before the thread starts, so an enable arriving right after claim still runs the
            // initialization sequence.
            firstEnabled = true;
            stopRunning = false;
            thread = new Thread(this);
            thread.start();
            isFailed = false;
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "I/O exception!");
        } catch (NoSuchPortException e) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "No such port!");
        } catch (PortInUseException e) {
            throw new JposException(JposConst.JPOS_E_TIMEOUT, "The port is in use!");
        } catch (UnsupportedCommOperationException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported comm operation!");
        } finally {
            if (isFailed) {
                closePort();
            }
        }
    }

    /**
     * In immediate and teletype mode the window text is cleared and repainted at once. In marquee
     * init mode only the marquee buffer is cleared and nothing is sent. In every mode that does
     * not throw, the cursor returns to row 0, column 0.
     */
    public void clearText() throws JposException {
        synchronized (this) {
            LineDisplayWindow w = windows[currentWindow];
            switch (w.getMode()) {
            case LineDisplayWindow.IMMEDIATE_MODE:
            case LineDisplayWindow.TELETYPE_MODE:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                selectDisplay(baos);
                w.clearText(w.text);
                commitWindow(baos, currentWindow);
                writeToDevice(baos);
                break;
            case LineDisplayWindow.MARQUEE_INIT_MODE:
                w.clearText(w.marqueeText);
                break;
            case LineDisplayWindow.MARQUEE_ON_MODE:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee On Mode!");
            }
            w.cursorColumn = 0;
            w.cursorRow = 0;
        }
    }

    /**
     * Each resource is closed only if set and then nulled, so a call after a partial claim works
     * and a second call does nothing.
     */
    private void closePort() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        if (port != null) {
            port.close();
            port = null;
        }
    }

    /**
     * Sends cursor off (0) for DISP_CT_NONE and cursor on (1) for every other type, so underline
     * and blinking underline produce the same byte.
     */
    private void commitCursor() throws JposException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        selectDisplay(baos);
        switch (windows[currentWindow].cursorType) {
        case LineDisplayConst.DISP_CT_NONE:
            selectCursorDisplay(baos, 0);
            break;
        default:
            selectCursorDisplay(baos, 1);
            break;
        }
        writeToDevice(baos);
    }

    /**
     * Repaints one window by appending to baos a set-range command for its viewport, a move and
     * the bytes of each run of modified cells, attribute and character set commands where they
     * change, and a cancel-range command. Callers put selectDisplay first and send the buffer
     * themselves.
     */
    private void commitWindow(ByteArrayOutputStream baos, int window) {
        ByteArrayOutputStream originalBaos = baos;
        // The commands collect in a scratch buffer so the whole batch can be dropped when
        // brightness is below 20; only otherwise are they copied into the caller's buffer.
        baos = new ByteArrayOutputStream(); // 將這些指令暫存起來

        LineDisplayWindow w = windows[window];
        // Device coordinates are 1-based and inclusive: a viewport at row 0, column 5, height 2,
        // width 10 gives x1 = 6, y1 = 1, x2 = 15, y2 = 2.
        int x1 = w.viewportColumn + 1;
        int y1 = w.viewportRow + 1;
        int x2 = w.viewportColumn + w.viewportWidth;
        int y2 = w.viewportRow + w.viewportHeight;
        setWindowRange(baos, 1, x1, y1, x2, y2);

        boolean isImmediateMode = LineDisplayWindow.IMMEDIATE_MODE == w.getMode();
        LineDisplayChar lastChar = null;

        // Walks the viewport cell by cell. In immediate mode rowMapping and columnMapping shift
        // the view into a larger window, so a scrolled window shows its scrolled part; other modes
        // read the window from its origin.
        for (int viewportRow = w.viewportRow; viewportRow < w.viewportRow + w.viewportHeight; viewportRow++) {
            boolean toMoveCursor = true;
            int row = viewportRow - w.viewportRow;
            if (isImmediateMode) {
                row += w.rowMapping;
            }
            for (int viewportColumn = w.viewportColumn; viewportColumn < w.viewportColumn + w.viewportWidth; viewportColumn++) {
                int column = viewportColumn - w.viewportColumn;
                if (isImmediateMode) {
                    column += w.columnMapping;
                }
                LineDisplayChar c = w.getChar(w.text, row, column);
                // Only modified cells are sent. A move is sent only before the first modified cell
                // of each run; an unmodified cell sets toMoveCursor again, so the next modified
                // cell gets an explicit position.
                if (c.isModified) {
                    if (toMoveCursor) {
                        moveCursor(baos, viewportColumn + 1, viewportRow + 1);
                        toMoveCursor = false;
                    }

                    // 如 attribute byte 改變時才重送，可節省資料量，提昇效能
                    boolean toOutputAttribute = false;
                    boolean toOutputCharacterSet = false;
                    // The first written cell always sends both attribute and character set. Later
                    // cells send them only when they differ from the previous written cell, so
                    // "AB" in one attribute costs one attribute command, before A.
                    if (null == lastChar) {
                        toOutputAttribute = true;
                        toOutputCharacterSet = true;
                    } else {
                        if (c.attribute != lastChar.attribute) {
                            toOutputAttribute = true;
                        }
                        if (c.characterSet != lastChar.characterSet) {
                            toOutputCharacterSet = true;
                        }
                    }
                    if (toOutputAttribute) {
                        boolean blink, reverse;
                        // Any attribute other than the three blink and reverse constants is sent
                        // as neither blinking nor reversed.
                        switch (c.attribute) {
                        case LineDisplayConst.DISP_DT_BLINK:
                            blink = true;
                            reverse = false;
                            break;
                        case LineDisplayConst.DISP_DT_REVERSE:
                            blink = false;
                            reverse = true;
                            break;
                        case LineDisplayConst.DISP_DT_BLINK_REVERSE:
                            blink = true;
                            reverse = true;
                            break;
                        default:
                            blink = false;
                            reverse = false;
                            break;
                        }
                        blinkDisplayScreen(baos, blink ? blinkRate : 0);
                        isDisplayBlinking = blink;
                        selectReverseCharacter(baos, reverse);
                    }
                    if (toOutputCharacterSet) {
                        selectCharacterSet(baos, c.characterSet);
                    }

                    System.out.println("write('" + (char) c.value + "')");
                    baos.write(c.value);
                    // The flag is cleared once the byte is buffered, even if the buffer is later
                    // dropped for low brightness. setDeviceBrightness repaints every window when
                    // brightness rises past 20, which marks all cells modified again.
                    c.setModified(false);

                    lastChar = c;
                } else {
                    toMoveCursor = true;
                }
            }
        }

        // 取消視窗範圍
        setWindowRange(baos, 0, 0, 0, 0, 0);

        // 顯示內容
        if (deviceBrightness >= 20) {
            // Below 20 the whole batch, including the range commands, is discarded; the caller
            // still sends its own selectDisplay prefix.
            byte[] bytes = baos.toByteArray();
            originalBaos.write(bytes, 0, bytes.length);
        }
    }

    /**
     * The viewport must lie inside the 2 x 20 device, the window must have at least the viewport's
     * area, and it may exceed the viewport in only one direction. For a 1 x 10 viewport, a 1 x 30
     * window passes, a 3 x 30 window fails the one-direction rule, and a 1 x 5 window fails the
     * area rule.
     */
    public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight,
            int windowWidth) throws JposException {
        if (viewportRow < 0 || viewportRow >= DEVICE_ROWS) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport row is invalid!");
        }
        if (viewportColumn < 0 || viewportColumn >= DEVICE_COLUMNS) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport column is invalid!");
        }
        if (viewportHeight <= 0 || viewportRow + viewportHeight > DEVICE_ROWS) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport height is invalid!");
        }
        if (viewportWidth <= 0 || viewportColumn + viewportWidth > DEVICE_COLUMNS) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport width is invalid!");
        }
        if (windowHeight <= 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window height is invalid!");
        }
        if (windowWidth <= 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window width is invalid!");
        }
        if (windowHeight * windowWidth < viewportHeight * viewportWidth) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The window size must be at least as large as the viewport size!");
        }
        if (windowHeight > viewportHeight && windowWidth > viewportWidth) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The window size may only be larger than the viewport size in one direction!");
        }

        boolean found = false;
        synchronized (this) {
            // Takes the first free slot from 1 upward and makes the new window current;
            // setCurrentWindow also writes a cursor command, so the port must already be open.
            // When all four slots are full, found stays false and the error is thrown after the
            // lock is released.
            for (int i = 1; i <= DEVICE_WINDOWS; i++) {
                if (null == windows[i]) {
                    windows[i] = new LineDisplayWindow(viewportRow, viewportColumn, viewportHeight, viewportWidth,
                            windowHeight, windowWidth, i);
                    setCurrentWindow(i);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "All available windows are already in use!");
        }
    }

    /**
     * Only the slot is cleared and window 0 becomes current; the destroyed window's characters are
     * not erased from the screen here.
     */
    public void destroyWindow() throws JposException {
        synchronized (this) {
            if (0 == currentWindow) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Window 0 may not be destroyed!");
            }
            windows[currentWindow] = null;
            setCurrentWindow(0);
        }
    }

    /**
     * DISP_DI_OUTPUT passes the byte array in obj to the device unchanged, through writeToDevice
     * and its DSR check.
     */
    public void directIO(int command, int data[], Object obj) throws JposException {
        synchronized (this) {
            switch (command) {
            case WinPosLineDisplayConst.DISP_DI_OUTPUT:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte [] bytes = (byte []) obj;
                baos.write(bytes, 0, bytes.length);
                writeToDevice(baos);
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid!");
            }
        }
    }

    /**
     * Text starts at the current window's cursor, and pos is advanced as bytes are placed.
     * String.getBytes uses the platform default charset, so the bytes depend on the host. The
     * cursor is written back only when cursorUpdate is set.
     */
    public void displayText(String data, int attribute) throws JposException {
        synchronized (this) {
            LineDisplayWindow w = windows[currentWindow];
            LineDisplayPosition pos = new LineDisplayPosition(w.cursorRow, w.cursorColumn);
            switch (w.getMode()) {
            case LineDisplayWindow.IMMEDIATE_MODE:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                selectDisplay(baos);
                byte[] bytes = data.getBytes();
                displayText(bytes, 0, bytes.length, attribute, w, w.text, pos, false);
                commitWindow(baos, currentWindow);
                writeToDevice(baos);
                break;
            case LineDisplayWindow.TELETYPE_MODE:
                // In teletype mode the text goes to the window's request queue, and run later
                // writes it one byte per interCharacterWait.
                w.enqueue(data.getBytes(), attribute);

                // This read-only pass changes no characters; it only advances pos so the cursor
                // can be placed where the queued text will end.
                bytes = data.getBytes();
                displayText(bytes, 0, bytes.length, attribute, w, w.text, pos, true);
                break;
            case LineDisplayWindow.MARQUEE_INIT_MODE:
                bytes = data.getBytes();
                // In marquee init mode the text fills the separate marquee buffer, which
                // marquee-on mode later copies into view; nothing is sent now.
                displayText(bytes, 0, bytes.length, attribute, w, w.marqueeText, pos, false);
                break;
            case LineDisplayWindow.MARQUEE_ON_MODE:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee On Mode!");
            }

            // 更新游標位置
            if (w.cursorUpdate) {
                w.cursorColumn = pos.column;
                w.cursorRow = pos.row;
            }
        }
    }

    /**
     * Places up to count bytes from index into text at pos, moving pos as it goes. Carriage return
     * (13) sets the column to 0. Line feed (10) sets the column to w.columns, so the next
     * printable byte wraps to the next row. Two line feeds in a row therefore move down only one
     * row, because no row change happens until a printable byte arrives.
     */
    private void displayText(byte[] bytes, int index, int count, int attribute, LineDisplayWindow w,
            LineDisplayChar[][] text, LineDisplayPosition pos, boolean readOnly) {
        while (index < bytes.length && count > 0) {
            if (13 == bytes[index]) {
                pos.column = 0;
                ++index;
                --count;
                continue;
            } else if (10 == bytes[index]) {
                pos.column = w.columns;
                ++index;
                --count;
                continue;
            }

            // 若位置超出最後一直行時，應執行捲動(Scroll)
            if (pos.column == w.columns) {
                pos.column = 0;
                if (pos.row == w.rows - 1) {
                    // In read-only mode the shift is skipped but pos still moves exactly as it
                    // would in a real write.
                    if (!readOnly) {
                        for (int row = 0; row < w.rows; row++) {
                            int fromRow = row + 1;
                            if (fromRow >= w.rows) {
                                // The last row, which has no row below to copy from, is filled
                                // with byte 127, the same filler marquee output uses for empty
                                // cells.
                                w.fillRow(text, row, 127);
                            } else {
                                w.copyRow(text, fromRow, text, row);
                            }
                        }
                    }
                } else {
                    pos.row += 1;
                }
            }

            if (!readOnly) {
                w.setChar(text, pos.row, pos.column, bytes[index], attribute, characterSet);
            }

            ++pos.column;
            ++index;
            --count;
        }
    }

    /**
     * Events are dropped while the device is disabled.
     */
    private void enqueueStatusUpdateEvent(int status) {
        if (deviceEnabled) {
            events.add(new StatusUpdateEvent(eventCallbacks.getEventSource(), status));
        }
    }

    public int getBlinkRate() {
        synchronized (this) {
            return blinkRate;
        }
    }

    public int getCharacterSet() {
        synchronized (this) {
            return characterSet;
        }
    }

    public String getCharacterSetList() {
        return CHARACTER_SET_LIST;
    }

    /**
     * The current window's column count, which for a created window can exceed the 20 device
     * columns.
     */
    public int getColumns() {
        synchronized (this) {
            return windows[currentWindow].columns;
        }
    }

    public int getCurrentWindow() {
        synchronized (this) {
            return currentWindow;
        }
    }

    /**
     * May equal the window's column count, since setCursorColumn allows one past the last column
     * to mark a pending wrap.
     */
    public int getCursorColumn() {
        synchronized (this) {
            return windows[currentWindow].cursorColumn;
        }
    }

    public int getCursorRow() {
        synchronized (this) {
            return windows[currentWindow].cursorRow;
        }
    }

    public int getCursorType() {
        synchronized (this) {
            return windows[currentWindow].cursorType;
        }
    }

    public boolean getCursorUpdate() {
        synchronized (this) {
            return windows[currentWindow].cursorUpdate;
        }
    }

    public int getDeviceBrightness() {
        synchronized (this) {
            return deviceBrightness;
        }
    }

    public int getDeviceColumns() {
        return DEVICE_COLUMNS;
    }

    public int getDeviceRows() {
        return DEVICE_ROWS;
    }

    public int getDeviceWindows() {
        return DEVICE_WINDOWS;
    }

    public boolean getFreezeEvents() {
        synchronized (this) {
            return freezeEvents;
        }
    }

    /**
     * Gets the inter-character wait. Unit: millisecond.
     */
    public int getInterCharacterWait() {
        synchronized (this) {
            return windows[currentWindow].interCharacterWait;
        }
    }

    public int getMarqueeFormat() {
        synchronized (this) {
            return windows[currentWindow].marqueeFormat;
        }
    }

    /**
     * Gets the marquee repeat wait. Unit: millisecond.
     */
    public int getMarqueeRepeatWait() {
        synchronized (this) {
            return windows[currentWindow].marqueeRepeatWait;
        }
    }

    public int getMarqueeType() {
        synchronized (this) {
            return windows[currentWindow].marqueeType;
        }
    }

    /**
     * Gets the marquee unit wait. Unit: millisecond.
     */
    public int getMarqueeUnitWait() {
        synchronized (this) {
            return windows[currentWindow].marqueeUnitWait;
        }
    }

    public int getPowerNotify() {
        synchronized (this) {
            return powerNotify;
        }
    }

    public int getPowerState() {
        synchronized (this) {
            return powerState;
        }
    }

    public int getRows() {
        synchronized (this) {
            return windows[currentWindow].rows;
        }
    }

    /**
     * Sent only during the first enable after a claim.
     */
    private void initializeDisplay(ByteArrayOutputStream baos) {
        baos.write(27);
        baos.write('@');
    }

    /**
     * x is the 1-based column and y the 1-based row, matching the coordinates commitWindow
     * computes.
     */
    public void moveCursor(ByteArrayOutputStream baos, int x, int y) {
        System.out.println("moveCursor(" + x + ", " + y + ')');
        baos.write(31);
        baos.write('$');
        baos.write(x);
        baos.write(y);
    }

    /**
     * 處理視窗資訊
     */
    private void processWindow(LineDisplayWindow w) throws JposException {
        // Called by run for each existing window on every loop while the device is enabled, with
        // the monitor held. A teletype window serves only the head of its queue, alternating
        // between writing one byte and waiting. With interCharacterWait 100 and "AB", A is
        // written, 100 ms pass, B is written, 100 ms pass, and then the request is removed.
        switch (w.getMode()) {
        case LineDisplayWindow.TELETYPE_MODE:
            // if no active writes, corresponding to texts in the teletype queue will be
            // written.
            LineDisplayTeletypeRequest req = w.requests.peek();
            if (null == req) {
                // The request queue is empty.
                return;
            }

            switch (req.state) {
            case LineDisplayTeletypeRequest.OUTPUT_STATE:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                selectDisplay(baos);
                // A count of 1 handles a single byte per step; a carriage return or line feed uses
                // a step and a wait but changes no cell.
                displayText(req.data, req.index, 1, req.attribute, w, w.text, req.pos, false);
                commitWindow(baos, w.number);
                writeToDevice(baos);
                req.index++;
                req.waitStartTime = System.currentTimeMillis();
                req.state = LineDisplayTeletypeRequest.WAITING_STATE;
                break;
            case LineDisplayTeletypeRequest.WAITING_STATE:
                // After the wait, the request leaves the queue once index reaches the data length;
                // otherwise it goes back to writing the next byte.
                if (System.currentTimeMillis() - req.waitStartTime >= w.interCharacterWait) {
                    if (req.index >= req.data.length) {
                        // 資料處理完畢，這時應移除此請求(req)，讓給後面的請求能處理
                        w.requests.remove();
                    } else {
                        req.state = LineDisplayTeletypeRequest.OUTPUT_STATE;
                    }
                }
                break;
            }
            break;
        case LineDisplayWindow.MARQUEE_ON_MODE:
            processWindowMarqueeOnMode(w); // 若為 Marquee On Mode
            break;
        default:
            // no operation
            break;
        }
    }

    /**
     * Processes the Marquee On Mode of the specified window.
     */
    private void processWindowMarqueeOnMode(LineDisplayWindow w) throws JposException {
        // Each output step rebuilds the viewport in w.text from w.marqueeText for the current
        // marqueeStep, repaints it, and starts a wait; each wait step advances marqueeStep and
        // wraps it to 0 at w.columns.
        switch (w.marqueeState) {
        case LineDisplayWindow.OUTPUT_STATE:
            int marqueeColumnDisplayBegin, marqueeColumnDisplayEnd;

            int marqueeColumnBegin;

            // Place format, while marqueeStep is below the viewport width, reveals text in place
            // one column per step. For a left marquee with width 5 and step 2, viewport columns 0
            // to 2 show marquee columns 0 to 2 and the rest are blank. For a right marquee with 30
            // columns and width 10 at step 2, viewport columns 7 to 9 show marquee columns 27 to
            // 29.
            if (LineDisplayConst.DISP_MF_PLACE == w.marqueeFormat && w.marqueeStep < w.viewportWidth) {
                if (LineDisplayConst.DISP_MT_LEFT == w.marqueeType) {
                    /*
                     * 以文字起始位置為起始點 在連續顯示時，文字會一直從起始位置為起始點陸續顯示
                     */
                    marqueeColumnDisplayBegin = 0;
                    marqueeColumnDisplayEnd = w.marqueeStep + 1;

                    marqueeColumnBegin = 0;
                } else {
                    /*
                     * 以文字尾端位置為起始點 在連續顯示時，文字會一直從尾端為起始點陸續顯示
                     */
                    marqueeColumnDisplayBegin = w.columns - w.marqueeStep - 1;
                    marqueeColumnDisplayEnd = w.columns;
                    marqueeColumnBegin = w.columns - w.viewportWidth;
                }
            } else {
                // Walk format, and place format after the reveal, slide the whole text. For a left
                // marquee with width 10 at step 0, marqueeColumnBegin is -9, so only viewport
                // column 9 shows marquee column 0. For a right marquee with 30 columns at step 0,
                // it is 29, so only viewport column 0 shows marquee column 29.
                marqueeColumnDisplayBegin = 0;
                marqueeColumnDisplayEnd = w.columns;
                if (LineDisplayConst.DISP_MT_LEFT == w.marqueeType) {
                    /*
                     * 以文字起始位置為起始點 在連續顯示時，位置保持不變
                     */
                    marqueeColumnBegin = w.marqueeStep - w.viewportWidth + 1;
                } else {
                    /*
                     * 以文字尾端位置為起始點 在連續顯示時，位置保持不變
                     */
                    marqueeColumnBegin = w.columns - w.marqueeStep - 1;
                }
            }

            for (int row = 0; row < w.viewportHeight; row++) {
                for (int column = 0, marqueeColumn = marqueeColumnBegin; column < w.viewportWidth; column++, marqueeColumn++) {
                    // The range test keeps negative or too large marquee columns away from
                    // getChar, and those cells are set to 127 in the normal attribute and the
                    // default character set.
                    if (marqueeColumn >= marqueeColumnDisplayBegin && marqueeColumn < marqueeColumnDisplayEnd) {
                        LineDisplayChar fromChar = w.getChar(w.marqueeText, row, marqueeColumn);
                        w.setChar(w.text, row, column, fromChar.value, fromChar.attribute, fromChar.characterSet);
                    } else {
                        w.setChar(w.text, row, column, 127, LineDisplayConst.DISP_DT_NORMAL, DEFAULT_CHARACTER_SET);
                    }
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            selectDisplay(baos);
            commitWindow(baos, w.number);
            writeToDevice(baos);

            w.marqueeWaitStartTime = System.currentTimeMillis();
            w.marqueeState = LineDisplayWindow.WAITING_STATE;
            break;
        case LineDisplayWindow.WAITING_STATE:
            int marqueeWait;
            // The step at w.columns - 1 is the last of a cycle, so it waits marqueeRepeatWait
            // before starting over; every other step waits marqueeUnitWait.
            if (w.marqueeStep == w.columns - 1) {
                marqueeWait = w.marqueeRepeatWait;
            } else {
                marqueeWait = w.marqueeUnitWait;
            }
            if (System.currentTimeMillis() - w.marqueeWaitStartTime >= marqueeWait) {
                w.marqueeStep++;
                if (w.marqueeStep == w.columns) {
                    w.marqueeStep = 0;
                }
                w.marqueeState = LineDisplayWindow.OUTPUT_STATE;
            }
            break;
        }
    }

    /**
     * Rejects an index outside 0 to 4, an empty slot, and a window in marquee-on mode. It then
     * makes the window current, which sends a cursor command, marks every cell modified, and
     * repaints the whole window.
     */
    public void refreshWindow(int window) throws JposException {
        synchronized (this) {
            if (window < 0 || window > DEVICE_WINDOWS || null == windows[window] || LineDisplayWindow.MARQUEE_ON_MODE == windows[window].getMode()) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "The window is invalid or has not been created, or in Marquee On Mode!");
            }
            LineDisplayWindow w = windows[window];

            setCurrentWindow(window);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            selectDisplay(baos);
            w.setAllCharsModified(true);
            commitWindow(baos, window);
            writeToDevice(baos);
        }
    }

    /**
     * Below brightness 20 only byte 12 is sent. Otherwise every window is marked modified and
     * repainted in index order, so a higher-numbered window overwrites any overlap with a lower
     * one.
     */
    private void refreshWindows(ByteArrayOutputStream baos) {
        if (deviceBrightness < 20) {
            baos.write(12);
        } else {
            for (int i = 0; i <= DEVICE_WINDOWS; i++) {
                LineDisplayWindow w = windows[i];
                if (w != null) {
                    w.setAllCharsModified(true);
                    commitWindow(baos, w.number);
                }
            }
        }
    }

    /**
     * Sets stopRunning and waits for run to finish its current loop; an interrupted join is
     * ignored. It then closes the port and drops queued events. deviceEnabled is left as it was.
     */
    public void release() {
        if (thread != null) {
            if (thread.isAlive()) {
                stopRunning = true;
                try {
                    thread.join();
                } catch (InterruptedException ignored) {
                }
            }
            thread = null;
        }
        closePort();
        events.clear();
    }

    @Override
    public void run() {
        // Each pass has three separate locked sections, so callers can take the monitor between
        // them. An exception from processWindow is ignored, so the loop keeps running when the
        // device goes offline.
        while (!stopRunning) {
            synchronized (this) {
                if (deviceEnabled && JposConst.JPOS_PN_ENABLED == powerNotify) {
                    checkPowerState();
                }
            }

            // 觸發事件
            synchronized (this) {
                // Events are delivered in queue order on this thread while the monitor is held;
                // while freezeEvents is true they stay queued. Every queued event is a
                // StatusUpdateEvent, which the cast relies on.
                while (!events.isEmpty() && !freezeEvents) {
                    JposEvent e = events.remove();
                    eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent) e);
                }
            }

            synchronized (this) {
                if (deviceEnabled) { // 系統已啟動
                    // 顯示資料到設備
                    for (int i = 0; i <= DEVICE_WINDOWS; i++) {
                        LineDisplayWindow w = windows[i];
                        if (w != null) {
                            try {
                                processWindow(w);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            try {
                // The 1 ms pause sets the resolution of all teletype and marquee waits, which
                // compare System.currentTimeMillis against a start time.
                Thread.sleep(1); // 讓 CPU 暫停休息一下，以能讓出系統資源
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Direction and units are checked before the lock is taken; only immediate mode may scroll.
     * LineDisplayWindow.scrollText moves the content, and commitWindow sends whatever it marked
     * modified.
     */
    public void scrollText(int direction, int units) throws JposException {
        switch (direction) {
        case LineDisplayConst.DISP_ST_UP:
        case LineDisplayConst.DISP_ST_DOWN:
        case LineDisplayConst.DISP_ST_LEFT:
        case LineDisplayConst.DISP_ST_RIGHT:
            break;
        default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The direction is illegal!");
        }
        if (units <= 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The units is illegal!");
        }
        synchronized (this) {
            LineDisplayWindow w = windows[currentWindow];
            if (LineDisplayWindow.IMMEDIATE_MODE != w.getMode()) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Teletype Mode or Marquee Mode!");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            selectDisplay(baos);
            w.scrollText(direction, units);
            commitWindow(baos, w.number);
            writeToDevice(baos);
        }
    }

    /**
     * Each supported code page maps to a code-table byte and an international-set byte, both
     * always sent. 437, and any value without its own case such as the ANSI constant, take the
     * default pair 0, 0.
     */
    private void selectCharacterSet(ByteArrayOutputStream baos, int characterSet) {
        int characterCodeTable, internationalCharacterSet;
        switch (characterSet) {
        case 819:
            characterCodeTable = 40;
            internationalCharacterSet = 0;
            break;
        case 850:
            characterCodeTable = 2;
            internationalCharacterSet = 0;
            break;
        case 852:
            characterCodeTable = 6;
            internationalCharacterSet = 0;
            break;
        case 858:
            characterCodeTable = 19;
            internationalCharacterSet = 0;
            break;
        case 860:
            characterCodeTable = 3;
            internationalCharacterSet = 0;
            break;
        case 861:
            characterCodeTable = 12;
            internationalCharacterSet = 0;
            break;
        case 863:
            characterCodeTable = 4;
            internationalCharacterSet = 0;
            break;
        case 865:
            characterCodeTable = 5;
            internationalCharacterSet = 0;
            break;
        case 866:
            characterCodeTable = 7;
            internationalCharacterSet = 0;
            break;
        case 932: // ESC/POS Japan
            characterCodeTable = 1;
            internationalCharacterSet = 8;
            break;
        case 1252:
            characterCodeTable = 16;
            internationalCharacterSet = 0;
            break;
        default:
            characterCodeTable = 0;
            internationalCharacterSet = 0;
            break;
        }

        // 選擇頁碼表
        baos.write(27);
        baos.write('t');
        baos.write(characterCodeTable);

        // 選擇國際字元集
        baos.write(27);
        baos.write('R');
        baos.write(internationalCharacterSet);
    }

    /**
     * Select cursor display.
     */
    private void selectCursorDisplay(ByteArrayOutputStream baos, int cursor) {
        baos.write(31);
        baos.write('C');
        baos.write(cursor);
    }

    private void selectDisplay(ByteArrayOutputStream baos) {
        baos.write(27);
        baos.write('=');
        baos.write(2);
    }

    private void selectReverseCharacter(ByteArrayOutputStream baos, boolean reverse) {
        baos.write(31);
        baos.write('r');
        baos.write(reverse ? 1 : 0);
    }

    /**
     * Rounds to the nearest multiple of 50 by adding 25 and dropping the remainder, then clamps to
     * 50 to 12750. For example, 1620 becomes 1645 and then 1600, 10 becomes 35 and then 0 and is
     * raised to 50, and 20000 is lowered to 12750.
     */
    public void setBlinkRate(int blinkRate) throws JposException {
        if (blinkRate <= 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The blink rate is invalid!");
        }
        blinkRate += MINIMUM_BLINK_RATE / 2;
        blinkRate -= blinkRate % MINIMUM_BLINK_RATE;

        if (blinkRate > MAXIMUM_BLINK_RATE) {
            blinkRate = MAXIMUM_BLINK_RATE;
        } else if (blinkRate < MINIMUM_BLINK_RATE) {
            blinkRate = MINIMUM_BLINK_RATE;
        }

        synchronized (this) {
            // A new rate reaches the device at once only while blinking is on; otherwise it is
            // stored and goes out with the next blinking attribute.
            if (isDisplayBlinking) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                selectDisplay(baos);
                blinkDisplayScreen(baos, blinkRate);
                writeToDevice(baos);
            }
            this.blinkRate = blinkRate;
        }
    }

    /**
     * Only characters written afterwards carry the new set; text already stored keeps the set it
     * was written with.
     */
    public void setCharacterSet(int characterSet) throws JposException {
        switch (characterSet) {
        case 437:
        case 819:
        case 850:
        case 852:
        case 858:
        case 860:
        case 861:
        case 863:
        case 865:
        case 866:
        case 932:
        case LineDisplayConst.DISP_CS_ANSI:
        case 1252:
            synchronized (this) {
                this.characterSet = characterSet;
            }
            break;
        default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The character set is invalid!");
        }
    }

    /**
     * windows.length is DEVICE_WINDOWS + 1, so valid indexes are 0 to 4 and the slot must be
     * filled. The cursor command is written right away, so this needs an open, online port.
     */
    public void setCurrentWindow(int currentWindow) throws JposException {
        synchronized (this) {
            if (currentWindow < 0 || currentWindow >= windows.length || null == windows[currentWindow]) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The new current window value is invalid!");
            }
            this.currentWindow = currentWindow;

            commitCursor(); // 游標的顯示有自己的指令，應該一直正確地顯示出來才對 所以在觀念上應該屬於設備顯示
        }
    }

    /**
     * Equal to the column count is allowed; displayText treats that column as a pending wrap.
     */
    public void setCursorColumn(int cursorColumn) throws JposException {
        synchronized (this) {
            LineDisplayWindow w = windows[currentWindow];
            if (cursorColumn < 0 || cursorColumn > w.columns) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The cursor column is invalid!");
            }
            w.cursorColumn = cursorColumn;
        }
    }

    public void setCursorRow(int cursorRow) throws JposException {
        synchronized (this) {
            LineDisplayWindow w = windows[currentWindow];
            if (cursorRow < 0 || cursorRow >= w.rows) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The cursor row is invalid!");
            }
            w.cursorRow = cursorRow;
        }
    }

    /**
     * The blink flag is stripped before the check, so only none and underline are accepted, with
     * or without blink. Any type other than none is then stored with the blink flag, so plain
     * underline is always kept as blinking underline.
     */
    public void setCursorType(int cursorType) throws JposException {
        synchronized (this) {
            cursorType &= ~LineDisplayConst.DISP_CT_BLINK; // 去掉閃動旗標
            switch (cursorType) {
            case LineDisplayConst.DISP_CT_NONE:
            case LineDisplayConst.DISP_CT_UNDERLINE:
                // no operation
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "CursorType is illegal!");
            }
            if (cursorType != LineDisplayConst.DISP_CT_NONE) {
                cursorType |= LineDisplayConst.DISP_CT_BLINK;
            }

            windows[currentWindow].cursorType = cursorType;
            commitCursor();
        }
    }

    public void setCursorUpdate(boolean cursorUpdate) throws JposException {
        synchronized (this) {
            windows[currentWindow].cursorUpdate = cursorUpdate;
        }
    }

    /**
     * Output is gated at 20. Crossing 20 in either direction repaints or blanks through
     * refreshWindows, and a level of 20 or more also sends the brightness step. For example, 50 to
     * 80 sends step 4 only, 10 to 40 repaints then sends step 2, 40 to 10 sends only the refresh
     * byte, and 10 to 5 sends nothing.
     */
    public void setDeviceBrightness(int deviceBrightness) throws JposException {
        if (deviceBrightness < 0 || deviceBrightness > 100) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device brightness is invalid!");
        }

        synchronized (this) {
            boolean toRefreshWindows = false;
            if (this.deviceBrightness < 20) {
                if (deviceBrightness >= 20) {
                    toRefreshWindows = true;
                }
            } else {
                if (deviceBrightness < 20) {
                    toRefreshWindows = true;
                }
            }
            this.deviceBrightness = deviceBrightness;
            // 亮度未達 20 且亦不用重繪時
            if (deviceBrightness < 20 && !toRefreshWindows) {
                return;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            selectDisplay(baos);
            if (toRefreshWindows) {
                refreshWindows(baos);
            }
            if (deviceBrightness >= 20) {
                brightnessAdjustment(baos, deviceBrightness);
            }
            writeToDevice(baos);
        }
    }

    /**
     * 開啟或關閉 LineDisplay 服務.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        // The first enable after a claim resets the character set to 437 and brightness to 100,
        // initializes the device, stops blinking, sets the brightness and cursor off, and clears
        // and repaints window 0. Later enables send nothing. If the write fails, firstEnabled and
        // deviceEnabled stay unchanged.
        synchronized (this) {
            if (deviceEnabled) {
                // 設備啟動時才需要做的事
                if (firstEnabled) {
                    // 初始化
                    characterSet = DEFAULT_CHARACTER_SET;
                    deviceBrightness = DEFAULT_DEVICE_BRIGHTNESS;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectDisplay(baos);
                    initializeDisplay(baos);
                    blinkDisplayScreen(baos, 0);
                    brightnessAdjustment(baos, deviceBrightness);

                    selectCursorDisplay(baos, 0);

                    LineDisplayWindow w = windows[0];
                    w.clearText(w.text);
                    commitWindow(baos, 0);

                    writeToDevice(baos);
                    firstEnabled = false;
                }
            } else {
                // Disabling returns power state to unknown, so the next check after re-enabling
                // always reports a fresh state.
                powerState = JposConst.JPOS_PS_UNKNOWN;
            }
            this.deviceEnabled = deviceEnabled;
        }
    }

    public void setFreezeEvents(boolean freezeEvents) {
        synchronized (this) {
            this.freezeEvents = freezeEvents;
        }
    }

    /**
     * A negative value, or a window in either marquee mode, is rejected. A value of 0 makes every
     * queued teletype request be written in full at once, each from the index it had reached, in
     * queue order.
     */
    public void setInterCharacterWait(int interCharacterWait) throws JposException {
        if (interCharacterWait < 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The inter-character wait is invalid!");
        }

        synchronized (this) {
            LineDisplayWindow w = windows[currentWindow];
            int mode = w.getMode();
            if (LineDisplayWindow.MARQUEE_INIT_MODE == mode || LineDisplayWindow.MARQUEE_ON_MODE == mode) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee Mode!");
            }
            w.interCharacterWait = interCharacterWait;

            if (0 == w.interCharacterWait) {
                while (!w.requests.isEmpty()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectDisplay(baos);
                    LineDisplayTeletypeRequest req = w.requests.remove();
                    // The count is the rest of the data, so the remaining bytes are placed in one
                    // call and shown by a single repaint for this request.
                    displayText(req.data, req.index, req.data.length - req.index, req.attribute, w, w.text, req.pos, false);
                    commitWindow(baos, w.number);
                    writeToDevice(baos);
                }
            }
        }
    }

    /**
     * Only walk and place are accepted, and window 0 may not have a marquee format.
     */
    public void setMarqueeFormat(int marqueeFormat) throws JposException {
        switch (marqueeFormat) {
        case LineDisplayConst.DISP_MF_WALK:
        case LineDisplayConst.DISP_MF_PLACE:
            synchronized (this) {
                if (0 == currentWindow) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,
                            "This operation cannot be performed when current window is 0!");
                }
                windows[currentWindow].marqueeFormat = marqueeFormat;
            }
            break;
        default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee format is invalid!");
        }
    }

    /**
     * Sets the marquee repeat wait. Unit: millisecond.
     */
    public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
        if (marqueeRepeatWait < 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee repeat wait is invalid!");
        }
        synchronized (this) {
            if (0 == currentWindow) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "This operation cannot be performed when current window is 0!");
            }
            windows[currentWindow].marqueeRepeatWait = marqueeRepeatWait;
        }
    }

    /**
     * Setting the current type again returns before any check. Left and right need a window wider
     * than its viewport. Init copies the visible text into the marquee buffer when coming from
     * none; from any other type it restarts the marquee at step 0 with state 0.
     */
    public void setMarqueeType(int marqueeType) throws JposException {
        synchronized (this) {
            if (0 == currentWindow) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "This operation cannot be performed when current window is 0!");
            }
            LineDisplayWindow w = windows[currentWindow];
            if (marqueeType == w.marqueeType) {
                return;
            }

            switch (marqueeType) {
            case LineDisplayConst.DISP_MT_NONE:
                break;
            case LineDisplayConst.DISP_MT_LEFT:
            case LineDisplayConst.DISP_MT_RIGHT:
                if (w.columns <= w.viewportWidth) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Window width must be greater than viewport width!");
                }
                break;
            case LineDisplayConst.DISP_MT_INIT:
                if (LineDisplayConst.DISP_MT_NONE == w.marqueeType) {
                    for (int row = 0; row < w.rows; row++) {
                        w.copyRow(w.text, row, w.marqueeText, row);
                    }
                } else {
                    w.marqueeStep = 0;
                    w.marqueeState = 0;
                }
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee type is invalid!");
            }
            w.marqueeType = marqueeType;
        }
    }

    /**
     * Sets the marquee unit wait. Unit: millisecond.
     */
    public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
        if (marqueeUnitWait < 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee unit wait is invalid!");
        }

        synchronized (this) {
            if (0 == currentWindow) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "This operation cannot be performed when current window is 0!");
            }
            windows[currentWindow].marqueeUnitWait = marqueeUnitWait;
        }
    }

    /**
     * Disabling power notification returns the state to unknown, so enabling it again makes the
     * next check queue an event.
     */
    public void setPowerNotify(int powerNotify) {
        synchronized (this) {
            if (JposConst.JPOS_PN_DISABLED == powerNotify) {
                powerState = JposConst.JPOS_PS_UNKNOWN;
            }
            this.powerNotify = powerNotify;
        }
    }

    /**
     * The cancel form (setOrCancel 0) writes four bytes and ignores the coordinates; the set form
     * adds the four 1-based corner bytes.
     */
    private void setWindowRange(ByteArrayOutputStream baos, int setOrCancel, int x1, int y1, int x2, int y2) {
        baos.write(27);
        baos.write('W');
        baos.write(0x01);
        baos.write(setOrCancel);
        if (1 == setOrCancel) {
            baos.write(x1);
            baos.write(y1);
            baos.write(x2);
            baos.write(y2);
        }
    }

    /**
     * Every write is refused with JPOS_E_OFFLINE while DSR is low. The buffer is copied to the
     * port whole and not reset, which is why each caller builds a new buffer.
     */
    public void writeToDevice(ByteArrayOutputStream baos) throws JposException {
        synchronized (this) {
            if (!port.isDSR()) {
                // 送出資料前先確認設備已連接
                throw new JposException(JposConst.JPOS_E_OFFLINE, "The device is offline!");
            }

            try {
                baos.writeTo(out);
                baos.flush();
            } catch (IOException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "I/O exception!");
            }
        }
    }
}
