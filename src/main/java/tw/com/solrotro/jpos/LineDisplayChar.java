/*
 * Holds one display cell (code value, attribute and character set) plus a modified flag that
 * setValue always raises and setModified sets directly.
 */
package tw.com.solrotro.jpos;

class LineDisplayChar
{
    public int attribute = 0;
    public int characterSet = 437;
    public int value = 127;
    public boolean isModified = false;

    void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    void setValue(int value, int attribute, int characterSet) {
        this.attribute = attribute;
        this.characterSet = characterSet;
        this.value = value;

        this.isModified = true;
    }
}
