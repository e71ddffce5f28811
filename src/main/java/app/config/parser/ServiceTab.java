package app.config.parser;

/**
 * A tab of the main screen with the position the config gives it; tabs sort by position.
 */
public class ServiceTab implements Comparable<ServiceTab> {

    private final String name;
    private int position;

    public ServiceTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int compareTo(ServiceTab other) {
        return Integer.compare(position, other.position);
    }
}
