/*
 * Plain mutable holder pairing a port number with protocol and encoder strings, with no behavior
 * of its own.
 */
package app.settings;

public final class ItemHolder {
    public int port;
    public String protocol;
    public String encoder;
}
