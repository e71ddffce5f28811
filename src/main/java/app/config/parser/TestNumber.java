package app.config.parser;

/**
 * A test (echo) call number of the config, for one language.
 */
public class TestNumber {

    private final String number;
    private final String language;

    public TestNumber(String number, String language) {
        this.number = number;
        this.language = language;
    }

    public String getNumber() {
        return number;
    }

    public String getLanguage() {
        return language;
    }
}
