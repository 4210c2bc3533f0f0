package ly.img.android;

import android.app.Application;
import android.content.res.Resources;

/**
 * Entry point of the SDK: the app calls init once with its application.
 */
public class PESDK {
    private static Application application;

    /**
     * Must run before getAppResource, which dereferences the stored application and throws until
     * init has run. A later call replaces it.
     */
    public static void init(Application application) {
        PESDK.application = application;
    }

    public static Resources getAppResource() {
        return application.getResources();
    }
}
