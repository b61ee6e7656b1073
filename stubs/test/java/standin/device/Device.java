// Stand-in for the parts of a device that Robolectric lacks: the external-storage documents
// provider, the media store and the AndroidKeyStore, installed as the device would have them.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class Device {
    private Device() {
    }

    public static void install(Application application) {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(new AndroidKeyStoreProvider());
        // The device lists its shared storage volume among its external directories.
        ShadowEnvironment.addExternalDir("emulated");
        // The package manager knows which package runs under the app's uid.
        shadowOf(application.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), application.getPackageName());
        // All-files access starts as not granted; the settings page grants it (see Host).
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), application.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ProviderInfo documents = new ProviderInfo();
        documents.authority = ExternalStorageProvider.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        documents.packageName = "com.android.externalstorage";
        documents.name = ExternalStorageProvider.class.getName();
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(documents);
        // Listed as a documents provider, as DocumentsContract.isDocumentUri asks the package manager.
        shadowOf(application.getPackageManager()).addOrUpdateProvider(documents);
        shadowOf(application.getPackageManager()).addIntentFilterForProvider(new ComponentName(documents.packageName, documents.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStoreProvider.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);
        java.io.File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // The storage manager lists it as the primary volume.
        shadowOf(application.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("emulated;0", storage, storage,
                "Internal storage", true, false, true, false, false, 0, android.os.Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
        // The storage volume reports the size and free space of the disk it lives on.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), (int) (storage.getFreeSpace() / 4096),
                (int) (storage.getUsableSpace() / 4096));
    }
}
