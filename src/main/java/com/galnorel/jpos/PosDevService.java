/*
 * Holds the session state shared by JavaPOS device services (open, claimed, enabled and frozen)
 * and the guard methods that subclasses call first to reject calls made in the wrong state. open
 * creates the event helper and records this object as the static instance; claim,
 * setDeviceEnabled, release and close move the state forward and back. Enabling the device calls
 * the subclass's deviceStatusDetector, and setJposEntry is how configuration reaches the subclass.
 */
package com.galnorel.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

abstract public class PosDevService implements BaseService,JposServiceInstance{
	protected  EventCallbacks callbacks;
	protected JposEventHelper eventHelper = null;
	protected boolean isDebugMode = false;	
	protected int state = JposConst.JPOS_S_CLOSED;
	protected boolean open          = false; // instance is open
	protected boolean claimed       = false; // instance is claimed
	protected boolean freezeEvents  = false; // events frozen
	protected int powerNotify;
	protected JposEntry jposEntry = null;
	// Basic Service Property Variables
	
	protected String   checkHealthText    = "";
	protected boolean  capStatus          = false;
	protected boolean  deviceEnabled      = false;
	protected String   deviceControlDescription = "";
	protected int      deviceControlVersion     = 0;
	protected String   deviceServiceDescription = "";
	protected int      deviceServiceVersion     = 0;
	protected String   physicalDeviceDescription = "";
	protected String   physicalDeviceName        = "";
	/**
	 * Called by the factory right after construction and before open.
	 */
	public abstract void    setJposEntry(JposEntry jposEntry);
	public abstract boolean deviceStatusDetector();
	/**
	 * The most recently opened service, shared by all subclasses; open sets it, close leaves it,
	 * and only deleteInstance clears it.
	 */
	public   static  PosDevService instance;
	
	public static  PosDevService getInstance()
	{
		return instance;
	}
	protected void checkOpen() throws JposException{
        if (open == false)
            throw new JposException(JposConst.JPOS_E_CLOSED);
    }
	
    protected void checkClaimed() throws JposException{
        if(claimed == false)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    }
    protected void checkEnabled() throws JposException{
        if(deviceEnabled == false)
            throw new JposException(JposConst.JPOS_E_DISABLED);
    }
    protected EventCallbacks getCallbacks() {
        return callbacks;
    }
    protected void setCallbacks(EventCallbacks cb) {
        callbacks = cb;
    }
    /**
     * Prints only when the DebugMode property has set isDebugMode.
     */
    public  void trace(String msg){
		if(isDebugMode==true)
			System.out.println(msg);
	}

    public void deleteInstance() throws JposException
    {
    	instance=null;
    }
    //-----------------------------------------------------------------
	// checkHealth: internal and external checks succeed, interactive is rejected
	//------------------------------------------------------------------
    public void checkHealth(int level) throws JposException{
		checkOpen();
		checkEnabled();
        // Levels other than the three listed fall through without error and leave the text
        // unchanged.
        switch (level) {
            case JposConst.JPOS_CH_EXTERNAL:
            	checkHealthText = "External HCheck: Successful";
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
            case JposConst.JPOS_CH_INTERNAL:
            	checkHealthText = "Internal HCheck: Successful";
                break;
        }
	}	
    /**
     * The timeout is not used; claiming succeeds whenever the service is open.
     */
    public void claim(int timeout) throws JposException{
    	checkOpen();
		claimed = true;
	}
    public void close() throws JposException{
		checkOpen();
		open = false;
		state = JposConst.JPOS_S_CLOSED;
		callbacks        = null;
		deviceEnabled    = false;
		freezeEvents     = false;
		claimed          = false;
		// eventHelper exists only after open, and checkOpen above ensures open has run.
		eventHelper.terminate();	
	}	 
    
	//-------------------------------------------------------------
	// directIO
	//-------------------------------------------------------------
	public void directIO(int command, int[] data, Object o) throws JposException{
	}
    public void open(String logicalName, EventCallbacks cb) throws JposException{
		// Reopening without a close is refused; the session state is reset below.
		if (open) throw new JposException(JposConst.JPOS_E_ILLEGAL,"Service is already open.");
		open = true;
		state = JposConst.JPOS_S_IDLE;
		claimed = false;
		deviceEnabled = false;
		freezeEvents = false;
		callbacks = cb;
		eventHelper = new JposEventHelper(cb);
		instance = this;
		
	}
    /**
     * Also disables the device, which lets a running polling loop stop on its next pass.
     */
    public void release() throws JposException{
		checkOpen();
        checkClaimed();
		claimed = false;
		deviceEnabled = false;
		state = JposConst.JPOS_S_IDLE;
	}
    public String getCheckHealthText() throws JposException{
        checkOpen();
        return checkHealthText;
    }
	public boolean getClaimed() throws JposException{
    	checkOpen();
    	return claimed;
    }
	public boolean getDeviceEnabled() throws JposException{
    	checkOpen();
    	return deviceEnabled;
    }
	public String getDeviceServiceDescription() throws JposException{
    	checkOpen();
        return deviceServiceDescription;
    }
    public int getDeviceServiceVersion() throws JposException{
        checkOpen();
        return deviceServiceVersion;
    }
	public boolean getFreezeEvents() throws JposException{
    	checkOpen();
        return freezeEvents;
    }
    public String getPhysicalDeviceDescription() throws JposException{
        checkOpen();
        return physicalDeviceDescription;
    }
    public String getPhysicalDeviceName() throws JposException{
        checkOpen();
        return physicalDeviceName;
    }
    /**
     * Unlike the other getters this works while closed, and then returns JPOS_S_CLOSED.
     */
    public int getState() throws JposException{
    	return state;
    }
    public void setDeviceEnabled(boolean v) throws JposException{
    	checkOpen();
    	boolean oldVal = deviceEnabled;
    	deviceEnabled = v;
    	// Only the false-to-true change starts detection, so setting true twice does not start a
    	// second polling thread; disabling only lets the loop see false and exit.
    	if(deviceEnabled && deviceEnabled != oldVal) 
    		deviceStatusDetector();
    }
	public void setFreezeEvents(boolean v) throws JposException{
    	checkOpen();
        freezeEvents = v;
    }	
}
