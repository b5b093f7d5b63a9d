package app.dordalor.luck;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

// Bridge WebView client that ignores HTTP errors instead of passing them to
// the default bridge handling.
public class CptnWebViewClient extends BridgeWebViewClient {

    public CptnWebViewClient(Bridge bridge) {
        super(bridge);
    }

    /**
     * Overridden without calling super, so HTTP error responses never reach BridgeWebViewClient's
     * handling.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // No-op on purpose.
    }
}
