/*
 * Starts the web app in an embedded Jetty on a free port, backed by an H2 in-memory database built
 * from the schema and the sample rows. It offers helpers to run SQL, post forms, build merchant
 * requests with their mac and read the redirect results. Each test class builds one harness with
 * its own database name, uses url, post and sql while it runs, and calls stop at the end. withMac
 * signs a request as the merchant does, joining the values with ';' and appending SECRET. results
 * and resultMacChecks read the answer back and verify its mac the same way.
 */
package com.torlazo.mpi;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The web app as the container runs it: an embedded Jetty with the shipped web.xml and
 * jdbc/mpids bound to an H2 database made from the shipped schema and the run's sample rows.
 */
class WebAppHarness {
    /**
     * Appended after the values on both sides of the mac. resultMacChecks passing shows that it
     * matches the secret the servlet holds for M1000.
     */
    static final String SECRET = "sample-secret";

    /**
     * Port 0 lets the system pick a free port, which is read back after start.
     */
    final Server server = new Server(0);
    final WebAppContext webapp = new WebAppContext();
    final JdbcDataSource ds = new JdbcDataSource();
    /**
     * Redirects are not followed, so tests can read the Location header that carries the results.
     */
    final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    int port;

    WebAppHarness(String dbName, Map<String, String> initParams) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Without it, the data would be lost each time sql closes its connection.
        ds.setURL("jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1");
        ds.setUser("sa");
        // The schema comes before the sample rows, and both load before the server starts, so the
        // servlet finds its tables when it initialises.
        sql("RUNSCRIPT FROM 'src/main/resources/schema.sql'");
        sql("RUNSCRIPT FROM 'stubs/sample-data.sql'");
        webapp.setContextPath("/");
        webapp.setResourceBase("src/main/webapp");
        // The web app loads classes from the test's class loader first, so the servlet is the same
        // MPIServlet class the tests cast to in mpiServlet.
        webapp.setParentLoaderPriority(true);
        // The Env and Plus configurations are what let the web.xml resource reference resolve to
        // the jdbc/mpids binding made below.
        webapp.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
                "org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration" });
        initParams.forEach(webapp::setInitParameter);
        new Resource(webapp, "jdbc/mpids", ds);
        server.addBean(new HashLoginService("MPI Admin", "stubs/realm.properties"));
        server.setHandler(webapp);
        server.start();
        // The real port is only known once the server has started.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Repeated after start because the emulator's URL needs the port.
        sql("UPDATE threedsec_tab SET DSSERVICEURL='" + url("/vds") + "'");
    }

    String url(String path) {
        return "http://localhost:" + port + path;
    }

    MPIServlet mpiServlet() throws Exception {
        javax.servlet.Servlet s = webapp.getServletHandler().getServlet("mpi").getServlet();
        // Jetty hands back a wrapper around the servlet; the instance is unwrapped so tests can
        // reach its fields.
        return (MPIServlet) ((org.eclipse.jetty.servlet.ServletHolder.Wrapper) s).getWrapped();
    }

    int sql(String sql) throws Exception {
        try (Connection c = ds.getConnection()) {
            return c.createStatement().executeUpdate(sql);
        }
    }

    HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        return post(path, form, null);
    }

    /** A form post, with BASIC login when user is "name:password". */
    HttpResponse<String> post(String path, Map<String, String> form, String user) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : form.entrySet()) {
            // Only values are URL-encoded; keys are assumed to be plain names.
            body.append(body.length() > 0 ? "&" : "").append(f.getKey()).append('=')
                    .append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (user != null)
            req.header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A merchant request with a mac over its values, as the merchant computes it. */
    static Map<String, String> merchantRequest(String txId, String pan) throws Exception {
        Map<String, String> r = new LinkedHashMap<String, String>();
        r.put("schema", "VISA");
        r.put("merchantId", "M1000");
        r.put("transactionId", txId);
        r.put("pan", pan);
        r.put("expiration", "3012");
        r.put("purchaseDate", "20261217 10:00:00");
        r.put("purchaseAmount", "1000");
        r.put("currencyCodeNum", "978");
        r.put("currencyCodeChr", "EUR");
        r.put("currencyExponent", "2");
        r.put("returnUrl", "http://shop.example/return");
        return withMac(r);
    }

    static Map<String, String> withMac(Map<String, String> r) throws Exception {
        StringBuilder base = new StringBuilder();
        r.remove("mac");
        // The mac is removed first so it is not part of its own base. Values are taken in
        // insertion order, so values a and b give "a;b;" followed by SECRET.
        r.values().forEach(v -> base.append(v).append(';'));
        r.put("mac", MPIExtIntService.calulateMacSHA256(base + SECRET));
        return r;
    }

    /** The results of a redirect to the returnUrl, in their order. */
    static Map<String, String> results(HttpResponse<String> res) {
        // Throws when there is no Location header, that is, when the servlet answered with a page
        // instead of a redirect.
        String location = res.headers().firstValue("Location").orElseThrow();
        Map<String, String> r = new LinkedHashMap<String, String>();
        // Takes the query after the first '?'. Splitting each pair with a limit of 2 keeps any '='
        // inside a value, such as Base64 padding.
        for (String p : location.substring(location.indexOf('?') + 1).split("&")) {
            String[] kv = p.split("=", 2);
            r.put(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return r;
    }

    /** True when the results' mac is the one the merchant computes with the secret. */
    static boolean resultMacChecks(Map<String, String> r) throws Exception {
        StringBuilder base = new StringBuilder();
        // Rebuilds the base in the order the results arrived, skipping the mac, just as withMac
        // does for requests.
        r.forEach((k, v) -> {
            if (!"mac".equals(k))
                base.append(v).append(';');
        });
        return MPIExtIntService.calulateMacSHA256(base + SECRET).equals(r.get("mac"));
    }

    void stop() throws Exception {
        server.stop();
    }
}
