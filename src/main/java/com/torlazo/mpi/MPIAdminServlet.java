/*
 * Serves the admin pages for merchants' 3-D Secure profiles. init wires a ThreeDSecureMPI to a
 * JNDI data source and loads the settings file once, and every request thread then reads those
 * fields. Each GET or POST builds a fresh IPayContext from the request, the settings and the
 * message bundle. It hands that context, with a Merchant carrying the logged-in user's name, to
 * manageMProfile, which writes the page.
 */
package com.torlazo.mpi;

import com.torlazo.ipay.IPayContext;
import com.torlazo.pay.Merchant;
import com.torlazo.util.SmartProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * The admin screen of the merchants' 3DS profiles (ThreeDSecureMPI.manageMProfile), behind the
 * container's login. The logged-in user is the admin merchant.
 */
public class MPIAdminServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    ThreeDSecureMPI mpi = null;
    SmartProperties props = null;
    String appPath;
    String configPath;

    @Override
    public void init() throws ServletException {
        try {
            MPIDbServices mpidbs = new MPIDbServices();
            String dsName = getServletContext().getInitParameter("DS_NAME");
            // The DS_NAME context parameter replaces the default name: with DS_NAME set to
            // jdbc/other the lookup is java:comp/env/jdbc/other.
            mpidbs.ds = (DataSource) new InitialContext().lookup("java:comp/env/" + (dsName != null ? dsName : "jdbc/mpids"));
            mpi = new ThreeDSecureMPI();
            mpi.setDbService(mpidbs);
            appPath = getServletContext().getRealPath("/");
            configPath = getServletContext().getRealPath("/WEB-INF") + "/";
            props = load(configPath + getInitParameter("settings"));
        } catch (Exception e) {
            // A ServletException from init keeps the container from putting the servlet into
            // service.
            throw new ServletException("Admin initialization failed", e);
        }
    }

    static SmartProperties load(String file) throws IOException {
        SmartProperties p = new SmartProperties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        process(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        process(req, res);
    }

    void process(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // This must come before any parameter is read, or the container decodes the form with its
        // default charset.
        req.setCharacterEncoding("UTF-8");
        res.setContentType("text/html; charset=UTF-8");
        IPayContext ipctx = new IPayContext();
        ipctx.req = req;
        ipctx.resp = res;
        ipctx.tz = TimeZone.getDefault();
        ipctx.setFormProperties(props, appPath, configPath, "en");
        // The bundle is read from disk on every request, and an IOException here propagates out of
        // doGet or doPost.
        ipctx.bundle = load(ipctx.BUNDLE);
        ipctx.servletUri = req.getRequestURI();
        Merchant admin = new Merchant();
        admin.id = req.getRemoteUser();
        mpi.manageMProfile(ipctx, admin);
    }
}
