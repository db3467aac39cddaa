/*
 * A modal Swing dialog for testing the line display service: pressing Display clears the display
 * and shows a two-line success message, and Close disposes the dialog. The outcome of the latest
 * Display press is kept as a result string and a JposException, which callers read once the dialog
 * returns. If Display is never pressed, the result stays the canceled message and the exception
 * stays null. Errors also appear in the label and in the read-only text field.
 */
package tw.com.solrotro.jpos;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jpos.JposException;
import jpos.LineDisplayConst;

/**
 * LineDisplay 健檢用視窗
 */
class  LineDisplayHealthCheckDialog
    extends JDialog
    implements ActionListener
{
    public LineDisplayHealthCheckDialog(WinPosLineDisplayService ld) {
        this.ld = ld;
        initialize();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the two buttons register this listener, so the cast holds. If clearText fails,
        // displayText is skipped and the error is recorded.
        try {
            JButton b = (JButton)e.getSource();
            if (b == this.displayButton) {
                ld.clearText();
                ld.displayText("Interactive HCheck:\nSuccessful", LineDisplayConst.DISP_DT_NORMAL);

                // A success clears any exception kept from an earlier failed press.
                this.result = "Interactive HCheck: Successful";
                this.exception = null;
                msgLabel.setText("Successful");
                msgTextField.setText("");
            }
            else if (b == this.closeButton) {
                this.dispose();
            }
        }
        catch(JposException je) {
            this.result = "Interactive HCheck: Error - " + je.getMessage();
            this.exception = je;
            msgLabel.setText("Interactive HCheck: Error Code = " + je.getErrorCode());
            msgTextField.setText(je.getMessage());
        }
    }

    public JposException getException() {
        return this.exception;
    }

    /**
     * 健檢結果訊息
     * 
     * @return 健檢結果訊息
     */
    public String getResult() {
        return this.result;
    }

    private void initialize() {
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Because the dialog is modal, setVisible blocks the caller until the dialog closes, after
        // which getResult and getException can be read.
        this.setModal(true);
        this.setTitle("LineDisplay Health Check");
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        displayButton = new JButton("Display");
        displayButton.addActionListener(this);
        contentPane.add(displayButton);

        closeButton = new JButton("Close");
        closeButton.addActionListener(this);
        contentPane.add(closeButton);

        msgLabel = new JLabel("Click [Display] Button");
        contentPane.add(msgLabel);

        msgTextField = new JTextField();
        msgTextField.setEditable(false);
        contentPane.add(msgTextField);

        this.setPreferredSize(new Dimension(250, 140));
        this.pack();
        this.setLocationRelativeTo(null);
    }

    private WinPosLineDisplayService ld;
    /**
     * This value is kept if the dialog closes before Display is pressed.
     */
    private String result = "Interactive HCheck: Canceled";
    private JposException exception;

    private JButton displayButton;
    private JButton closeButton;
    private JLabel msgLabel;
    private JTextField msgTextField;
}
