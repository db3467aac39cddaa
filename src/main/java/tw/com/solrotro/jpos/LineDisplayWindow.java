/*
 * Models one display window as two rows-by-columns grids: text for what is shown and marqueeText
 * for marquee content, plus cursor, marquee and teletype settings. When the window is larger than
 * its viewport, rowMapping and columnMapping give the viewport's offset and scrolling moves that
 * offset. When the two are the same size, scrolling moves the cells themselves. Every cell write
 * goes through setChar, which ignores out-of-range positions and flags the cell modified. Teletype
 * output is queued as requests, each holding the cursor position at enqueue time.
 */
package tw.com.solrotro.jpos;

import java.util.LinkedList;
import java.util.Queue;

import jpos.LineDisplayConst;

/**
 * LineDisplay 視窗
 */
class LineDisplayWindow
{
    /**
     * These are the output modes that getMode returns. OUTPUT_STATE and WAITING_STATE are a
     * separate pair that mirror the states of LineDisplayTeletypeRequest.
     */
    public static final int IMMEDIATE_MODE = 0;
    public static final int MARQUEE_INIT_MODE = 2;
    public static final int MARQUEE_ON_MODE = 3;
    public static final int OUTPUT_STATE = 0;
    public static final int TELETYPE_MODE = 1;
    public static final int WAITING_STATE = 1;

    /**
     * This is the viewport's column offset into the window, kept by scrollText between 0 and
     * columns minus viewportWidth. rowMapping does the same for rows.
     */
    public int columnMapping = 0;
    public int columns; // 行
    public int cursorColumn = 0;
    public int cursorRow = 0;
    public int cursorType = 0;
    public boolean cursorUpdate = true;
    public int interCharacterWait = 0;
    public int marqueeFormat = 0;
    public int marqueeRepeatWait = 0;
    public int marqueeState = 0;
    public int marqueeStep = 0;
    public LineDisplayChar[][] marqueeText; // 跑馬燈文字，包含屬性與字碼，索引順序為[row][column]

    public int marqueeType = 0;
    public int marqueeUnitWait = 0;
    public long marqueeWaitStartTime;
    public int number;
    /**
     * Pending teletype output in arrival order; clearText empties it.
     */
    public Queue<LineDisplayTeletypeRequest> requests = new LinkedList<LineDisplayTeletypeRequest>();
    public int rowMapping = 0;
    public int rows; // 列
    public LineDisplayChar[][] text; // 實際顯示文字，包含屬性與字碼，索引順序為[row][column]
    public int viewportRow; // 實際顯示文字 Y 座標
    public int viewportColumn; // 實際顯示文字 X 座標
    public int viewportHeight; // 實際顯示文字高度
    public int viewportWidth; // 實際顯示文字寬度

    /**
     * The window's rows and columns come from windowHeight and windowWidth, apart from the
     * viewport size.
     */
    LineDisplayWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth, int number) {
        this.viewportRow = viewportRow;
        this.viewportColumn = viewportColumn;
        this.viewportHeight = viewportHeight;
        this.viewportWidth = viewportWidth;
        this.number = number;
        this.columns = windowWidth;
        this.rows = windowHeight;

        this.marqueeText = new LineDisplayChar[this.rows][this.columns];
        this.text = new LineDisplayChar[this.rows][this.columns];

        // Each cell gets its own instance, so a write to one never changes another.
        for (int row = 0; row < this.rows; row++) {
            for (int column = 0; column < this.columns; column++) {
                this.marqueeText[row][column] = new LineDisplayChar();
                this.text[row][column] = new LineDisplayChar();
            }
        }
    }

    /**
     * 清除本 Window 中的所有文字。
     * 
     * @param text
     *            要清除哪一個陣列？
     */
    public void clearText(LineDisplayChar[][] text) {
        // The mappings and the queue are reset whichever array is cleared, so clearing marqueeText
        // also returns the viewport to the origin and drops pending teletype output.
        this.columnMapping = 0;
        this.rowMapping = 0;
        this.requests.clear();
        for (int row = 0; row < this.rows; row++) {
            // Every cell gets value 127 and character set 437, as a new cell has, but is now
            // flagged modified.
            this.fillRow(text, row, 127);
        }
    }

    /**
     * The source column must be in range, because getChar returns null outside the grid. A target
     * column out of range is skipped without error.
     */
    public void copyColumn(LineDisplayChar[][] fromText, int fromColumn, LineDisplayChar[][] toText, int toColumn) {
        for (int row = 0; row < this.rows; row++) {
            LineDisplayChar from = this.getChar(fromText, row, fromColumn);
            this.setChar(toText, row, toColumn, from.value, from.attribute, from.characterSet);
        }
    }

    public void copyRow(LineDisplayChar[][] fromText, int fromRow, LineDisplayChar[][] toText, int toRow) {
        for (int column = 0; column < this.columns; column++) {
            LineDisplayChar from = this.getChar(fromText, fromRow, column);
            this.setChar(toText, toRow, column, from.value, from.attribute, from.characterSet);
        }
    }

    /**
     * A new LineDisplayPosition takes a copy of the current cursor, so later cursor moves don't
     * shift where this request starts.
     */
    public void enqueue(byte[] data, int attribute) {
        LineDisplayTeletypeRequest req = new LineDisplayTeletypeRequest(data, attribute, new LineDisplayPosition(this.cursorRow, this.cursorColumn));
        this.requests.add(req);
    }

    /**
     * 填滿整行字碼
     * 
     * @param text
     *            要設定哪一個陣列？（實際顯示或跑馬燈）
     * @param column
     *            行索引，0~(columns - 1)
     * @param value
     *            字碼
     */
    public void fillColumn(LineDisplayChar[][] text, int column, int value) {
        // Every cell gets the normal attribute and set 437, whatever it held before.
        for (int row = 0; row < this.rows; row++) {
            this.setChar(text, row, column, value, LineDisplayConst.DISP_DT_NORMAL, 437);
        }
    }

    /**
     * 填滿整列字碼
     * 
     * @param text
     *            要設定哪一個陣列？（實際顯示或跑馬燈）
     * @param row
     *            列索引，0~(rows - 1)
     * @param value
     *            字碼
     */
    public void fillRow(LineDisplayChar[][] text, int row, int value) {
        for (int column = 0; column < this.columns; column++) {
            this.setChar(text, row, column, value, LineDisplayConst.DISP_DT_NORMAL, 437);
        }
    }

    /**
     * 取得單一文字
     * 
     * @param text
     *            要取得哪一個陣列？（實際顯示或跑馬燈）
     * @param row
     *            列索引，0~(rows - 1)
     * @param column
     *            行索引，0~(columns - 1)
     * @return LineDisplayChar
     */
    public LineDisplayChar getChar(LineDisplayChar[][] text, int row, int column) {
        // Outside the grid the result is null, so callers must keep indexes in range before
        // reading fields.
        if (0 <= column && column < this.columns && 0 <= row && row < this.rows) {
            return text[row][column];
        }
        return null;
    }

    /**
     * For example, DISP_MT_NONE with interCharacterWait 50 gives TELETYPE_MODE, and with 0 it
     * gives IMMEDIATE_MODE. DISP_MT_INIT gives MARQUEE_INIT_MODE, and any other type gives
     * MARQUEE_ON_MODE.
     */
    public int getMode() {
        switch (this.marqueeType) {
            case LineDisplayConst.DISP_MT_NONE:
                return 0 == this.interCharacterWait ? IMMEDIATE_MODE
                                                   : TELETYPE_MODE;

            case LineDisplayConst.DISP_MT_INIT:
                return MARQUEE_INIT_MODE;

            default:
                return MARQUEE_ON_MODE;
        }
    }

    /**
     * 捲動所有螢幕文字（不包含跑馬燈文字）
     * 
     * @param direction
     *            1=上, 2=下, 3=左, 4=右
     * @param units
     *            要捲動幾« rows|columns » ？
     */
    public void scrollText(int direction, int units) {
        int maxMapping;

        // An unknown direction matches no case and leaves the window unchanged.
        switch (direction) {
            case LineDisplayConst.DISP_ST_UP:
                // When the window exactly fits the viewport, the content itself shifts. Rows run
                // top to bottom, so each source row is read before it is overwritten. With rows 4
                // and units 1, rows 1 to 3 move up and row 3 is filled with 127.
                if (this.rows == this.viewportHeight) {
                    for (int row = 0; row < this.rows; row++) {
                        int fromRow = row + units;
                        if (this.rows <= fromRow) {
                            this.fillRow(this.text, row, 127);
                        }
                        else {
                            this.copyRow(this.text, fromRow, this.text, row);
                        }
                    }
                }
                else {
                    // Otherwise only the offset moves, capped at rows minus viewportHeight. With
                    // rows 6, viewportHeight 2, rowMapping 3 and units 2, the sum is 5, clamped to
                    // 4.
                    maxMapping = this.rows - this.viewportHeight;
                    this.rowMapping += units;
                    if (this.rowMapping > maxMapping) {
                        this.rowMapping = maxMapping;
                    }
                    // No cell value changes here, so every text cell is flagged modified to mark
                    // the whole view as changed.
                    this.setAllCharsModified(true);
                }
                break;

            case LineDisplayConst.DISP_ST_DOWN:
                if (this.rows == this.viewportHeight) {
                    // Rows run bottom to top, so each lower row takes its source before that
                    // source is overwritten.
                    for (int row = this.rows - 1; row >= 0; row--) {
                        int fromRow = row - units;
                        if (fromRow < 0) {
                            this.fillRow(this.text, row, 127);
                        }
                        else {
                            this.copyRow(this.text, fromRow, this.text, row);
                        }
                    }
                }
                else {
                    // The offset is clamped at 0, so scrolling down stops at the top.
                    this.rowMapping -= units;
                    if (this.rowMapping < 0) {
                        this.rowMapping = 0;
                    }
                    this.setAllCharsModified(true);
                }
                break;

            case LineDisplayConst.DISP_ST_LEFT:
                // Columns follow the same scheme as rows: the content shifts left to right when
                // the window fits the viewport, otherwise columnMapping moves, up to columns minus
                // viewportWidth.
                if (this.columns == this.viewportWidth) {
                    for (int column = 0; column < this.columns; column++) {
                        int fromColumn = column + units;
                        if (this.columns <= fromColumn) {
                            this.fillColumn(this.text, column, 127);
                        }
                        else {
                            this.copyColumn(this.text, fromColumn, this.text, column);
                        }
                    }
                }
                else {
                    maxMapping = this.columns - this.viewportWidth;
                    this.columnMapping += units;
                    if (this.columnMapping > maxMapping) {
                        this.columnMapping = maxMapping;
                    }
                    this.setAllCharsModified(true);
                }
                break;

            case LineDisplayConst.DISP_ST_RIGHT:
                if (this.columns == this.viewportWidth) {
                    // Columns run right to left so each source is copied before it is overwritten.
                    // The first units columns get 127.
                    for (int column = this.columns - 1; column >= 0; column--) {
                        int fromColumn = column - units;
                        if (fromColumn < 0) {
                            this.fillColumn(this.text, column, 127);
                        }
                        else {
                            this.copyColumn(this.text, fromColumn, this.text, column);
                        }
                    }
                }
                else {
                    this.columnMapping -= units;
                    if (this.columnMapping < 0) {
                        this.columnMapping = 0;
                    }
                    this.setAllCharsModified(true);
                }
                break;
        }
    }

    /**
     * 設定單一文字
     * 
     * @param text
     *            要設定哪一個陣列？（實際顯示或跑馬燈）
     * @param row
     *            列索引，0~(rows - 1)
     * @param column
     *            行索引，0~(columns - 1)
     * @param value
     *            英文字字母、或其它控制字碼，如： LF(0x0A), BS(0x08)...
     * @param attribute
     *            文字屬性
     * @param characterSet
     *            字碼代號，如 437
     */
    public void setChar(LineDisplayChar[][] text, int row, int column, int value, int attribute, int characterSet) {
        System.out.println("setChar(" + row + ", " + column + ", '" + (char)value + "', " + attribute + ", " + characterSet + ')');
        // Writes outside the grid are ignored without error, and setValue also flags the cell
        // modified.
        if (0 <= column && column < this.columns && 0 <= row && row < this.rows) {
            text[row][column].setValue(value, attribute, characterSet);
        }
    }

    /**
     * Only text is touched here, never marqueeText.
     */
    public void setAllCharsModified(boolean isModified) {
        for (int row = 0; row < this.rows; row++) {
            for (int column = 0; column < this.columns; column++) {
                this.text[row][column].setModified(isModified);
            }
        }
    }
}
