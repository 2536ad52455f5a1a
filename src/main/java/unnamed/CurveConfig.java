/*
 * Fixed list of supported named curves: secp256r1, then secp384r1.
 */
package unnamed;

import java.util.List;

public abstract class CurveConfig {
    public static final List supported = LiveTranslatorUtils.listOf(new NamedCurve[]{NamedCurve.secp256r1, NamedCurve.secp384r1});
}
