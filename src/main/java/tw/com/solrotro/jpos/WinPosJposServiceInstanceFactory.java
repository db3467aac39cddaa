package tw.com.solrotro.jpos;

import gnu.io.SerialPort;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * ESCPOS UPOS Service 實例建構
 */
public class WinPosJposServiceInstanceFactory
 implements JposServiceInstanceFactory
{
    /**
     * ESCPOS UPOS Service 實例建構
     * 
     * @param logicalDeviceName
     *            由 UPOS XML 設定取得的 logicalName 值
     * @param entry
     *            由 UPOS XML 設定取得的 vendor 私有設定值
     * @see jpos.loader.JposServiceInstanceFactory#createInstance(java.lang.String, jpos.config.JposEntry)
     */
    @Override
    public JposServiceInstance createInstance(String logicalDeviceName, JposEntry entry)
            throws JposException
    {
        // Any failure while reading the settings, such as a missing property or a non-numeric
        // baudRate or dataBits, is reported as JPOS_E_NOSERVICE with the cause attached.
        try {
            String portName = entry.getPropertyValue("portName").toString();
            int baudRate = Integer.parseInt(entry.getPropertyValue("baudRate").toString());
            int dataBits = Integer.parseInt(entry.getPropertyValue("dataBits").toString());
            // 1: one stop bit, 2: two stop bits, 3: one and a half stop bits
            int stopBits = SerialPort.STOPBITS_1;
            String stopBitsStr = entry.getPropertyValue("stopBits").toString();
            // Any stopBits text other than "2" or "1.5" falls back to one stop bit.
            if (stopBitsStr.equals("2"))
                stopBits = SerialPort.STOPBITS_2;
            else if (stopBitsStr.equals("1.5"))
                stopBits = SerialPort.STOPBITS_1_5;
            // 0: none, 1: odd, 2: even, 3: mark, 4: space
            int parity = SerialPort.PARITY_NONE;
            String parityStr = entry.getPropertyValue("parity").toString();
            // Matching is case-sensitive, so any other text, including "odd" or "None", means no
            // parity.
            if (parityStr.equals("Odd"))
                parity = SerialPort.PARITY_ODD;
            else if (parityStr.equals("Even"))
                parity = SerialPort.PARITY_EVEN;
            else if (parityStr.equals("Mark"))
                parity = SerialPort.PARITY_MARK;
            else if (parityStr.equals("Space"))
                parity = SerialPort.PARITY_SPACE;

            return new WinPosLineDisplayService(portName, baudRate, dataBits, stopBits, parity);
        }
        catch(Exception e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
        }
    }
}
