/*
 * Stand-in for the server framework's work engine: its workflows are the rows of the
 * WorkFlowDefinition table with its ENGINENAME, each naming the WorkFlow class that it runs.
 */
package com.adventnet.workengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorkEngine {
    private final String engineName;

    public WorkEngine(String engineName) {
        this.engineName = engineName;
    }

    /** The names of this engine's workflows of the type, in name order. */
    public List getWorkFlowNamesByType(String type) throws WorkEngineException {
        return select("SELECT WORKFLOWNAME FROM \"WorkFlowDefinition\" WHERE ENGINENAME = ? AND WORKFLOWTYPE = ? ORDER BY WORKFLOWNAME", type);
    }

    /** Names the workflow that the message runs. */
    public void initWorkFlowMessage(String workFlowName, WorkFlowMessage message) throws WorkEngineException {
        getClassName(workFlowName);
        message.setWorkFlowName(workFlowName);
    }

    /** Runs the message's workflow: a new instance of its class. */
    public WorkFlowMessage executeWorkFlow(WorkFlowMessage message) throws WorkFlowExecutionException {
        try {
            WorkFlow workFlow = (WorkFlow) Class.forName(getClassName(message.getWorkFlowName()), true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            workFlow.execute(message);
            return message;
        } catch (Exception e) {
            throw new WorkFlowExecutionException("Workflow " + message.getWorkFlowName() + " failed: " + e.getMessage(), e);
        }
    }

    private String getClassName(String workFlowName) throws WorkEngineException {
        List classes = select("SELECT CLASSNAME FROM \"WorkFlowDefinition\" WHERE ENGINENAME = ? AND WORKFLOWNAME = ?", workFlowName);
        if (classes.isEmpty()) {
            throw new WorkEngineException("No workflow " + workFlowName + " in work engine " + engineName, null);
        }
        return (String) classes.get(0);
    }

    private List select(String sql, String value) throws WorkEngineException {
        List params = new ArrayList();
        params.add(engineName);
        params.add(value);
        List names = new ArrayList();
        try {
            for (Object[] row : RelationalAPI.select(sql, params)) {
                names.add(row[0]);
            }
            return names;
        } catch (SQLException e) {
            throw new WorkEngineException(e.getMessage(), e);
        }
    }
}
