/*
 * A row and column pair, used to record where a teletype request starts.
 */
package tw.com.solrotro.jpos;

class LineDisplayPosition
{
    public int column;
    public int row;

    LineDisplayPosition(int row, int column) {
        this.column = column;
        this.row = row;
    }
}
