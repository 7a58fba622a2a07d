/*
 * Hands out JDBC connections from a free list, opening the initial set lazily on the first request
 * so the username and password setters can run before it. getConnection and free share the free
 * list and the busy count under the pool's monitor: a borrowed connection raises busy, and a
 * returned one lowers it, joins the free list and wakes waiting callers. Each connection taken
 * from the free list must pass isValid before use, and one that fails is closed and discarded.
 */
package com.torlazo.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JDBC connection pool. A connection handed out is checked with the test query first; below
 * the maximum a new one is opened, otherwise the caller waits up to the timeout when waitBusy is
 * set, or gets an exception.
 */
public class DbcPool {
    static Log log = LogFactory.getLog(DbcPool.class);

    String driver;
    String url;
    String username;
    String password;
    String testQuery;
    boolean waitBusy = false;
    long timeout = 15000;
    int initial;
    int max;
    boolean filled = false;

    final LinkedList<Connection> free = new LinkedList<Connection>();
    /**
     * Connections handed out and not yet returned through free; only this count, not the size of
     * the free list, is checked against max.
     */
    int busy = 0;

    public DbcPool(String driver, String url, int initial, int max) {
        this.driver = driver;
        this.url = url;
        // the initial connections are opened on first use, once the credentials are set
        this.initial = initial;
        // A max below 1 is raised to 1, so getConnection can open at least one connection.
        this.max = Math.max(max, 1);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setWaitBusy(boolean waitBusy) {
        this.waitBusy = waitBusy;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setTestQuery(String testQuery) {
        this.testQuery = testQuery;
    }

    public synchronized Connection getConnection() throws Exception {
        if (!filled) {
            filled = true;
            // The loop is capped by max as well as initial, so initial 5 with max 2 opens two
            // connections.
            for (int i = 0; i < initial && i < max; i++)
                free.add(SqlHelper.open(driver, url, username, password));
        }
        // The deadline is fixed once, so repeated wake-ups share one timeout budget instead of
        // restarting it.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            while (!free.isEmpty()) {
                Connection con = free.removeFirst();
                if (isValid(con)) {
                    busy++;
                    return con;
                }
                close(con);
            }
            if (busy < max) {
                Connection con = SqlHelper.open(driver, url, username, password);
                busy++;
                return con;
            }
            long left = end - System.currentTimeMillis();
            if (!waitBusy || left <= 0)
                throw new Exception("No free database connection (" + busy + " of " + max + " in use)");
            // Releases the monitor until free or closeAllConnections calls notifyAll, or until the
            // remaining time runs out; the loop then checks the free list again.
            wait(left);
        }
    }

    private boolean isValid(Connection con) {
        try {
            if (con.isClosed())
                return false;
            // With no test query set, an open connection is accepted without a round trip to the
            // database.
            if (Misc.isne(testQuery))
                return true;
            Statement st = con.createStatement();
            try {
                ResultSet rs = st.executeQuery(testQuery);
                rs.close();
            } finally {
                st.close();
            }
            return true;
        } catch (Exception e) {
            log.warn("pooled connection failed the test query: " + e);
            return false;
        }
    }

    public synchronized void free(Connection con) {
        if (con == null)
            return;
        busy--;
        free.add(con);
        notifyAll();
    }

    public synchronized void closeAllConnections() {
        for (Connection con : free)
            close(con);
        free.clear();
        notifyAll();
    }

    private static void close(Connection con) {
        try {
            con.close();
        } catch (Exception ignore) {
        }
    }

    @Override
    public String toString() {
        return "DbcPool(" + url + ", free=" + free.size() + ", busy=" + busy + ", max=" + max + ")";
    }
}
