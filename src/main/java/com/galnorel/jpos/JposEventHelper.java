/*
 * Forwards JavaPOS events to the application's callbacks on the thread that posts them, with no
 * queue. postEvent routes each event by its runtime class to the matching callback method, and
 * dispatch is skipped when the callbacks are null. run and terminate do nothing, so no dispatch
 * thread is ever started.
 */
package com.galnorel.jpos;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class JposEventHelper implements Runnable{
    private EventCallbacks cb=null;
    private Thread thread=null;
    public JposEventHelper(EventCallbacks cb){
        this.cb = cb;
    }
    public void run(){
    }
    public void terminate() {
    }
    // Events are dispatched synchronously to the callbacks
    public void postEvent(JposEvent obj) {
        // The caller blocks until the application's handler returns; for the cash drawer this
        // happens inside the synchronized getDrawerOpened, so the handler runs while the service's
        // lock is held.
        fireEvent(obj);
    }
    private void fireEvent(JposEvent event) {
        // The checks are independent ifs; an event that is none of these five types is ignored.
        if(event instanceof StatusUpdateEvent) {
            fireStatusUpdateEvent((StatusUpdateEvent)event);
        }
        if(event instanceof DirectIOEvent) {
            fireDirectIOEvent((DirectIOEvent)event);
        }

        if(event instanceof DataEvent) {
            fireDataEvent((DataEvent)event);
        }
        if(event instanceof ErrorEvent) {
            fireErrorEvent((ErrorEvent)event);
        }

        if(event instanceof OutputCompleteEvent) {
            fireOutputCompleteEvent((OutputCompleteEvent)event);
        }
    }

    private void fireDirectIOEvent(DirectIOEvent event) {
        if(cb != null) {
            cb.fireDirectIOEvent(event);
        }
    }
    private void fireStatusUpdateEvent(StatusUpdateEvent event) {
        if(cb != null) {
            cb.fireStatusUpdateEvent(event);
        }
    }    
    private void fireDataEvent(DataEvent event) {
        if(cb != null) {
            cb.fireDataEvent(event);
        }
    }
    private void fireErrorEvent(ErrorEvent event) {
        if(cb != null) {
            cb.fireErrorEvent(event);
        }
    }	
    private void fireOutputCompleteEvent(OutputCompleteEvent event) {
        if(cb != null) {
            cb.fireOutputCompleteEvent(event);
        }
    }	    
}
