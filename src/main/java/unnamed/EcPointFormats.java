/*
 * Lists three elliptic-curve point formats, uncompressed first, in a fixed list.
 */
package unnamed;

import java.util.List;

public abstract class EcPointFormats {
    public static final List supported = LiveTranslatorUtils.listOf(new PointFormat[]{PointFormat.UNCOMPRESSED, PointFormat.ANSIX962_COMPRESSED_PRIME, PointFormat.ANSIX962_COMPRESSED_CHAR2});
}
