/* Stand-in for the minified Kotlin text helpers (trim, contains). */
package unnamed;

public final class xb1 {
    private xb1() {}

    public static CharSequence x0(CharSequence text) {
        // Drops chars up to U+0020, not Kotlin's Unicode whitespace.
        return text.toString().trim();
    }

    public static boolean d0(CharSequence text, boolean ignoreCase, CharSequence part) {
        final String t = text.toString();
        final String p = part.toString();
        for (int i = 0; i + p.length() <= t.length(); i++) {
            if (t.regionMatches(ignoreCase, i, p, 0, p.length())) return true;
        }
        return false;
    }
}
