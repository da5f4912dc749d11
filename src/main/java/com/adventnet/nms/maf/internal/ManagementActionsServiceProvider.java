package com.adventnet.nms.maf.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.DataObjectFilter;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.nms.maf.MafException;
import com.adventnet.nms.maf.service.internal.MafServiceProvider;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class registers the management actions for the SelectQueryNotification
 * and keeps them in sync with the ManagementActionList table.
 */

public class ManagementActionsServiceProvider implements MafServiceProvider,  MessageListener {

    private String             className = ManagementActionsServiceProvider.class.getName();
    private Logger             logger    = Logger.getLogger(className);
    private ManagementActionsHandler        handler       = null;
    private static Persistence			persistence     = null;

    /**
     * Default constructor; creates the handler
     */
    public ManagementActionsServiceProvider () {
    	// The handler is created here rather than in start(), so it is never null when start() or
    	// close() runs.
    	handler = new ManagementActionsHandler();
    }

    /**
     * Implementation of <code>MafServiceProvider</code> interface
     * @see ~MafServiceProvider#start()
     */
    public void start() throws MafException {
    	try {
    	    logger.entering(className, "start");

            // start the handler
            handler.start();

    	    // get the Actions List using SQ
            DataObject actionsList = getActionsList();

    	    logger.log(Level.FINEST, " Actions List obtained are {0}", actionsList);
            // Loads every existing action before subscribing to DataModelTopic. Actions present at
            // startup are registered from the table, and later inserts and deletes arrive through
            // onMessage(). Any exception aborts start() and is rethrown as MafException, and rows
            // registered before it stay registered.
            registerActions(actionsList);
            registerWithDMTopic();
            logger.exiting(className, "start");
    	 } 
    	 catch (Exception e) {
            throw new MafException(e.getMessage(), e);
    	 }
    }// end start

    /**
     * Registers with DataModelTopic. This is one more way of getting notifications
     * about the management actions Added, Deleted behind the scenes.
     */
    public void registerWithDMTopic() throws Exception {
        logger.log(Level.FINEST, "Registering for DataModel notifications." );
        // The filter limits DataModelTopic messages to changes of ManagementActionList only.
        ArrayList tableList = new ArrayList();
        tableList.add("ManagementActionList");
        DataObjectFilter messageFilter = new DataObjectFilter();
        messageFilter.setTableList(tableList);

        // Register with passed in filter object.
        Messenger.subscribe("DataModelTopic", this, true, messageFilter);
        logger.log(Level.FINEST, "Registered for DataModel notifications." );
    }

    /**
     * Registers every ManagementActionList row of the DataObject with the handler.
     */
    private void registerActions(DataObject actionsList) throws Exception {
        Iterator it = actionsList.getRows("ManagementActionList");
        while (it.hasNext()) {
            Row row = (Row)it.next();
            String actionName = (String)row.get("MACTIONNAME");
            Long sqid = (Long)row.get("SELECTQUERYID");
            // Unboxing ISSYNC throws NullPointerException on a null column.
            boolean isSync = (Boolean) row.get("ISSYNC");
            // calls registerForSQNotifications method of the Handler
            handler.registerForSQNotifications(actionName, sqid, isSync);
        }
    }

    /**
     * Processes DataModel Update notifications.
     * It registers the Entry with the handler, if it is in 'INSERT' mode
     * Removes the action Information from the handler, if the operation mode
     * is of 'DELETE'
     */
    public void onMessage(Object message) {
         try {
            // Operation codes are 1 for insert and 3 for delete, and any other code, such as an
            // update, is ignored. Every ManagementActionList row of the message is handled.
            OperationInfo oinfo = (OperationInfo) message;
            DataObject actionsList = oinfo.getDataObject();
    	    logger.log(Level.FINE, "DatObject : {0}", actionsList );
            // 1 = insert
            if (oinfo.getOperation() == 1) {
                registerActions(actionsList);
            }
            // 3 = delete
            else if (oinfo.getOperation() == 3) {
                // Deregistration needs only the action name and the sync flag, so SELECTQUERYID is
                // not read here.
                for (Iterator it = actionsList.getRows("ManagementActionList"); it.hasNext(); ) {
                    Row row = (Row)it.next();
                    String actionName = (String)row.get("MACTIONNAME");
                    boolean isSync = (Boolean) row.get("ISSYNC");
                    handler.deRegisterFromSQNotifications(actionName, isSync);
                }
            }

         }
         catch(Exception e)  {
             // Failures, including a wrong message type or a null ISSYNC, are logged and not
             // rethrown, so that table change is not reflected in the handler.
             logger.log(Level.SEVERE, "Exception while processing CISNotificationObject : ", e);
        }// end of try
    }

    /**
     * Implementation of the <code>MafServiceProvider</code> interface
     * @see ~MafServiceProvider#close()
     */
    public void close() throws MafException {
    	Messenger.unsubscribe("DataModelTopic", this);
    	handler.stopListeningForSQNotifications();
    }
    
    /**
     * Utility method to get the persistence instance through a bean lookup.
     * Once the lookup is successful the persistence instance will be 
     * stored in a class level variable and will be used.
     * 
     * @return Persistence instance.
     * @throw MafException
     */ 
    public static Persistence getPersistence() throws MafException {
    	// The first successful lookup is cached for all instances. A failed lookup leaves the
    	// field null, so the next call tries again.
    	if(persistence != null) {
    		return persistence;
    	}	
        try {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            return persistence;
        }
        catch (Exception me) {
            throw new MafException(me.getMessage(), me);
        }        
    }// end getPersistence

    
    /**
     * Gets all the rows of the ManagementActionList table.
     * @return DataObject holding the management actions
     */
    private DataObject getActionsList()throws MafException {
        logger.entering(className,"getActionsList");
        try {
            // Selects every column of every row. An empty table yields a DataObject with no rows,
            // and start() then registers nothing.
            SelectQuery query = new SelectQueryImpl(new Table("ManagementActionList"));
            query.addSelectColumn(new Column("ManagementActionList", "*"));
            logger.log(Level.FINEST, "Select Query formed for getting the Actions List is {0}", query);
            return getPersistence().get(query);
        }
        catch (DataAccessException e) {
           throw new MafException(e.getMessage(),e);
        }
        catch(Exception e) {
            throw new MafException(e.getMessage(), e);
       	}
    	finally {
            logger.exiting(className,"getActionsList");
    	}
    }// end of getActionsList
    
}// end ManagementActionsServiceProvider class
