/*
 * Calls RequestParser with fake requests built by the test kit's request helper from a method, a
 * query, body bytes, a declared length and a parameter map. The tests check how query and body
 * values merge, and how the body is decoded again in the charset named by one of its own
 * parameters. The debug test swaps in a proxy logger that records what is logged, to check that
 * card data is masked.
 */
package com.torlazo.ipay.web;

import static com.torlazo.TestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.junit.jupiter.api.Test;

/** RequestParser. */
class RequestParserTest {

    /**
     * UTF-8 bytes of a form body whose charset parameter names UTF-8; the last item, flag, has no
     * '=' so that a bare key is tested.
     */
    static final byte[] BODY = "name=Jõgi&charset=UTF-8&x=2&flag".getBytes(StandardCharsets.UTF_8);

    @Test
    void queryAndBodyAreMergedAndTheBodyReDecodedInTheCharsetItNames() throws Exception {
        // The body is first read as ISO-8859-1, then decoded again in the charset that the
        // parameter named charset gives.
        Map<String, String[]> items = RequestParser.getAllRequestItems(
                request("POST", "lang=et&x=1", BODY, BODY.length, Map.of()), "ISO-8859-1", "charset");
        assertArrayEquals(new String[] {"Jõgi"}, items.get("name"));
        assertArrayEquals(new String[] {"1", "2"}, items.get("x")); // query values first
        assertArrayEquals(new String[] {"et"}, items.get("lang"));
        // A key with no '=' yields one empty string.
        assertArrayEquals(new String[] {""}, items.get("flag"));
    }

    @Test
    void withoutACharsetParameterTheDefaultDecodingStands() throws Exception {
        // The UTF-8 bytes read as ISO-8859-1, which is what name decodes to when no charset
        // parameter is consulted.
        String latin = new String("Jõgi".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        assertEquals(latin, RequestParser.getAllRequestItems(
                request("POST", null, BODY, BODY.length, Map.of()), "ISO-8859-1", null).get("name")[0]);
        // a body of unknown length is read to its end; a charset equal to the default changes nothing
        byte[] latinBody = "name=Jõgi&charset=ISO-8859-1".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("Jõgi", RequestParser.getAllRequestItems(
                request("POST", null, latinBody, -1, Map.of()), "ISO-8859-1", "charset").get("name")[0]);
        // a GET has only its query; nothing at all gives null
        assertArrayEquals(new String[] {"1"}, RequestParser.getAllRequestItems(
                request("GET", "x=1", BODY, BODY.length, Map.of()), "ISO-8859-1", "charset").get("x"));
        assertNull(RequestParser.getAllRequestItems(request("POST", "", new byte[0], 0, Map.of()), "UTF-8", "charset"));
    }

    @Test
    void debugOutputMasksPanAndExpiration() {
        Map<String, String[]> params = new LinkedHashMap<>();
        params.put("pan", new String[] {"4111111111111111"});
        params.put("expiration", new String[] {"3012"});
        params.put("merchantId", new String[] {"M1"});
        List<Object> logged = new CopyOnWriteArrayList<>();
        // Debug calls keep their first argument, isDebugEnabled answers true, and every other call
        // returns null.
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class}, (p, m, a) -> {
            if (m.getName().equals("debug"))
                logged.add(a[0]);
            return m.getName().equals("isDebugEnabled") ? Boolean.TRUE : null;
        });
        RequestParser.debugRequestParams(log, request("POST", null, new byte[0], 0, params));
        // All three parameters appear in the first debug message.
        String text = logged.get(0).toString();
        // The 16-digit number keeps its first five and last three digits, with eight masked; the
        // four-character expiration keeps only its ends. Each value is followed by a space.
        assertTrue(text.contains("pan='41111########111' "), text);
        assertTrue(text.contains("expiration='3##2' "), text);
        assertTrue(text.contains("merchantId='M1' "), text);
    }
}
