package rsd.ui.adapter.finder;

/**
 * One catalogue tile: its title, icon URL (resolved through FindDataProvider) and group id.
 */
public class FindEntry {
    public String name;
    public String iconUrl;
    public String id;

    public FindEntry(String name, String iconUrl, String id) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.id = id;
    }
}
