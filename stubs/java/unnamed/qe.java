/* Stand-in for the minified Kotlin Charsets: a is UTF-8. */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class qe {
    private qe() {}

    public static final Charset a = StandardCharsets.UTF_8;
}
