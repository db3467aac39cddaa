/*
 * Implements the JavaPOS cash drawer service on top of the native control: setJposEntry reads the
 * port, model and debug flag from configuration, open creates the native control, and enabling the
 * device starts a polling thread. Both that thread and openDrawer call getDrawerOpened, which
 * reads the hardware and posts a status event only when the state differs from the last one
 * posted. waitForDrawerClose blocks the caller, beeping after a timeout, until the drawer reads
 * closed. The firmware and statistics calls only check state, and their capability getters return
 * false.
 */
package com.galnorel.jpos;

import java.util.Enumeration;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;
import jpos.util.JposEntryUtility;

//------------------------------------------------------------------------------------
// CashDrawer JavaPOS class
//------------------------------------------------------------------------------------
public class  CashDrawerService extends PosDevService implements CashDrawerService114{
	//Multi-drawer
	public static final int CASH_DRAWER_1    = 0; //Cash Drawer #1
	public static final int CASH_DRAWER_2    = 1; //Cash Drawer #2
	public static final int CASH_DRAWER_BOTH = 2; //Cash Drawers #1 and #2

	/**
	 * Drawer index passed to every native call, taken from the PortID property; the constants
	 * above give 0 and 1 for single drawers and 2 for both.
	 */
	private int portID = 0;
	private JposEntry jposEntry = null;
	private String modelName = "";
	public CashDrawerCtrl cdCtrl = null;
	/**
	 * Shadows the base class field of the same name; getCapStatus here returns this one, and
	 * setJposEntry clears it when PortID selects both drawers.
	 */
	protected boolean capStatus = true;
	protected boolean capStatusMultiDrawerDetect = true;
	protected boolean capCompareFirmwareVersion = false;
	protected boolean capUpdateFirmware = false;
	protected boolean capStatisticsReporting = false;
	protected boolean capUpdateStatistics = false;
	protected int capPowerReporting = 0;
	protected int powerNotify = JposConst.JPOS_PN_DISABLED;
	protected int powerState = JposConst.JPOS_PS_UNKNOWN;
	/**
	 * State from the most recent hardware read; openDrawer refuses to pulse the drawer while this
	 * is true.
	 */
	protected boolean drawerOpened = false;
	Thread t;
	private DirectIOEvent directIOEvent = null;
	private StatusUpdateEvent statusUpdateEvent = null;
	/**
	 * State at the last posted status event; it starts false, so a drawer that is closed at the
	 * first read posts nothing.
	 */
	private boolean preDrawerStatus = false;
	//---------------------------------------------------------------------
	// Open
	//---------------------------------------------------------------------
	public void open(String deviceName, EventCallbacks cb) throws JposException{
		deviceControlDescription = "CashDrawer JavaPos Control, (C) 2016";
		deviceControlVersion     = 1014000;
		deviceServiceDescription = "CashDrawer JavaPos Service (C) 2016";
		deviceServiceVersion     = 1014000;
		// Built from modelName and portID, so setJposEntry must run before open for the
		// description to reflect the configuration; the factory calls it right after construction.
		physicalDeviceDescription = modelName + "Internal Cash Drawer Control Port:"+Integer.toString(portID)+" (C) 2016";
		physicalDeviceName       = "Internal Cash Drawer";
		drawerOpened = false;
		// The constructor calls native Init; the back-reference lets the polling thread query this
		// service.
		cdCtrl = new CashDrawerCtrl();
		cdCtrl.instance = this;	
		super.open(deviceName, cb);	
	}
	//---------------------------------------------------------------------
	// Close
	//---------------------------------------------------------------------
	public synchronized void close() throws JposException{
		checkOpen();
		deviceControlDescription  = "";
		deviceControlVersion      = 0;
		deviceServiceDescription  = "";
		deviceServiceVersion      = 0;
		physicalDeviceDescription = "";
		physicalDeviceName        = "";

		drawerOpened = false;
		// Stops the polling loop at its next check. Because close and getDrawerOpened are both
		// synchronized, the thread cannot be inside a read while cdCtrl is cleared, and after
		// super.close its next read fails checkOpen, which also ends the loop.
		cdCtrl.terminate();
		cdCtrl = null;
		super.close();
	}	
	//---------------------------------------------------------------------
	// Property CapCompareFirmwareVersion
	//---------------------------------------------------------------------
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException{
		checkOpen();
		checkClaimed();
		checkEnabled();
		// Reports the comparison result as unknown without reading any file.
		result[0] = JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
	} 
	public boolean getCapCompareFirmwareVersion() throws JposException{
		checkOpen();
		return capCompareFirmwareVersion;
	}
	//---------------------------------------------------------------------
	// Property CapUpdateFirmware
	//---------------------------------------------------------------------
	public boolean getCapUpdateFirmware() throws JposException{
		checkOpen();

		return capUpdateFirmware;
	}
	public void updateFirmware(String firmwareFileName) throws JposException{
		checkOpen();
		checkClaimed();
		checkEnabled();
	}

	//---------------------------------------------------------------------
	// Property CapStatisticsReporting
	//---------------------------------------------------------------------
	public boolean getCapStatisticsReporting() throws JposException{
		checkOpen();
		return capStatisticsReporting;
	}
	//---------------------------------------------------------------------
	// Property CapUpdateStatistics
	//---------------------------------------------------------------------
	public boolean getCapUpdateStatistics() throws JposException{
		checkOpen();
		return false;
	}
	public void resetStatistics(String statisticsBuffer) throws JposException{
		checkOpen();
		checkClaimed();
		checkEnabled();
	}
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException{
		checkOpen();
		checkClaimed();
		checkEnabled();
	}
	public void updateStatistics(String statisticsBuffer) throws JposException{
		checkOpen();
		checkClaimed();
		checkEnabled();
	}

	//---------------------------------------------------------------------
	// Property CapStatusMultiDrawerDetect(For Cash Drawer)
	//---------------------------------------------------------------------
	public boolean getCapStatusMultiDrawerDetect() throws JposException{
		checkOpen();
		return capStatusMultiDrawerDetect;
	}
	//---------------------------------------------------------------------
	// Property CapPowerReporting
	//---------------------------------------------------------------------
	public int getCapPowerReporting() throws JposException{
		checkOpen();
		return capPowerReporting;
	}
	public int getPowerNotify() throws JposException{
		checkOpen();
		return JposConst.JPOS_PN_DISABLED;
	}
	public int getPowerState() throws JposException{
		checkOpen();
		return powerState;
	}	
	public void setPowerNotify(int powerNotify) throws JposException{
		checkOpen();
		return;
	}
	//---------------------------------------------------------------------
	// Property CapStatus
	//---------------------------------------------------------------------
	public boolean getCapStatus() throws JposException{
		checkOpen();
		return capStatus;
	}
	//---------------------------------------------------------------------
	// Property DrawerOpened
	//---------------------------------------------------------------------
   	public synchronized boolean getDrawerOpened() throws JposException{
   		checkOpen();
   		checkEnabled();
   		// Every call reads the hardware, so this getter both answers the property and drives
   		// change detection.
   		drawerOpened = cdCtrl.isDrawerOpen(portID);

   		// Edge detection: reads of false, true, true, false post DRAWEROPEN on the second read and
   		// DRAWERCLOSED on the fourth, and nothing on the others.
   		if (preDrawerStatus != drawerOpened){
   			if (drawerOpened == true)
   				statusUpdateEvent = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWEROPEN);
   			else
   				statusUpdateEvent = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWERCLOSED);
   			// While events are frozen the event is dropped, yet preDrawerStatus still advances
   			// below, so that change is not posted later.
   			if (freezeEvents == false)
   				eventHelper.postEvent(statusUpdateEvent);
   			preDrawerStatus = drawerOpened;
   		}
   		return drawerOpened;
   	} 
	//---------------------------------------------------------------------
	// Method openDrawer	
	//---------------------------------------------------------------------
   	public void openDrawer() throws JposException{
   		// Uses the state from the last read, so a drawer opened by hand is only refused once a
   		// read has seen it.
   		if(drawerOpened == true) throw new JposException(JposConst.JPOS_E_FAILURE, "Cash Drawer Already Opened");
   		checkClaimed();
   		checkEnabled();

   		cdCtrl.openDrawer(portID);
		// Refreshes drawerOpened and posts DRAWEROPEN at once if the pulse opened the drawer.
		getDrawerOpened();
   	}
	//---------------------------------------------------------------------
	// Check data range
	//---------------------------------------------------------------------
	private void checkRange (int arg) throws JposException{
		// Accepts 1 to 30000 inclusive; zero and negative values are illegal.
		if(arg >= 1 && arg <= 30000 )
			return;
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid argument");
	}
	
	//---------------------------------------------------------------------
	// Method waitForDrawerClose	
	//---------------------------------------------------------------------
   	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
               int beepDuration, int beepDelay)throws JposException{
   		//check parameter range
   		checkRange(beepTimeout);
   		checkRange(beepFrequency);			
   		checkRange(beepDuration);
   		checkRange(beepDelay);  
   		trace("Timeout:"+Integer.toString(beepTimeout));
   		trace("Frequency:"+Integer.toString(beepFrequency));
   		trace("Duration:"+Integer.toString(beepDuration));	
   		trace("Delay:"+Integer.toString(beepDelay));		
   		// beepCount approximates elapsed milliseconds, rising by 10 for each 10 ms sleep from 1.
   		// With beepTimeout 100 it reaches 101 after ten sleeps, about 100 ms, and then stays
   		// there, so every later pass beeps and waits beepDelay ms until the drawer reads closed.
   		int beepCount = 1;
   		// Each pass re-reads the hardware through getDrawerOpened, so it also posts the close
   		// event, and it throws if the device is disabled meanwhile.
   		while(getDrawerOpened()==true){  			
   			if(beepCount < beepTimeout){
   				try{
   					Thread.sleep(10);
   					beepCount += 10;
   				} 
   				catch(InterruptedException ie){
   					throw new JposException(JposConst.JPOS_E_FAILURE,"Delay failure");
   				}
   			}
   			else{
				cdCtrl.Beep(beepFrequency,beepDuration);
				try{
					Thread.sleep(beepDelay);
				} 
				catch(InterruptedException ie){
					throw new JposException(JposConst.JPOS_E_FAILURE,"Delay failure");
				}
   			}
   		} 		
   	}
   	public void setJposEntry(JposEntry jposEntry){
		this.jposEntry = jposEntry;

		// Only vendor properties are scanned; the casts below expect ModelName as a String, PortID
		// as an Integer and DebugMode as a Boolean, and any other type throws ClassCastException.
		Enumeration propNames = JposEntryUtility.getVendorPropNames(this.jposEntry);
		String name;
		while(propNames.hasMoreElements()){
			name = (String)propNames.nextElement();
			Object value = this.jposEntry.getPropertyValue(name);
			if(name.equals("ModelName")){
				modelName = (String)value;
			}
			if(name.equals("PortID")){
				portID = ((Integer)value).intValue();
				// Any value from CASH_DRAWER_BOTH upward turns CapStatus off.
				if(portID >= CASH_DRAWER_BOTH)
					capStatus = false;
			}
			if(name.equals("DebugMode")){
				isDebugMode = ((Boolean)value).booleanValue();
			}			
		}
	}
	
	public boolean deviceStatusDetector()
	{
		// Called by setDeviceEnabled on each false-to-true change; each call starts a new polling
		// thread, which ends on its own once deviceEnabled goes false.
		if (open != true) return false;
		cdCtrl.instance = this;
		t = new Thread(cdCtrl);
		t.start();
		return true;
	}
}
