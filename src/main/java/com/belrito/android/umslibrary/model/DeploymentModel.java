package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import java.util.List;
import java.util.Locale;

/**
 * Config <code>deployment-model</code>: the landing page the app opens on (its target, and the link
 * when it is a web view) and the components the deployment offers.
 */
@Root(name = "deployment-model", strict = false)
public class DeploymentModel {

    /**
     * The landing page. The ordinal is stored in the user's preferences ("landing_page").
     */
    public enum TargetType {
        /**
         * The ordinal is what is stored, so reordering or inserting entries changes what saved
         * preferences mean. Append new entries at the end.
         */
        MESSAGING,
        RECENT_CALLS,
        DIAL_PAD,
        WEB_VIEW
    }

    @Attribute(name = "target", required = false) @Path("landing-page")
    private String target;

    @Element(name = "link", required = false) @Path("landing-page")
    private LinkBean.Link landingPageLink;

    @ElementList(name = "components", entry = "component", required = false)
    private List<String> components;

    /**
     * @return the landing page target ("messaging", "recent-calls", "dial-pad", "web-view"),
     *         or null when the config names none or an unknown one.
     */
    public TargetType getTargetType() {
        if (target == null || target.trim().isEmpty()) {
            return null;
        }
        try {
            // Example: " Recent-Calls " becomes RECENT_CALLS. Locale.ROOT keeps the upper-casing
            // the same under any device locale.
            return TargetType.valueOf(target.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }

    /**
     * @return whether the named component is part of the deployment; <code>defaultValue</code>
     *         when the config lists no components.
     */
    public boolean isComponentPresent(String name, boolean defaultValue) {
        // A missing or empty list gives defaultValue. A non-empty list gives false for any name it
        // leaves out. Entries are trimmed and compared ignoring case, but name itself is not
        // trimmed.
        if (components == null || components.isEmpty()) {
            return defaultValue;
        }
        for (String component : components) {
            if (component != null && component.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
