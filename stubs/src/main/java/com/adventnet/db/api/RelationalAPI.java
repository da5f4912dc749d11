/*
 * Stand-in for the server framework's relational API: connections to one H2 database in memory,
 * created at first use from the framework's and the product's schema scripts.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final String URL = "jdbc:h2:mem:nms;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMAS = {"framework-schema.sql", "topo-schema.sql"};
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static RelationalAPI instance;

    private RelationalAPI() throws SQLException {
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            for (String script : SCHEMAS) {
                for (String sql : readScript(script)) {
                    st.execute(sql);
                }
            }
        }
    }

    public static synchronized RelationalAPI getInstance() throws SQLException {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        List params = new ArrayList();
        String sql = ((SelectQueryImpl) query).toSQL(params, false);
        return new DataSet(prepare(connection, sql, params).executeQuery());
    }

    /** Prepares sql with its parameters, logging both at FINE. */
    public static PreparedStatement prepare(Connection connection, String sql, List params) throws SQLException {
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    /** The rows of the query, each as the values of its columns in order. */
    public static List<Object[]> select(String sql, List params) throws SQLException {
        try (Connection con = getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static List<String> readScript(String name) throws SQLException {
        try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new SQLException("Schema script " + name + " not found");
            }
            List<String> statements = new ArrayList<>();
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    statements.add(sql.trim());
                }
            }
            return statements;
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }
}
