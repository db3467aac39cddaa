/*
 * Adapts a USB magnetic stripe reader, reached through MSRUsbServiceJNI, to the JavaPOS MSR
 * service interface. open passes the stored product and vendor IDs to the native layer, then
 * starts a DataPollThreadOb that calls CheckStatus about every 100 ms. CheckStatus turns waiting
 * card reads into DataEvents on the registered callbacks, governed by freeze, data-event and
 * auto-disable flags that the application thread writes and the poll thread reads. Card fields and
 * track bytes are fetched from the native object on each request. Callers run SetPidVid, then
 * open, then claim before enabling calls; close stops the poll loop and closes the native device.
 */
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService110;

public class MSRUsbService implements MSRService110 {

  /**
   * Only CLOSED and IDLE are ever stored here: the constructor and close set CLOSED, and a
   * successful open sets IDLE.
   */
  private int                    state;
  /**
   * Set only after the native open succeeds and the poll thread is running; cleared as the last
   * step of close.
   */
  private boolean                myOpenFlg=false;
  /**
   * Claim lives only in this flag; claim and release send nothing to the device, and close clears
   * it, so a reopened control must be claimed again.
   */
  private boolean                myClaimed=false;
  /**
   * The volatile flags are written by application calls and read by the poll thread in
   * CheckStatus, so a change takes effect by its next tick without locking.
   */
  private volatile boolean       myFreezeEvents=false;
  /**
   * Cleared by CheckStatus after one standard data event when auto-disable is on; the application
   * re-arms it with setDataEventEnabled.
   */
  private volatile boolean       myDataEventsFlg=false;
  private int                    powerNotify;
  private volatile boolean       myAutoDisable=false;

  /**
   * JavaPOS encodes versions as major*1000000 + minor*1000 + build, so this value reads as 1.10.0,
   * matching the MSRService110 interface implemented here.
   */
  public  static final int       DEVICE_VERSION = 1010000;
   
  /**
   * Passed to the native open; if SetPidVid is not called first, both are still zero when open
   * runs.
   */
  private int   myPid, myVid;
  /**
   * Assigned in open before the poll thread is started, so Thread.start makes the value visible to
   * that thread even though the field is not volatile.
   */
  private EventCallbacks         myCallbacks;

  /**
   * Created with the service and never reassigned, so the same native bridge serves every open and
   * close cycle; device enable state and all card data live behind it.
   */
  private MSRUsbServiceJNI MSRUsbSJNI  = new MSRUsbServiceJNI();

  /**
   * A new poll thread object is created on each open and told to stop in close.
   */
  private DataPollThreadOb   myDataPollThreadOb;
  private Thread myDataPollThread;


  /**
   * MSRUsbServiceInstanceFactory calls this with the PID and VID entries from the JavaPOS
   * configuration; open is the only reader of the stored values.
   */
  public void SetPidVid(int pid, int vid)
  {
		myPid = pid;
		myVid = vid;
  }


  public MSRUsbService() {
    this.state = JposConst.JPOS_S_CLOSED;
    this.powerNotify = JposConst.JPOS_PN_ENABLED;
  }

  public void deleteInstance() throws JposException {
  }

  /**
   * Runs on the poll thread, not the caller's, so listeners receive DataEvents on that thread.
   * Each call fires at most one track 4 event and then at most one standard event.
   */
  public void CheckStatus()
  {
    // while events are frozen the cards stay queued in the driver
    if(myFreezeEvents) return;
    // Track 4 data is reported whether or not data events are enabled
    if (0 < MSRUsbSJNI.getT4DataCountX())
    {
        // The event status is whatever getT4NewCardX returns; data-event enabling and auto-disable
        // play no part in this branch.
        myCallbacks.fireDataEvent(new DataEvent(this, MSRUsbSJNI.getT4NewCardX()));
    }
    if(myDataEventsFlg) {
			if(0 < MSRUsbSJNI.getDataCountX())
			{ 
				// The flag is cleared before the event fires, so a listener that calls
				// setDataEventEnabled(true) inside its callback keeps events on instead of having
				// its change overwritten afterwards.
				if(myAutoDisable)myDataEventsFlg = false;

          // Example: with auto-disable on and a count above zero on two ticks, the first tick
          // fires one event and clears the flag; the second tick skips this block until data
          // events are enabled again.
          myCallbacks.fireDataEvent(new DataEvent(this, MSRUsbSJNI.getNewCardX()));
      }
    }
  }


  public String getCheckHealthText() throws JposException {
    // This open guard comes first in most members, so an unopened control reports JPOS_E_CLOSED
    // before any claim check; several pass-through accessors further down have no guard and reach
    // the native layer in any state.
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // The text is a constant and does not depend on any device check.
    return("PASS");
  }

  public boolean getClaimed() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(myClaimed);
  }

  public boolean getDeviceEnabled() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Read from the native layer on each call; this class keeps no copy of the enabled state.
    return(MSRUsbSJNI.getDeviceEnableX());
  }

  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");

    // Device enable and data-event enable are separate: this switches only the native device,
    // while CheckStatus fires standard events only when myDataEventsFlg is set.
    MSRUsbSJNI.setDeviceEnableX(deviceEnabled);
  }

  public String getDeviceServiceDescription() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return("");
  }

  public int getDeviceServiceVersion() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(DEVICE_VERSION);
  }

  public boolean getFreezeEvents() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(myFreezeEvents);
  }

  public void setFreezeEvents(boolean freezeEvents) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // While true, CheckStatus returns at once on every tick, so neither track 4 nor standard
    // events fire until this is set false.
    this.myFreezeEvents = freezeEvents;
  }

  public String getPhysicalDeviceDescription() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return("MSR Usb");
  }

  public String getPhysicalDeviceName() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return("MSR Usb");
  }

  public int getState() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Because only CLOSED and IDLE are stored, an open control always reports IDLE.
    return(state);
  }



  public void claim (int timeout) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		// A second claim on the same instance fails with JPOS_E_CLAIMED until release or close
		// clears the flag.
		if(myClaimed)throw new JposException(JposConst.JPOS_E_CLAIMED, "Control already claimed");

    myClaimed = true;
  }

  public void close () throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");

    myClaimed = false;
    // terminate clears the loop flag, and interrupt cuts the 100 ms sleep short so the thread
    // leaves its loop without waiting out the sleep.
    myDataPollThreadOb.terminate();
    myDataPollThreadOb.interrupt();
    // The native device is closed after the stop request; the poll thread is not joined first.
    MSRUsbSJNI.CloseMSRUsbX();
    myOpenFlg = false;
    state = JposConst.JPOS_S_CLOSED;
  }

  public void checkHealth (int level) throws JposException {
  }

  public void directIO (int command, int[] pData, Object pString) throws JposException {
    throw new JposException(JposConst.JPOS_E_ILLEGAL);
  }

  public void open (String logicalName, EventCallbacks cb) throws JposException {
    if(myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control already opened");
		if(myClaimed)throw new JposException(JposConst.JPOS_E_CLAIMED, "Control already claimed");
    // Callbacks are stored before the poll thread exists, so CheckStatus never runs with them
    // unset.
    myCallbacks = cb;
    // A nonzero native result means failure; the exception then leaves myOpenFlg false and starts
    // no poll thread.
    if(MSRUsbSJNI.OpenMSRUsbX(myPid, myVid) != 0) {
      throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Open hardware fail");
    }
		// Init must run before start: it sets the running flag to 1 and the service reference that
		// run uses, and a thread started without it would see 0 and exit at once.
		myDataPollThreadOb = new DataPollThreadOb();
		myDataPollThreadOb.Init(this);
		myDataPollThreadOb.start();
    // The control is marked open only after the native device and the poll thread are both up.
    myOpenFlg = true;
    state = JposConst.JPOS_S_IDLE;
  }

  public void release () throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Release clears only the claim; the control stays open and the poll thread keeps running.
    myClaimed = false;
  }

  public boolean getCapISO() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // The three capability answers are constants: ISO and JIS-I are reported as supported, JIS-II
    // is not.
    return(true);
  }

  public boolean getCapJISOne() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(true);
  }

  public boolean getCapJISTwo() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(false);
  }

  public String getAccountNumber() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Card fields are fetched from the native layer on each call; this class stores no card data
    // of its own.
    return(MSRUsbSJNI.getAccountNumberX());
  }

  public boolean getAutoDisable() throws JposException {
    // Returns the local copy kept by setAutoDisable; this getter has no open check and answers
    // before open too.
    return(myAutoDisable);
  }

  public void setAutoDisable(boolean autoDisable) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		// The local copy drives CheckStatus and the native call passes the same value on, so both
		// settings agree.
		myAutoDisable = autoDisable;
		
		MSRUsbSJNI.setAutoDisableX(autoDisable);
									
  }

  public int getDataCount() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // The same native count that CheckStatus compares against zero on each tick.
    return(MSRUsbSJNI.getDataCountX());
  }

  public boolean getDataEventEnabled() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(myDataEventsFlg);
  }

  public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    // The volatile write is seen by the poll thread on its next tick; setting true after
    // auto-disable cleared the flag allows one more standard event while auto-disable stays on.
    myDataEventsFlg = dataEventEnabled;
  }

  public boolean getDecodeData() throws JposException {
    // Decode and parse settings pass straight to the native layer without open or claim checks.
    return(MSRUsbSJNI.getDecodeDataX());
  }

  public void setDecodeData(boolean decodeData) throws JposException {
    MSRUsbSJNI.setDecodeDataX(decodeData);
  }

  public int getErrorReportingType() throws JposException {
    return(0);
  }

  public void setErrorReportingType(int errorReportType) throws JposException {
  }

  public String getExpirationDate() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getExpirationDateX());
  }

  public String getFirstName() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getFirstNameX());
  }

  public String getMiddleInitial() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getMiddleInitialX());
  }

  public boolean getParseDecodeData() throws JposException {
    return(MSRUsbSJNI.getParseDecodeDataX());
  }

  public void setParseDecodeData(boolean parseDecodeData) throws JposException {
    MSRUsbSJNI.setParseDecodeDataX(parseDecodeData);
  }

  public String getServiceCode() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getServiceCodeX());
  }

  public String getSuffix() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getSuffixX());
  }

  public String getSurname() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getSurnameX());
  }

  public String getTitle() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(MSRUsbSJNI.getTitleX());
  }

  public byte[] getTrack1Data() throws JposException {
    // Track buffers come straight from the native object on each call; none of the track getters
    // checks open state.
    return(MSRUsbSJNI.getTrack1DataX());
  }

  public byte[] getTrack1DiscretionaryData() throws JposException {
    return(MSRUsbSJNI.getTrack1DiscretionaryDataX());
  }

  public byte[] getTrack2Data() throws JposException {
    return(MSRUsbSJNI.getTrack2DataX());
  }

  public byte[] getTrack2DiscretionaryData() throws JposException {
    return(MSRUsbSJNI.getTrack2DiscretionaryDataX());
  }

  public byte[] getTrack3Data() throws JposException {
    return(MSRUsbSJNI.getTrack3DataX());
  }

  public int getTracksToRead() throws JposException {
    // Which tracks are read is held by the native layer; this class only passes the value through.
    return(MSRUsbSJNI.getTracksToReadX());
  }

  public void setTracksToRead(int tracksToRead) throws JposException {
    MSRUsbSJNI.setTracksToReadX(tracksToRead);
  }

  public void clearInput() throws JposException {
    // Goes to the native layer with no checks, unlike clearInputProperties, which requires open
    // and claim.
    MSRUsbSJNI.ClearInputX();
  }

  public int getCapPowerReporting() throws JposException {
    return(JposConst.JPOS_PR_STANDARD);
  }

  public int getPowerNotify() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Returns PN_DISABLED regardless of setPowerNotify, whose only action is the open check.
    return(JposConst.JPOS_PN_DISABLED);
  }

  public void setPowerNotify(int powerNotify) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
  }

  public int getPowerState() throws JposException {
    return(1);
  }

  public boolean getCapTransmitSentinels() throws JposException {
    // No sentinel capability is reported, yet getTransmitSentinels and setTransmitSentinels still
    // pass through to the native layer.
    return(false);
  }

  public byte[] getTrack4Data() throws JposException {
    return(MSRUsbSJNI.getTrack4DataX());
  }

  public boolean getTransmitSentinels() throws JposException {
    return(MSRUsbSJNI.getTransmitSentinelsX());
  }

  public void setTransmitSentinels(boolean transmitSentinels) throws JposException {
    MSRUsbSJNI.setTransmitSentinelsX(transmitSentinels);
  }


  public boolean getCapStatisticsReporting() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(false);
  }

  public boolean getCapUpdateStatistics() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(false);
  }

  public void resetStatistics(String statisticsBuffer) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		// After the open and claim checks pass, statistics reset is rejected with JPOS_E_ILLEGAL.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
  }

  public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		// Unlike resetStatistics, retrieve and update skip the claim check, so an open but
		// unclaimed control gets JPOS_E_ILLEGAL from them.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
  }

  public void updateStatistics(String statisticsBuffer) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
  }

//device control
  public boolean getCapCompareFirmwareVersion() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Firmware compare and update are reported unavailable here, and the two methods below reject
    // calls once open and claim pass.
    return(false);
  }

  public boolean getCapUpdateFirmware() throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(false);
  }

  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
  }

  public void updateFirmware(String firmwareFileName) throws JposException {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
  }


//Writing property
  public int getCapWritableTracks() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // Zero writable tracks, so setTracksToWrite and writeTracks fail with JPOS_E_ILLEGAL once open
    // and claim pass.
    return(0);

  }

  public int getEncodingMaxLength() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(0);
  }

  public int getTracksToWrite() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(0);
  }

  public void setTracksToWrite(int tracksToWrite) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public void clearInputProperties()throws JposException 
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");

		// Clears the parsed card properties held by the native layer, after the same open and
		// claim checks as the other claimed operations.
		MSRUsbSJNI.ClearInputPropertyX();
	}

  public void writeTracks(byte[][] tracksData, int timeout) throws JposException 
	{ 
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}


  public String  getCapCardAuthentication() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		// No card authentication, encryption or masking is offered: the capability getters return
		// null, 0 or false, and the related data getters return null, 0 or empty strings.
		return(null);
	}

  public int   getCapDataEncryption() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return(0);
  }

  public int   getCapDeviceAuthentication() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return(0);
	}

  public boolean getCapTrackDataMasking() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    return(false);
  }

  public byte[] getAdditionalSecurityInformation() throws JposException
	{
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return(null);
	}

  public byte[] getCardAuthenticationData() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return(null);
	}

  public int getCardAuthenticationDataLength() throws JposException
	{
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return(0);
	}

  public String getCardPropertyList() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return("");
	}

  public String getCardType() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return("");
	}

  public String getCardTypeList() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		return("");
	}

  public int getDataEncryptionAlgorithm() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		// Requires a claim even to read, unlike most getters in this class.
		return(0);
	}

  public void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public boolean getDeviceAuthenticated() throws JposException
	{
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		return(false);
	}

  public int getDeviceAuthenticationProtocol() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public byte[] getTrack1EncryptedData() throws JposException
  {
    // The encrypted-track getters have no open check and return null or 0 in any state.
    return(null);
	}

  public int getTrack1EncryptedDataLength() throws JposException
	{
		return(0);
	}

  public byte[] getTrack2EncryptedData() throws JposException
  {
    return(null);
	}

  public int getTrack2EncryptedDataLength() throws JposException
	{
		return(0);
	}
  public byte[] getTrack3EncryptedData() throws JposException
  {
    return(null);
	}

  public int getTrack3EncryptedDataLength() throws JposException
	{
		return(0);
	}
  public byte[] getTrack4EncryptedData() throws JposException
  {
		return(null);
	}

  public int getTrack4EncryptedDataLength() throws JposException
	{
		return(0);
	}

  public String getWriteCardType() throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
		return("");
	}

  public void setWriteCardType(String writeCardType) throws JposException
	{ 
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
  }

  public void authenticateDevice(byte[] challenge) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public void deauthenticateDevice(byte[] response) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public void retrieveCardProperty(String cardProperty, String[] propertyValues) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public void retrieveDeviceAuthenticationData(byte[] pData) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public void updateKey(String keyName, String key) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    if(!myClaimed)throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Control not claimed");
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

  public void retrieveDeviceAuthenticationData(byte[][] data) throws JposException
  {
    if(!myOpenFlg) throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
    // This byte[][] overload checks only open state, while the byte[] overload above also requires
    // a claim; both then throw JPOS_E_ILLEGAL.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not Supported");
	}

}
