package com.torlazo.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Plain JDBC helpers: opening a connection, running a statement and closing quietly.
 */
public class SqlHelper {

    private SqlHelper() {
    }

    /**
     * Quotes a value as an SQL string literal, doubling single quotes; null gives NULL.
     */
    public static String ESCQUOT(String s) {
        if (s == null)
            return "NULL";
        return "'" + Misc.replace(s, "'", "''") + "'";
    }

    public static Connection open(String driver, String url, String user, String pass) throws Exception {
        if (!Misc.isne(driver))
            Class.forName(driver);
        return DriverManager.getConnection(url, user, pass);
    }

    /**
     * The result set keeps its statement open; closeResultSet closes both.
     */
    public static ResultSet sqlQuery(Connection con, String sql) throws Exception {
        Statement st = con.createStatement();
        try {
            return st.executeQuery(sql);
        } catch (Exception e) {
            closeStatement(st);
            throw e;
        }
    }

    public static int sqlUpdate(Connection con, String sql) throws Exception {
        Statement st = con.createStatement();
        try {
            return st.executeUpdate(sql);
        } finally {
            closeStatement(st);
        }
    }

    public static void closeResultSet(ResultSet rs) {
        if (rs == null)
            return;
        Statement st = null;
        try {
            st = rs.getStatement();
        } catch (Exception ignore) {
        }
        try {
            rs.close();
        } catch (Exception ignore) {
        }
        closeStatement(st);
    }

    public static void closeStatement(Statement st) {
        if (st == null)
            return;
        try {
            st.close();
        } catch (Exception ignore) {
        }
    }
}
