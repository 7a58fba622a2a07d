/*
 * Front controller of the MPI: every request is passed to the single MPIExtIntService built in
 * init. The service either writes the response itself and returns null, or returns result
 * parameters. Those parameters are appended to the feedback URL as a query string for a redirect,
 * and with no usable URL the details text goes back as a 400 answer.
 */
package com.torlazo.mpi;

import com.torlazo.util.Misc;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The MPI's entry point: merchant requests and the PaRes posts of the ACS both come here and go
 * to MPIExtIntService. Results are sent back to the merchant's returnUrl by a redirect.
 */
public class MPIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    MPIExtIntService service = null;

    @Override
    public void init() throws ServletException {
        service = new MPIExtIntService();
        try {
            service.init(getServletContext());
        } catch (Exception e) {
            throw new ServletException("MPIExtIntService initialization failed", e);
        }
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
        Map<String, String> results = service.processRequest(req, res);
        if (results == null)
            return; // the PaReq page was written
        // Removed from the map so that the URL itself is not echoed as a query parameter.
        String url = results.remove("feedBackUrl");
        if (Misc.isne(url)) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            res.setContentType("text/plain; charset=UTF-8");
            res.getWriter().print(results.get(MPIExtIntService.RetParam.details.key));
            return;
        }
        StringBuilder to = new StringBuilder(url);
        // Appends to an existing query: for shop/ret?a=1 and a result status=Y the redirect is
        // shop/ret?a=1&status=Y. Only values are encoded; keys go as they are, in the map's
        // iteration order.
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> r : results.entrySet()) {
            to.append(sep).append(r.getKey()).append('=')
                    .append(URLEncoder.encode(Misc.en2e(r.getValue()), StandardCharsets.UTF_8));
            sep = '&';
        }
        res.sendRedirect(to.toString());
    }

    @Override
    public void destroy() {
        // The transaction cache is ended only when the service got far enough to create it.
        if (service != null && service.trCache != null)
            service.trCache.end();
    }
}
