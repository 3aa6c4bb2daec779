/* Stand-in for the minified Kotlin io helper readText(Reader). */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class ty0 {
    private ty0() {}

    public static String N(Reader reader) throws IOException {
        final StringBuilder out = new StringBuilder();
        final char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) out.append(buffer, 0, n);
        return out.toString();
    }
}
