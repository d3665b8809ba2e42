package unnamed;

import java.util.Locale;

public final class StringNormalizer {
    private StringNormalizer() {
    }

    /** Trimmed and lower-cased, so names that differ only in case or outer blanks match; null stays null. */
    public static String normalize(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.US);
    }
}
