/*
 * Immutable pair of an app's display name and its link. parseApps creates these, and both grid
 * adapters read them.
 */
package unnamed;

/**
 * One promoted app: its name and the link that opens it.
 */
public class AppItem {
    private final String name, link;

    public AppItem(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
