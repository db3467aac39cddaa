/*
 * Creates an MSRUsbService for the JavaPOS loader: requires a serviceClass property, copies the
 * PID and VID properties into the new service, and reports any failure as JPOS_E_NOSERVICE.
 */
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.util.JposEntryUtility;

public class MSRUsbServiceInstanceFactory implements JposServiceInstanceFactory {

  public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {

    if (!entry.hasPropertyWithName("serviceClass")) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
          "The JposEntry does not contain the 'serviceClass' property");
    }
    try {
      JposEntryUtility.getNonRequiredPropNames(entry);
			// A missing or non-Integer PID or VID makes the cast or unboxing throw, which the
			// catch turns into JPOS_E_NOSERVICE.
			int pid = 
						(Integer)entry.getPropertyValue("PID");
			int vid = 
						(Integer)entry.getPropertyValue("VID");
        MSRUsbService service = new MSRUsbService();
				service.SetPidVid(pid, vid);

      return service;
    } catch (Exception ex) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", ex);
    }
  }
}
