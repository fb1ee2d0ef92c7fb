package unnamed;

import android.location.Location;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import ru.edu.talvelor.edu_passenger.EduAlertsService;

/**
 * The service's tasks. Kind 0 is the periodic trip task; kind 5, posted to the main thread after
 * a 401, stops the service.
 */
public final class ServiceTask implements Runnable {
    private final EduAlertsService service;
    private final int kind;

    public ServiceTask(EduAlertsService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind == 5) {
            this.service.stopSelf();
            return;
        }
        try {
            // With a fix (the driver app) the call POSTs the position; without one it is a GET.
            Location location = this.service.lastLocation;
            JSONObject body = null;
            if (location != null) {
                body = new JSONObject();
                body.put("lat", location.getLatitude());
                body.put("lon", location.getLongitude());
            }
            int code = new JSONObject(this.service.sendRequest("/trip", body)).getInt("code");
            Integer previous = EduAlertsService.lastCode;
            EduAlertsService.lastCode = code;
            // The first answer only records the trip's state; a later change plays the alert.
            if (previous != null && previous != code) {
                if (EduAlertsService.mediaPlayer != null) {
                    EduAlertsService.mediaPlayer.release();
                }
                EduAlertsService.mediaPlayer = MediaPlayer.create(this.service, Settings.System.DEFAULT_NOTIFICATION_URI);
                EduAlertsService.mediaPlayer.start();
            }
        } catch (Exception e) {
            // A run that throws would cancel every later run of scheduleWithFixedDelay.
            Log.w("EDUAlerts", "Trip update failed", e);
        }
    }
}
