/*
 * Checks, through an IPayContext built on a proxied request, how form and bundle paths follow the
 * lang parameter and the properties, how the language falls back, how a merchant's template names
 * replace the default forms, and how an HTMLForm replaces text line by line and prints it.
 */
package com.torlazo.ipay;

import static com.torlazo.TestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torlazo.pay.Merchant;
import com.torlazo.util.SmartProperties;
import com.torlazo.util.web.HTMLForm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IPayContext form paths, language and merchant templates; Template and HTMLForm. */
class IPayContextTest {

    /**
     * Only the lang parameter varies; a null language leaves the parameter map empty.
     */
    static IPayContext context(String lang) {
        IPayContext ctx = new IPayContext();
        ctx.req = request("GET", null, new byte[0], 0, lang == null ? Map.of() : Map.of("lang", new String[] {lang}));
        return ctx;
    }

    @Test
    void formPathsFollowTheLanguageAndTheProperties() {
        SmartProperties props = new SmartProperties();
        props.setProperty("RESULT_FORM", "/srv/forms/results.html");
        props.setProperty("BUNDLE_et", "LocalStrings_et.properties");
        IPayContext ctx = context("et");
        // The arguments are the properties, the application root, the bundle folder and the
        // default language; HTML forms go under root/WEB-INF/html/<lang>/, while RESULT_FORM is
        // taken exactly as given.
        ctx.setFormProperties(props, "/app", "/conf/", "en");
        assertEquals("/app/WEB-INF/html/et/", ctx.htmlPath);
        assertEquals("/app/WEB-INF/html/et/pay_form.html", ctx.payForm);
        assertEquals("/app/WEB-INF/html/et/error.html", ctx.errorForm);
        assertEquals("/srv/forms/results.html", ctx.resultForm);
        // The bundle path is the folder prefix joined to the BUNDLE_<lang> property.
        assertEquals("/conf/LocalStrings_et.properties", ctx.BUNDLE);
        // a language with no bundle of its own takes the default language's
        props.setProperty("BUNDLE_en", "LocalStrings_en.properties");
        ctx = context("lv");
        ctx.setFormProperties(props, "/app", "/conf/", "en");
        assertEquals("/conf/LocalStrings_en.properties", ctx.BUNDLE);

        // an invalid lang parameter gives the session's language, else the default
        assertEquals("en", context("EST").getLanguage("en"));
        IPayContext withSession = context("lt");
        withSession.merchant = new Merchant();
        assertEquals("lt", withSession.getLanguage("en"));
        // Reading the language also records it in the merchant's session locale.
        assertEquals("lt", withSession.merchant.session.locale);
        withSession.req = context("e1").req;
        // The request is swapped for one with an invalid language, and the recorded session locale
        // wins.
        assertEquals("lt", withSession.getLanguage("en"));
    }

    @Test
    void merchantTemplatesReplaceTheFormsRelativeToTheHtmlPath() {
        IPayContext ctx = context(null);
        ctx.htmlPath = "/app/WEB-INF/html/en/";
        ctx.declinedForm = "/app/WEB-INF/html/en/declined.html";
        Merchant m = new Merchant();
        m.pay_form = "shop1/pay.html";
        m.rev_form = "/srv/shop1/reversal.html";
        m.receipt_form = "C:\\shop1\\receipt.html";
        m.error_form = "shop1/error.html";
        // Relative names are joined to htmlPath, and names starting with a slash or a drive letter
        // are used as they are; pay_form also sets payFormEc, and rev_form also sets
        // reversalFormAdm.
        ctx.setTemplates(m);
        assertEquals("/app/WEB-INF/html/en/shop1/pay.html", ctx.payForm);
        assertEquals("/app/WEB-INF/html/en/shop1/pay.html", ctx.payFormEc);
        assertEquals("/srv/shop1/reversal.html", ctx.reversalForm);
        assertEquals("/srv/shop1/reversal.html", ctx.reversalFormAdm);
        assertEquals("C:\\shop1\\receipt.html", ctx.receiptForm);
        assertEquals("/app/WEB-INF/html/en/shop1/error.html", ctx.errorForm);
        assertEquals("/app/WEB-INF/html/en/declined.html", ctx.declinedForm); // empty: kept
    }

    @Test
    void templateReplacesTheFirstMatchOfEachLineAndPrintsTheLines(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("page.html"),
                "<p>$name$ $name$</p>\n<p>Ä $name$</p>\n</body>\n</body>\n", StandardCharsets.UTF_8);
        HTMLForm form = new HTMLForm(file.toString());
        // The count is the number of lines changed: only the first $name$ of line one is replaced,
        // so two of the three occurrences change.
        assertEquals(2, form.replace("$name$", "Jõgi"));
        // Only the last </body> line changes.
        assertEquals(1, form.replaceOnceFromBtm("</body>", "<div>sig</div></body>"));
        assertEquals(0, form.replaceOnceFromTop("$none$", "x"));
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        form.printAll(pw);
        pw.flush();
        String nl = System.lineSeparator();
        // Lines are printed with the platform separator, and the UTF-8 characters survive the
        // round trip.
        assertEquals("<p>Jõgi $name$</p>" + nl + "<p>Ä Jõgi</p>" + nl + "</body>" + nl + "<div>sig</div></body>" + nl, out.toString());
    }
}
