/*
 * Connects Java to a native drawer library and, when run on its own thread, polls the attached
 * service's drawer state every 500 ms so that changes become status events. The loop runs while
 * the service is enabled and terminate has not been called. It ends on the first JposException,
 * such as after the service is closed or disabled, or on interrupt.
 */
package com.galnorel.jpos;

import jpos.JposException;

//------------------------------------------------------------------------------------
// Cash Drawer control class
//------------------------------------------------------------------------------------
public class CashDrawerCtrl implements Runnable{
    /**
     * Volatile so a terminate call from another thread is seen by the polling loop on its next
     * pass.
     */
    public volatile boolean running = true;
    public CashDrawerService instance=null;
    static {
        System.loadLibrary("cdctrl");//Load dynamic library
    }
    native public void openDrawer(int port);
    native public boolean isDrawerOpen(int port);
    native public void Beep(int data0, int data1);
    native public void Init();
    public CashDrawerCtrl()
    {
        Init();
    }
    public void terminate(){
        running = false;
    }
    public void run(){
    	if(instance==null)
    		return;
    	
        while(instance.deviceEnabled && running){
        	try{
	            if (instance.getDrawerOpened() == true)
	                instance.trace("Drawer opened");
	            else
	                instance.trace("Drawer closed");
        	}
        	catch(JposException je)
        	{
        		return;
        	}
            try{
            	Thread.sleep(500);
            }
            catch(InterruptedException ie)
            {
            	break;
            }
        }
    }
}
