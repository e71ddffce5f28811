package app.xsi.service;

/**
 * This class stores the XSI server access information.
 */
public class ServerCredentials {
    /**
     * Gets a value indicating whether should allow all the https certificates.
     * 
     * @return True if should allow all the https certificates, otherwise false.
     */
    public boolean isAllowAllHttpsCertificates() {
        // The flag is only stored and returned here; this class does nothing with certificates
        // itself.
        return allowAllHttpsCertificates;
    }

    /**
     * Gets the domain.
     * 
     * @return The domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Gets the password.
     * 
     * @return The password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Gets the token type.
     * 
     * @return The token type.
     */
    public int getTokenType() {
        // Returns -1 when the instance was built with the five-argument constructor.
        return tokenType;
    }

    /**
     * Gets the username.
     * 
     * @return The username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the XSI Actions path.
     * 
     * @return The XSI Actions path.
     */
    public String getXsiActionsPath() {
        // Returned as it was passed in; nothing here validates or normalizes the path.
        return xsiActionsPath;
    }

    /** The username. */
    private String username;

    /** The password. */
    private String password;

    /** The token type. */
    private int tokenType;

    /** The domain. */
    private String domain;

    /** The XSI Actions path. */
    private String xsiActionsPath;

    /** The flag indicating should allow self sign https certificate. */
    private boolean allowAllHttpsCertificates;

    /**
     * Instantiates a new instance of this class with a token type of -1.
     * 
     * @param username
     *            The username.
     * @param password
     *            The password.
     * @param domain
     *            The domain.
     * @param xsiActionsPath
     *            The XSI Actions URL.
     * @param allowAllHttpsCertificates
     *            The flag to allow self sign https certificate.
     */
    public ServerCredentials(String username, String password, String domain, String xsiActionsPath,
            boolean allowAllHttpsCertificates) {
        // Delegates with a token type of -1 and is otherwise the same as the six-argument form.
        this(username, password, -1, domain, xsiActionsPath, allowAllHttpsCertificates);
    }

    /**
     * Instantiates a new instance of this class.
     * 
     * @param username
     *            The username.
     * @param password
     *            The password.
     * @param tokenType
     *            The token type.
     * @param domain
     *            The domain.
     * @param xsiActionsPath
     *            The XSI Actions URL.
     * @param allowAllHttpsCertificates
     *            The flag to allow self sign https certificate.
     */
    public ServerCredentials(String username, String password, int tokenType, String domain, String xsiActionsPath,
            boolean allowAllHttpsCertificates) {
        // All fields are set only here and the class has no setters, so an instance never changes
        // after construction.
        super();
        this.username = username;
        this.password = password;
        this.tokenType = tokenType;
        this.domain = domain;
        this.xsiActionsPath = xsiActionsPath;
        this.allowAllHttpsCertificates = allowAllHttpsCertificates;
    }
}
