package strings;

/** Headings that carry a count. */
public final class Plurals {
    private Plurals() {}

    /** The count between the given prefix and suffix, e.g. "🛰️ 3 أخبار جديدة". */
    public static String format(int count, String prefix, String suffix) {
        return prefix + count + suffix;
    }
}
