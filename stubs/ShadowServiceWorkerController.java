/*
 * STAND-IN for the WebView provider's ServiceWorkerController, which Robolectric (the Android host here)
 * does not have: getInstance() throws there. This shadow answers with a controller that takes Capacitor's
 * client and has no service workers to hand it. Applied by the example and the tests, as the host's part.
 */
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
