/*
 * Keeps a foreground service running only while the "active" preference is true. onStartCommand
 * checks that flag, posts the notification, and on the first start takes a partial wake lock,
 * subscribes to gps and network locations in the driver package, and schedules a ServiceTask on a
 * single thread. onLocationChanged keeps the newest fix in lastLocation for other threads to read.
 * sendRequest makes authorised HTTPS calls from the stored "base" and "token" values and turns the
 * service off on a 401. onDestroy and onTimeout undo the setup.
 */
package ru.edu.talvelor.edu_passenger;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.AlertsSupport;
import unnamed.CloseUtils;
import unnamed.Equality;
import unnamed.Failures;
import unnamed.LazyValue;
import unnamed.ListUtils;
import unnamed.ServiceInitializer;
import unnamed.ServiceTask;
import unnamed.TextCharsets;

/**
 * Foreground service that keeps a trip active: it holds a wake lock, tracks the location in the
 * driver app and runs a periodic task while the "active" flag is set.
 */
public final class EduAlertsService extends Service implements LocationListener {
    public static MediaPlayer mediaPlayer;
    public static Integer lastCode;
    public static final AlertsSupport INSTANCE = new AlertsSupport(14);

    public LocationManager locationManager;
    /**
     * Written by the location listener on the main looper; volatile so other threads see the
     * latest fix.
     */
    public volatile Location lastLocation;
    /**
     * Guards the one-time setup in onStartCommand, so a repeated start command never takes a
     * second wake lock or schedules a second periodic task.
     */
    public volatile boolean tripStarted;
    public PowerManager.WakeLock wakeLock;

    public final LazyValue preferencesDelegate = new LazyValue(new ServiceInitializer(this, 0));
    /**
     * A single thread means runs of the scheduled task never overlap.
     */
    public final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    public final LazyValue apiDelegate = new LazyValue(new ServiceInitializer(this, 1));

    public final SharedPreferences getPreferences() {
        return (SharedPreferences) this.preferencesDelegate.getValue();
    }

    /**
     * Returns the response body as text. It sends a POST with a JSON body when body is non-null
     * and otherwise uses the connection's default GET. Any status outside 200–299 throws
     * IllegalStateException.
     */
    public final String sendRequest(String path, JSONObject body) throws IOException {
        String base = this.getPreferences().getString("base", "");
        // drop trailing slashes from the configured base address
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') {
            end--;
        }
        String baseUrl = base.substring(0, end);
        // The scheme must be exactly "https". An empty or scheme-less base gives a null scheme and
        // also takes this branch.
        if (!Equality.areEqual(Uri.parse(baseUrl).getScheme(), "https")) {
            Failures.fail("Failed requirement.");
            return null;
        }
        URLConnection urlConnection = new URL(baseUrl + path).openConnection();
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        String response;
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx response falls into the non-2xx check and
            // throws.
            connection.setInstanceFollowRedirects(false);
            // A missing token still sends the header, as "Bearer " with nothing after it.
            connection.setRequestProperty("Authorization", "Bearer " + this.getPreferences().getString("token", ""));
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream outputStream = connection.getOutputStream();
                try {
                    String json = body.toString();
                    byte[] bytes = json.getBytes(TextCharsets.DEFAULT);
                    outputStream.write(bytes);
                } catch (Throwable e) {
                    // Closes the stream without hiding the write error, then rethrows it. The
                    // normal path closes it below.
                    CloseUtils.closeFinally(outputStream, e);
                    throw e;
                }
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            // A 401 clears "active", so the next onStartCommand stops the service. It also posts
            // ServiceTask kind 5 to the main thread. Because 401 is outside 2xx, the call then
            // still throws.
            if (responseCode == 401) {
                this.getPreferences().edit().putBoolean("active", false).apply();
                new Handler(this.getMainLooper()).post(new ServiceTask(this, 5));
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("API unavailable");
            }
            InputStream inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, TextCharsets.DEFAULT);
            BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
            try {
                StringWriter stringWriter = new StringWriter();
                char[] buffer = new char[8192];
                // Reads in 8192-char chunks until read returns -1 at end of stream.
                int read = reader.read(buffer);
                while (read >= 0) {
                    stringWriter.write(buffer, 0, read);
                    read = reader.read(buffer);
                }
                response = stringWriter.toString();
            } catch (Throwable e) {
                CloseUtils.closeFinally(reader, e);
                throw e;
            }
            reader.close();
        } catch (Throwable th) {
            // The connection is disconnected on both the failure and the success path.
            connection.disconnect();
            throw th;
        }
        connection.disconnect();
        return response;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Older fixes are ignored. A fix with an equal timestamp replaces the stored one.
        if (lastLocation == null || location.getTime() >= lastLocation.getTime()) {
            lastLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        AlertsSupport.setUp(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        this.tripStarted = false;
        try {
            // Releases the lock only if it is still held. Exceptions are swallowed so the rest of
            // the teardown always runs.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        // Interrupts a running task and cancels future runs of the periodic task.
        this.executorService.shutdownNow();
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When inactive, the service stops and returns START_NOT_STICKY (2), so the system does
        // not recreate it.
        if (!getPreferences().getBoolean("active", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            String packageName = getPackageName();
            // The driver package gets a different notification text and is the only one that
            // tracks location.
            boolean isDriver = packageName.endsWith("edu_driver");
            startForeground(10, AlertsSupport.buildNotification(this, isDriver ? "\u041d\u0430 \u043b\u0438\u043d\u0438\u0438" : "\u0421\u043b\u0435\u0434\u0438\u043c \u0437\u0430 \u043f\u043e\u0435\u0437\u0434\u043a\u043e\u0439"));
        } catch (Exception e) {
            // If the service cannot enter the foreground, the error is logged and the service
            // stops instead of running in the background.
            Log.e("EDUAlerts", "Foreground service could not start", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!this.tripStarted) {
            this.tripStarted = true;
            // This is a partial wake lock with a timeout of 21,600,000 ms (6 hours), so it
            // releases itself even if onDestroy never runs.
            PowerManager.WakeLock newWakeLock = ((PowerManager) getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EDU:activeTrip");
            newWakeLock.acquire(21600000L);
            this.wakeLock = newWakeLock;
            String packageName2 = getPackageName();
            // Either fine or coarse permission is enough; a result of 0 means PERMISSION_GRANTED.
            if (packageName2.endsWith("edu_driver") && (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 || checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0)) {
                this.locationManager = getSystemService(LocationManager.class);
                for (String provider : ListUtils.listOf(new String[]{"gps", "network"})) {
                    try {
                        // Each provider is registered on its own. A disabled provider is skipped,
                        // and an exception for one does not stop the other. Updates come at most
                        // every 5000 ms or 5 m and are delivered on the main looper.
                        if (locationManager != null && locationManager.isProviderEnabled(provider)) {
                            locationManager.requestLocationUpdates(provider, 5000L, 5.0F, this, Looper.getMainLooper());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // The first run starts at once. Each later run begins 5 seconds after the previous one
            // ends.
            this.executorService.scheduleWithFixedDelay(new ServiceTask(this, 0), 0L, 5L, TimeUnit.SECONDS);
            // START_STICKY (1) asks the system to recreate the service if it is killed. Later
            // start commands skip the setup above.
            return START_STICKY;
        }
        return START_STICKY;
    }

    @Override // android.app.Service
    public void onTimeout(int startId, int fgsType) {
        // Clearing "active" before stopping makes any later start command stop at once instead of
        // restarting the trip.
        this.getPreferences().edit().putBoolean("active", false).apply();
        stopSelf();
    }
}
