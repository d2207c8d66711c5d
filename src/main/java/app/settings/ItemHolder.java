package app.settings;

/**
 * Plain mutable holder; fields are 0 and null until they are assigned.
 */
public final class ItemHolder {
    public int index;
    public String label;
    public String name;
}
