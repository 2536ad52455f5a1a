package unnamed;

/**
 * The header half of a ConfigHolder (the body is a BufferWriter); nothing reads a member of it.
 */
public final class HeaderData {
}
