package app.auth.token;

import java.io.Serializable;

/**
 * A single sign-on identity provider offered by the authService: its name and login url.
 */
public class ServerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
