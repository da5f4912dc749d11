/*
 * Runs the management-actions provider as a framework service: create adds a
 * ManagementActionsServiceProvider, start starts it, and stop closes it and then closes every
 * StopServiceListener registered in the class-wide list. create must run before start or stop,
 * since both read the provider at index 0. testNetworkMS flips the contact state of one IPNetwork
 * resource through the provider's shared Persistence.
 */
package com.adventnet.nms.maf.service.internal;

import com.adventnet.mfw.service.Service;
import com.adventnet.nms.maf.MafException;
import com.adventnet.nms.maf.internal.ManagementActionsServiceProvider;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MafService implements Service {

    private String className = MafService.class.getName();
    private Logger logger    = Logger.getLogger(className);
    /**
     * Static, so listeners added from anywhere, such as a TopicNotificationListener constructor,
     * are shared by all MafService instances and are closed by whichever instance is stopped.
     */
    private static ArrayList stopListeners = new ArrayList();

    private ArrayList serviceProviders = new ArrayList();

    /**
     * Creates the <code>MafServiceProviders</code> required for this service.
     * @see ~MafServiceProvider
     */
    public void create(DataObject dobj) throws Exception {
        logger.entering(className, "createService");
        serviceProviders.add(new ManagementActionsServiceProvider());
        logger.exiting(className, "createService");
    }


    /**
     * Starts all the <code>MafServiceProviders</code> added to this service.
     * @see ~MafServiceProvider#start()
     */
    public void start() throws Exception {
        logger.entering(className, "startService");
        try {
            // The bound is fixed at one rather than taken from serviceProviders.size(), so only
            // the provider at index 0 is started; an empty list throws IndexOutOfBoundsException.
            final int size = 1;
            for (int i=0; i<size; i++) {
                MafServiceProvider provider = (MafServiceProvider) serviceProviders.get(i);
                provider.start();
            }// end of for
            logger.log(Level.FINE, "MafServiceProvider started");
        }
        finally {
            logger.exiting(className, "startService");
        }
    }


    /**
     * Closes the <code>MafServiceProviders</code> added to this service.
     * @see ~MafServiceProvider#close()
     */
    public void stop() throws Exception {
        logger.entering(className, "stopService");
        try {
            final int size = 1;
            for (int i=0; i<size; i++) {
                MafServiceProvider provider = (MafServiceProvider) serviceProviders.get(i);
                // A close() that throws ends this loop and skips invokeStopListeners, since the
                // exception leaves stop() after only the finally block.
                provider.close();
            }// end of for
            logger.log(Level.FINE, "MafServiceProvider closed");

            // At service.stop(), close all the stopServiceListeners.
            invokeStopListeners();
            logger.log(Level.FINE, "Service Listeners closed ");
        }
        finally {
            logger.exiting(className, "stopService");
        }
    }

    public void destroy() throws Exception {
        // No action required.
    }
    
	/**
	 * Add StopServiceListener
	 * @param ssl StopServiceListener to be added
	 */
    public static void addStopServiceListener(StopServiceListener ssl) {
        stopListeners.add(ssl); 	    		
    }
    
	/**
	 * Remove StopServiceListener
	 * @param ssl StopServiceListener to be removed
	 */
    public static void removeStopServiceListener(StopServiceListener ssl) {
        stopListeners.remove(ssl); 	    		
    }
    
    /*
     * Calls the close methods of all the registered
     * StopServiceListeners; exceptions are logged.
     */
     private synchronized void invokeStopListeners() {
        int size = stopListeners.size();
        // Listeners are closed last-added first; with A then B registered, B closes before A. An
        // exception from one close is logged and the loop goes on. The list is not cleared, so a
        // second stop closes the same listeners again.
        for (int i = size-1; i >= 0; i--) {  // Close in reverse order..
            StopServiceListener ssl = null;
            try {
                ssl = (StopServiceListener) stopListeners.get(i);
                ssl.close();
            } 
            catch (Exception ex) {
                logger.log(Level.SEVERE,"Exception while invoking StopServiceListener {0}", ssl.getClass().getName());
                logger.log(Level.SEVERE,"",ex);
            }
        }
    }
	
	public void testNetworkMS(long resourceId)throws MafException {
		try {
			Row row = new Row("Resources");
			row.set("RESOURCEID",new Long(resourceId));
			// Loads the IPNetwork personality of the resource keyed by RESOURCEID, then reads its
			// ContactStateHolder row.
			DataObject dao = ManagementActionsServiceProvider.getPersistence().getForPersonality("IPNetwork",row);
			Row csRow = dao.getFirstRow("ContactStateHolder");
			Boolean bool = (Boolean)csRow.get("CONTACTSTATE");
			// Unboxing throws NullPointerException when CONTACTSTATE is null, which is wrapped as
			// MafException below; otherwise true becomes false and false becomes true.
			if(bool) {
				csRow.set("CONTACTSTATE",Boolean.FALSE);
			}
			else {
				csRow.set("CONTACTSTATE",Boolean.TRUE);
			}
			dao.updateRow(csRow);
			ManagementActionsServiceProvider.getPersistence().update(dao);
		}
		catch (DataAccessException e) {
           throw new MafException(e.getMessage(),e);
        }
		catch(Exception e) {
			throw new MafException(e.getMessage(), e);
		}
	}
	
}
