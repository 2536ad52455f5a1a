/*
 * Mutable pair of a request's header data and body writer.
 */
package unnamed;

public final class ConfigHolder {
    public HeaderData header;
    public BufferWriter body;
}
