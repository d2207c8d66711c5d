package app.models;

import java.util.List;

public final class ModelEntry extends ConnectedDevice {

    protected ModelEntry() {
        // Passes empty strings for both superclass arguments. tags starts null and priority 0.
        super("", "");
    }

    public ModelEntry(String name, String uuid) {
        super(name, uuid);
    }

    public List<String> tags;
    public int priority;
}
