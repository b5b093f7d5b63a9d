package app.dordalor.luck;

import android.webkit.*;

import org.robolectric.annotation.*;

/** The host's part: Robolectric has no WebView provider, so Bridge gets a plain controller. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static final class Plain extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    @Implementation
    public static ServiceWorkerController getInstance() { return new Plain(); }
}
