/* Stand-in for the minified Kotlin collections helpers (toList, takeLast, joinToString). */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class cg {
    private cg() {}

    public static <T> List<T> z0(Iterable<T> items) {
        final List<T> copy = new ArrayList<>();
        for (T item : items) copy.add(item);
        return copy;
    }

    public static <T> List<T> w0(int n, List<T> items) {
        return new ArrayList<>(items.subList(Math.max(0, items.size() - n), items.size()));
    }

    /** Null prefix, postfix or transform mean none; mask marks the defaulted arguments. */
    public static <T> String r0(Iterable<T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function<T, CharSequence> transform, int mask) {
        final StringBuilder out = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (T item : items) {
            // The mask is ignored: a null separator appends "null", where Kotlin's defaulted
            // joinToString uses ", ".
            if (!first) out.append(separator);
            first = false;
            out.append(transform == null ? String.valueOf(item) : transform.apply(item));
        }
        return out.append(postfix == null ? "" : postfix).toString();
    }
}
