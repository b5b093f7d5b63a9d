package app.dordalor.luck;

import android.content.Context;

import com.getcapacitor.CapConfig;

/**
 * Resolves the CPTN API base URL from the `cptn.apiBase` key of the
 * Capacitor config.
 */
public final class CptnApi {
    // Fallback used when the `cptn.apiBase` key is missing or empty.
    private static final String FALLBACK = "https://backend.example";
    private static final String KEY = "cptn.apiBase";

    private static String cached;

    private CptnApi() {}

    /** Origin (no trailing slash) of CPTN's API, never null/empty. */
    public static String base(Context ctx) {
        // The first resolved value is kept for the process lifetime; later config changes are not
        // seen.
        if (cached != null) return cached;
        String v = null;
        try {
            CapConfig cfg = CapConfig.loadDefault(ctx);
            v = cfg.getString(KEY, null);
        } catch (Throwable ignored) {
        }
        if (v == null || v.trim().isEmpty()) v = FALLBACK;
        v = v.trim().replaceAll("/+$", "");
        cached = v;
        return cached;
    }
}
