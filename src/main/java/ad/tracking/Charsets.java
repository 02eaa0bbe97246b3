// Character sets used when turning fetched VAST text into bytes.
package ad.tracking;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
