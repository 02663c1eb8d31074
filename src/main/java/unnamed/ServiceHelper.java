/*
 * Promotes a service to the foreground under the fixed id 2001002, which BackgroundServiceTest
 * checks, with the data-sync type.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ServiceHelper {
    /** SDK 29 and later: the foreground type declared in the manifest goes along. */
    public static void startForegroundNotification(Service service, Notification notification) {
        service.startForeground(2001002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
