/*
 * Runs a named workflow for each row change reported by select-query notifications. start must be
 * called first: it creates the sync and async SQNListener that registration, notification handling
 * and deregistration all use. registerForSQNotifications loads a stored select query by id,
 * attaches it to one listener under the action name and records that mode in
 * actionNameToTxnModeMap. processNotification uses the map to find the query, rebuilds old and new
 * data objects from the view rows with getDataObjectFromList, and for updates replays the diff
 * onto a copy of the old object. The result goes to executeWorkFlow, which runs on a "topology"
 * work engine looked up once and cached.
 */
package com.adventnet.nms.maf.internal;

import com.adventnet.ds.notification.ViewNotificationInfo;
import com.adventnet.ds.notification.ViewRow;
import com.adventnet.ds.notification.ViewRowAction;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.nms.maf.MafException;
import com.adventnet.nms.maf.notification.internal.AbstractSQNProcessor;
import com.adventnet.nms.maf.notification.internal.SQNListener;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkEngineException;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.service.WorkEngineService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will take care of creating a workflow session ,
 * making SQN for the Select Query specified and will invoke the
 * workflow based on SQ notification 
 * 
 **/

public class ManagementActionsHandler extends AbstractSQNProcessor {

	private String className = ManagementActionsHandler.class.getName();
	private Logger logger = Logger.getLogger(className);
	/**
	 * Static cache filled by getWorkEngine and shared by every instance.
	 */
	private static WorkEngine we = null;
	private SQNListener asyncSqnListener = null;
	private SQNListener syncSqnListener = null;
	/**
	 * Maps each action name to a Boolean sync flag; processNotification relies on it to pick the
	 * listener that holds the query.
	 */
	private HashMap actionNameToTxnModeMap = new HashMap();
	
	public ManagementActionsHandler() {
		super();
	}

	/**
	 * Both listeners are created here; the other methods dereference them, so calling those before
	 * start throws NullPointerException.
	 */
	public void start() throws MafException {
		// Initialize Async Listener
		asyncSqnListener = new SQNListener (this, "ASYNCMANAGEMENTACTIONS", false);
		asyncSqnListener.startListen();
		// Initialize Sync Listener
		syncSqnListener = new SQNListener (this, "SYNCMANAGEMENTACTIONS", true);
		syncSqnListener.startListen();	
	}
	
	public void registerForSQNotifications (String actionName, Long selectQueryId, boolean isSync) throws MafException {
		Object[] param = {actionName, selectQueryId, new Boolean(isSync)};
		logger.entering(className, "registerForSQNotifications", param);
		SelectQuery selectQuery = getSelectQuery (selectQueryId);
		Object[] logP = {actionName, selectQuery, new Boolean(isSync)};
		if (isSync) {
			syncSqnListener.addSQToTheListener(actionName, selectQuery);
		} else {
			asyncSqnListener.addSQToTheListener(actionName, selectQuery);	
		}
		// Recorded only after the query was added to its listener, so the map and the listener
		// agree on the mode.
		actionNameToTxnModeMap.put(actionName, new Boolean(isSync));
		logger.log(Level.FINE, "Registered for SQN. Action Name : {0},  SelectQuery {1} isSync Mode:{2} ", logP);
	}
	
	public void processNotification (ViewNotificationInfo notificationInfo) throws MafException {
		logger.entering(className, "processNotification", notificationInfo);
        try {
            // The notification's select query ID is used as the action name, matching the key
            // given to addSQToTheListener at registration.
            String actionName = notificationInfo.getSelectQueryID();
            SelectQuery selectQuery = null;

            if (((Boolean)actionNameToTxnModeMap.get(actionName)).booleanValue()) {
            	selectQuery = syncSqnListener.getSelectQueryFromSQNS(actionName);	
            } else {
            	selectQuery = asyncSqnListener.getSelectQueryFromSQNS(actionName);
            }
            List rowactions = notificationInfo.getViewRowActions();
            int size = rowactions.size();
            for(int i=0;i<size;i++) {
                ViewRowAction viewrowaction = (ViewRowAction)rowactions.get(i);
                ViewRow vrow = viewrowaction.getRow();
                ViewRow oldvrow = viewrowaction.getOldRow();
                logger.log(Level.FINEST,"Old Row : {0}", oldvrow);
                logger.log(Level.FINEST,"New Row : {0}", vrow);
                int operationType = viewrowaction.getViewOperation();
                String updateType = getUpdateType(operationType);
                DataObject resourceDO = null;
                DataObject oldResourceDO = null;
                DataObject inputDO = null;
                // Each side is built only when that row is present; clearOperations drops the add
                // operations recorded while assembling the object, so it reads as plain state.
                if (vrow != null) {
                	resourceDO = getDataObjectFromList(selectQuery,vrow.getValues());
                	((WritableDataObject)resourceDO).clearOperations();
                }
                if (oldvrow != null) {
                	oldResourceDO = getDataObjectFromList(selectQuery,oldvrow.getValues());
                	((WritableDataObject)oldResourceDO).clearOperations();
                }
                Object[] logP= {resourceDO, oldResourceDO};
                logger.log(Level.FINEST,"New and Old DataObjects are {0}, {1} respectively",logP);
                // 1 = insert, 2 = update, 3 = delete
                if (operationType == 2) {
                	// For an update the diff between old and new is replayed onto a clone of the
                	// old object, so inputDO carries the new values plus recorded change
                	// operations while oldResourceDO stays unchanged; any other operation code
                	// leaves inputDO null.
                	List actioninfos = PersistenceUtil.diff(oldResourceDO, resourceDO);
                	inputDO = (DataObject)oldResourceDO.clone();
                	inputDO = getUpdatedDO(inputDO, actioninfos);
                } else if (operationType == 1 || operationType == 3) {
                	inputDO = resourceDO;
                }
                Object[] logP1 = {actionName, updateType, inputDO};
                logger.log(Level.FINE,"Executing WorkFlow with Name : {0} and Context Data are Update Type : {1} and with Input DO {2}",logP1);
                executeWorkFlow(actionName,updateType,inputDO);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while processing ViewNotificationInfo ",e);
            throw new MafException(e.getMessage(), e);
        }
	}

	/**
	 * Clears the clone's operations, then replays each ActionInfo as an add, update or delete;
	 * other codes are skipped. A diff with one updated Resources row yields one recorded update.
	 */
	private DataObject getUpdatedDO(DataObject inputDO, List actioninfos) throws MafException {
		try {
			// The clone is logged so the entry log shows the state before the changes are applied.
			Object[] param = {inputDO.clone(), actioninfos};
			logger.entering(className, "getUpdatedDO",  param);
		    ((WritableDataObject)inputDO).clearOperations();
		    for(int i=0;i<actioninfos.size();i++) {
		        ActionInfo info = (ActionInfo) actioninfos.get(i);
		        int operation = info.getOperation();
		        Row row = info.getValue();
		        // 1 = add row, 2 = update row, 3 = delete row
		        if (operation == 1) {
		            inputDO.addRow(row);
		        } else if (operation == 2) {
		           inputDO.updateRow(row);
		        }
		        else if (operation == 3) {
		            inputDO.deleteRow(row);
		        }
		    }
		} catch (DataAccessException e) {
			throw new MafException(e.getMessage(), e);
		} 
		return inputDO;
	}

	/**
	 * The action name selects the workflow and scopes the "updateType" template variable; INPUTDO
	 * is put in the object store only when there is an input object.
	 */
	private void executeWorkFlow(String modelerName, String updateType, DataObject inputDO)
    throws MafException 
    {
        try {
            WorkFlowMessage msg = new WorkFlowMessage();
            getWorkEngine().initWorkFlowMessage(modelerName,msg);
            msg.setTemplateVariable(modelerName,"updateType",updateType);
            ObjectStore objs = msg.getObjectStore();
            if (inputDO != null) {
                objs.addObject("INPUTDO",inputDO);
            }
            msg.setObjectStore(objs);
            getWorkEngine().executeWorkFlow(msg);
            logger.log(Level.FINER,"Destroying the WorkFlowSession with message {0}",msg);
        } catch(WorkEngineException e) {
            throw new MafException(e.getMessage(), e);
        }
    }

	/**
	 * Reads the stored definition of one query, its tables, columns, joins, criteria and sort
	 * columns, by QUERYID, rebuilds it with QueryUtil and returns the first query; every failure
	 * is wrapped in MafException.
	 */
	private SelectQuery getSelectQuery(Long queryId) throws MafException {
		try {
			Table table = new Table("SelectQuery");
			SelectQuery query = new SelectQueryImpl(table);
			query.addJoin(new Join("SelectQuery", "SelectTable", new String[]{"QUERYID"}, new String[]{"QUERYID"}, 1));
			query.addJoin(new Join("SelectTable", "SelectColumn", new String[]{"QUERYID","TABLEALIAS"}, new String[]{"QUERYID","TABLEALIAS"}, 1));
			query.addJoin(new Join("SelectTable", "JoinTable", new String[]{"QUERYID","TABLEALIAS"}, new String[]{"QUERYID","TABLEALIAS"}, 1));
			query.addJoin(new Join("JoinTable", "JoinColumns", new String[]{"QUERYID","TABLEALIAS"}, new String[]{"QUERYID","TABLEALIAS"}, 1));
			query.addJoin(new Join("SelectQuery", "Criteria", new String[]{"QUERYID"}, new String[]{"QUERYID"}, 1));
			query.addJoin(new Join("Criteria", "RelationalCriteria", new String[]{"QUERYID","CRITERIAID"}, new String[]{"QUERYID","CRITERIAID"}, 1));
			query.addJoin(new Join("SelectTable", "SortColumn", new String[]{"QUERYID","TABLEALIAS"}, new String[]{"QUERYID","TABLEALIAS"}, 1));
			query.addSelectColumn(new Column(null, "*"));
			Column sqid = new Column("SelectQuery","QUERYID");
			Criteria criteria = new Criteria(sqid, queryId, 0);
			query.setCriteria(criteria);
			return QueryUtil.getSelectQueryFromDO(ManagementActionsServiceProvider.getPersistence().get(query))[0];
		} catch (DataAccessException e) {
			throw new MafException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MafException(e.getMessage(), e);	
		}
	}
	/**
	 * Maps notification codes 1, 2 and 3 to "Add", "Update" and "Delete"; any other code gives
	 * "Unknown".
	 */
	private String getUpdateType(int operationType) {
		if (operationType == 1) {
			return "Add";
		} else if (operationType == 2) {
			return "Update";
		} else if (operationType == 3) {
			return "Delete";
		}
		return "Unknown";
	}
	
	/**
	 * One catch covers both calls, so an exception from the sync listener means the async stop is
	 * not attempted, and exceptions are logged, not thrown.
	 */
	public void stopListeningForSQNotifications() {
		try {
			syncSqnListener.stopListen();
			asyncSqnListener.stopListen();	
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while invoking stopListen method.", e);
		}
	}
	
    /**
     * isSync must match the mode used at registration, because only that listener is asked to
     * remove the query.
     */
    public void deRegisterFromSQNotifications(String actionName, boolean isSync) {
    	logger.log(Level.INFO, "DeRegistering from SQN. Action Name : {0}", actionName);
    	if (isSync) {
    		syncSqnListener.removeSQFromTheListener(actionName);	
    	} else {
    		asyncSqnListener.removeSQFromTheListener(actionName);
    	}
    }
    
    
	/**
	 * The engine is cached after the first successful lookup; a failed lookup leaves the cache
	 * null, so the next call tries again.
	 */
	public static WorkEngine getWorkEngine() throws MafException
	{
		if( we != null)
		{
			return we;
		}

		try{
					WorkEngineService weSvc = (WorkEngineService) ServiceUtil.lookup("WorkEngineService");
					we = weSvc.getWorkEngine("topology");
			return we;
		}catch(Exception ne)
		{		
			throw new MafException(ne.getMessage(), ne);
		}
	}

	/**
	 * Rebuilds a data object from a view row whose values are positional: value i belongs to
	 * select column i. With columns R.RESOURCEID, R.RESOURCENAME and N.NAME, alias R gets one row
	 * holding two values and alias N one row holding one value.
	 */
	public DataObject getDataObjectFromList(SelectQuery selectQuery, List rowContents) throws MafException
		{
		try
		{
		List tableAliases = new ArrayList();

		Properties tableAliasesToTableNames = new Properties();

		List columnsList = selectQuery.getSelectColumns(); 

		Column[] columns = (Column[])columnsList.toArray(new Column[columnsList.size()]); 

		int columnCount = columns.length;

		List tables = selectQuery.getTableList();

		int tableSize = tables.size();

		for(int i=0; i<tableSize; i++)
		{
		Table selectTable = (Table) tables.get(i);

		String tableName = selectTable.getTableName();

		String aliasName = selectTable.getTableAlias();

		// Aliases are kept in the query's table order so rows are added to the data object in that
		// order.
		tableAliases.add(aliasName);

		tableAliasesToTableNames.setProperty(aliasName, tableName);
		}

		// one row per table alias, filled column by column from the view row
		HashMap tableVsRows = new HashMap();

		for(int i=0; i<columnCount; i++)
		{
		String tableAlias = columns[i].getTableAlias();

		Row row = (Row) tableVsRows.get(tableAlias);

		String tableName = tableAliasesToTableNames.getProperty(tableAlias);

		if(row==null)
		{
			// Each alias gets one Row, created the first time one of its columns appears and
			// reused for the rest.
			row = new Row(tableName, tableAlias);

			tableVsRows.put(tableAlias, row);
		}

		row.set(columns[i].getColumnName(), rowContents.get(i));

		}

		DataObject dataObjForRow = ManagementActionsServiceProvider.getPersistence().constructDataObject();

		for(int i=0; i<tableSize; i++)
		{
		dataObjForRow.addRow((Row)tableVsRows.get(tableAliases.get(i)));
		}

		List joins = selectQuery.getJoins();

		for(int j=0; j<joins.size(); j++)
		{   
		Join join = (Join) joins.get(j);

		// The query's joins are copied in so the rows are related the same way as in the query.
		dataObjForRow.addJoin(join);
		}

		return dataObjForRow;
		}
	catch(DataAccessException e)
	{
		throw new MafException(e.getMessage(), e);
	}
	catch(Exception e)
	{
		throw new MafException(e.getMessage(), e);
	}
	}
	
}
