/*
 * A queued teletype output: its bytes and attribute, its start position, an index starting at 0,
 * and an output or waiting state with the time the wait began.
 */
package tw.com.solrotro.jpos;

class LineDisplayTeletypeRequest
{
    public static final int OUTPUT_STATE = 0;
    public static final int WAITING_STATE = 1;

    public int attribute;
    public byte[] data;
    public int index = 0;
    LineDisplayPosition pos;
    public int state = OUTPUT_STATE; // 0: output state, 1: waiting state
    public long waitStartTime;

    public LineDisplayTeletypeRequest(byte[] data, int attribute, LineDisplayPosition pos) {
        this.attribute = attribute;
        this.data = data;
        this.pos = pos;
    }
}
