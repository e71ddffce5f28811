package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A typed request parameter for the web call settings page:
 * <code>&lt;parameter key="..." type="boolean|integer|decimal|string" value="..."/&gt;</code>.
 */
@Root(name = "parameter", strict = false)
public class CallSettingParameter {

    @Attribute(name = "key", required = false)
    private String key;

    @Attribute(name = "type", required = false)
    private String type;

    @Attribute(name = "value", required = false)
    private String value;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
