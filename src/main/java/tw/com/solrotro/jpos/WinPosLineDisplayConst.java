/*
 * Declares one int constant, DISP_DI_OUTPUT, equal to 0; interface fields are implicitly public
 * static final.
 */
package tw.com.solrotro.jpos;

public interface WinPosLineDisplayConst
{
    static final int DISP_DI_OUTPUT = 0;
}
