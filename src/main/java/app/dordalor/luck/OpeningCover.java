/*
 * Covers the activity with an opaque full-screen overlay, showing a spinner and a loading line
 * while a WebView loads, and hides it once the page has a .shell or #load element. attach builds
 * the overlay once and starts a 500 ms polling chain on a main-thread handler. Each poll runs a
 * JavaScript probe and then either reveals the cover or reschedules itself. reveal can also be
 * called from outside: it marks the cover revealed and posts a CoverAction with code 1, and hide
 * cancels all pending callbacks.
 */
package app.dordalor.luck;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * OpeningCover — غطاء الافتتاح.
 * يُكشف حين تظهر .shell أو #load في الصفحة؛ كل 20 ث بلا ذلك يُستدعى onGiveUp ويستمر الفحص.
 */
public class OpeningCover {

    /**
     * The probe returns '1' or '0' and maps any script error to '0'; evaluateJavascript hands the
     * value back JSON-encoded, with quotes, hence the contains check in poll.
     */
    private static final String IS_OURS =
        "(function(){try{return (document.querySelector('.shell')||document.getElementById('load'))?'1':'0'}catch(e){return '0'}})()";
    private static final long POLL_MS = 500, GIVE_UP_MS = 20000;

    private final Activity activity;
    /**
     * Bound to the main looper, so polls, the give-up callback and hide all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private WebView webView;
    private Runnable onGiveUp;
    private long startedAt = 0;
    /**
     * Set once and never cleared; once it is true, neither poll nor reveal does anything.
     */
    private boolean revealed = false;

    public OpeningCover(Activity activity) { this.activity = activity; }

    public void attach(WebView wv, Runnable giveUp) {
        this.webView = wv;
        this.onGiveUp = giveUp;
        // A second attach only swaps the WebView and the give-up callback; it adds no second
        // overlay and starts no second polling chain.
        if (root != null) return;

        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.parseColor("#05070d"));
        // Clickable and focusable, so touches and focus stop at the overlay instead of reaching
        // the WebView underneath.
        root.setClickable(true);
        root.setFocusable(true);

        // مؤشر + نص في المنتصف.
        LinearLayout center = new LinearLayout(activity);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);

        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        center.addView(spinner);

        TextView text = new TextView(activity);
        text.setText("جاري فتح التطبيق");
        text.setTextColor(Color.parseColor("#e2e8f0"));
        text.setTextSize(16f);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = 48;
        center.addView(text, tp);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        root.addView(center, cp);

        activity.addContentView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startedAt = System.currentTimeMillis();
        handler.postDelayed(new CoverAction(this, 0), POLL_MS);
    }

    private void poll() {
        if (revealed || root == null || webView == null) return;
        // Example: attached at 0 ms, the first poll past 20000 ms (about 20500) runs onGiveUp and
        // restarts the clock, so the next give-up comes near 41000.
        if (System.currentTimeMillis() - startedAt > GIVE_UP_MS) {
            startedAt = System.currentTimeMillis();          // جدّد المهلة
            if (onGiveUp != null) onGiveUp.run();
            handler.postDelayed(new CoverAction(this, 0), POLL_MS);
            return;
        }
        try {
            webView.evaluateJavascript(IS_OURS, v -> {
                if (v != null && v.contains("1")) reveal();
                else handler.postDelayed(new CoverAction(this, 0), POLL_MS);
            });
        } catch (Exception e) {
            // If evaluateJavascript throws, polling simply continues.
            handler.postDelayed(new CoverAction(this, 0), POLL_MS);
        }
    }

    public void reveal() {
        if (root == null || revealed) return;
        revealed = true;
        handler.post(new CoverAction(this, 1));
    }

    private void hide() {
        // A null token removes every pending callback, which ends the polling chain; the overlay
        // is only hidden, so root stays non-null.
        handler.removeCallbacksAndMessages(null);
        root.setVisibility(View.GONE);
    }

    /**
     * Static entry points into poll and hide for code in the same package.
     */
    static void pollCover(OpeningCover cover) { cover.poll(); }

    static void revealCover(OpeningCover cover) { cover.hide(); }
}
