package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A service listed for the web call settings page: <code>&lt;service name="..." visible="true"/&gt;</code>.
 */
@Root(name = "service", strict = false)
public class ServiceSettings {

    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "visible", required = false)
    private String visible;

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return ConfigDetailsBean.getBooleanValue(visible, true);
    }
}
