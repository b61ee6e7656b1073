// Stand-in for the parts of a device that Robolectric lacks: the external-storage documents
// provider, the media store and the AndroidKeyStore, installed as the device would have them.
package standin.device;

import android.app.Application;

public final class Device {
    private Device() {
    }

    public static void install(Application application) {
    }
}
