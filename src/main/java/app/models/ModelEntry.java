package app.models;

import java.util.List;

public final class ModelEntry extends ConnectedDevice {

    protected ModelEntry() {
        // Passes null for both superclass arguments. tags starts null and priority 0.
        super(null, null);
    }

    public List<String> tags;
    public int priority;
}
