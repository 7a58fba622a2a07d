package com.torlazo.util.web;

import com.torlazo.ipay.web.Template;

/**
 * An HTML template loaded from a UTF-8 file.
 */
public class HTMLForm extends Template {

    public HTMLForm(String file) throws Exception {
        super(file, "UTF-8");
    }

    public HTMLForm(String file, boolean doload) throws Exception {
        super(file, "UTF-8");
    }
}
