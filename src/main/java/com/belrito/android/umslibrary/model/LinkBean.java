/*
 * Maps the side menu's web-button config element with Simple XML: its enabled and type attributes
 * and its link children. Flag attributes are kept as strings and turned into booleans by
 * ConfigDetailsBean.getBooleanValue, with a default chosen per field. Link describes one entry:
 * where it opens, how its url is handled, its texts, and optional service-settings and
 * request-parameters lists. strict = false lets unknown elements and attributes through without
 * failing the parse.
 */
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The web links of the side menu (config <code>services/side-menu/web-button</code>): shown one by one
 * in the menu when the type is "direct", else as one entry that opens the list of links.
 */
@Root(name = "web-button", strict = false)
public class LinkBean {

    /**
     * isEnabled passes false as the default for this flag, while Link.isEnabled passes true.
     */
    @Attribute(name = "enabled", required = false)
    private String enabled;

    @Attribute(name = "type", required = false)
    private String type;

    /**
     * inline = true means the link elements sit directly under web-button with no wrapping
     * element; when there are none, links stays null.
     */
    @ElementList(entry = "link", inline = true, required = false)
    private List<Link> links;

    public boolean isEnabled() {
        return ConfigDetailsBean.getBooleanValue(enabled, false);
    }

    /**
     * A missing type reads as "", so comparing it with "direct" needs no null check.
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * Returns 0 when no link element was parsed, whereas getLinks returns null in that case.
     */
    public int getLinkSize() {
        return links == null ? 0 : links.size();
    }

    /**
     * A web link: its url (with %(...)% tags the app fills in), title, and where it opens
     * (target "main", "ext", "csw"...).
     */
    @Root(name = "link", strict = false)
    public static class Link implements Cloneable {

        @Attribute(name = "enabled", required = false)
        private String enabled;

        @Attribute(name = "ref", required = false)
        private String ref;

        @Attribute(name = "target", required = false)
        private String target;

        @Attribute(name = "encode", required = false)
        private String encode;

        @Attribute(name = "use-page-title", required = false)
        private String usePageTitle;

        @Attribute(name = "keep-loaded", required = false)
        private String keepLoaded;

        @Attribute(name = "refresh-policy", required = false)
        private String landingPageRefreshPolicy;

        @Element(name = "title", required = false)
        private String title;

        @Element(name = "description", required = false)
        private String description;

        @Element(name = "url", required = false)
        private String url;

        /**
         * Unlike the inline link list, these are wrapped lists: a service-settings or
         * request-parameters element holds the entries.
         */
        @ElementList(name = "service-settings", required = false)
        private List<ServiceSettings> services;

        @ElementList(name = "request-parameters", required = false)
        private List<CallSettingParameter> parameters;

        public Link() {
        }

        /**
         * Shallow copy: the clone shares the services and parameters lists with the original, so
         * only fields changed through the setters, such as url and target, differ between them.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public boolean isEnabled() {
            // Default true here, unlike the web-button flag and this link's other flags, which
            // default to false.
            return ConfigDetailsBean.getBooleanValue(enabled, true);
        }

        public String getRef() {
            return ref;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public boolean isEncode() {
            return ConfigDetailsBean.getBooleanValue(encode, false);
        }

        public boolean isUsePageTitle() {
            return ConfigDetailsBean.getBooleanValue(usePageTitle, false);
        }

        public boolean isKeepLoaded() {
            return ConfigDetailsBean.getBooleanValue(keepLoaded, false);
        }

        public String getLandingPageRefreshPolicy() {
            return landingPageRefreshPolicy;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public List<ServiceSettings> getServices() {
            return services;
        }

        public List<CallSettingParameter> getParameters() {
            return parameters;
        }
    }
}
