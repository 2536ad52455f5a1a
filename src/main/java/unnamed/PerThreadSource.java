/*
 * Gives each thread its own lazily created object chosen by kind. Kind 0 yields an HTTP date
 * formatter in US locale and UTC; any other value yields a Random. Per-thread copies matter
 * because SimpleDateFormat keeps mutable state.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/** 按类型为每个线程提供 HTTP 日期格式或随机数生成器。 */
public final class PerThreadSource extends ThreadLocal<Object> {
    public final int kind;

    public PerThreadSource(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object initialValue() {
        switch (kind) {
            case 0: {
                final DateFormat value = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                // Strict parsing rejects out-of-range fields instead of rolling them over.
                value.setLenient(false);
                value.setTimeZone(HttpUtil.UTC);
                return value;
            }
            default:
                return new Random();
        }
    }
}
