/*
 * Runs the trip service under Robolectric against a local HTTPS MockWebServer, checking start, the
 * periodic trip task, location handling, sendRequest's answers and teardown. setUp makes the
 * server's certificate trusted, points the "base" setting at the server and clears the static
 * lastCode and mediaPlayer, which ServiceTask keeps across service instances. Each test builds
 * services through create, which records their controllers so tearDown can destroy any still
 * listed before the server shuts down. Tests branch on driver, read from the package name, because
 * the driver build listens for locations and posts them while the passenger build does not.
 */
package ru.edu.talvelor.edu_passenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the service as the passenger app (mvn test) or the driver app (mvn test -Pdriver) against
 * a MockWebServer over HTTPS in the API server's place.
 */
@RunWith(RobolectricTestRunner.class)
public class EduAlertsServiceTest {
    private final MockWebServer server = new MockWebServer();
    private final List<ServiceController<EduAlertsService>> controllers = new ArrayList<>();
    private Context context;
    private boolean driver;

    @Before
    public void setUp() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        // HTTPS connections opened through HttpsURLConnection get a socket factory that trusts the
        // server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        // Answers every call that a test does not queue an answer for.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setBody("{\"code\":1}"));
        server.start();
        context = RuntimeEnvironment.getApplication();
        driver = context.getPackageName().equals("ru.edu.talvelor.edu_driver");
        // commit writes the values before the service reads them. The base ends in two slashes,
        // and sendRequestChecksTheBaseAndTheAnswer still expects the request path to be /trip.
        preferences().edit().putBoolean("active", true).putString("token", "t0k")
                .putString("base", "https://localhost:" + server.getPort() + "//").commit();
        // These statics outlive each test, so without the reset a code from an earlier test would
        // make the first answer here play an alert.
        EduAlertsService.lastCode = null;
        EduAlertsService.mediaPlayer = null;
    }

    @After
    public void tearDown() throws Exception {
        // Destroying each service releases its wake lock and stops its task before the next test.
        // destroyAndTimeoutUndoTheSetup removes the controller it destroys itself, so that service
        // is not destroyed twice.
        for (ServiceController<EduAlertsService> controller : controllers) {
            controller.destroy();
        }
        server.shutdown();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("edu", Context.MODE_PRIVATE);
    }

    private ServiceController<EduAlertsService> create() {
        ServiceController<EduAlertsService> controller = Robolectric.buildService(EduAlertsService.class).create();
        controllers.add(controller);
        return controller;
    }

    /** Delivers a start command as Android does, returning what the service answers. */
    private int start(EduAlertsService service) {
        // The intent carries no extras, flags are 0 and the start id is 1.
        return service.onStartCommand(new Intent(context, EduAlertsService.class), 0, 1);
    }

    private LocationManager allowLocation() {
        // Granting fine location and enabling both providers lets the driver build register for
        // gps and network updates.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled("gps", true);
        shadowOf(locationManager).setProviderEnabled("network", true);
        return locationManager;
    }

    /**
     * Only latitude and time vary: in the driver test, the fix at latitude 55.7 has time 2000 and
     * so is newer than the one at 10.0 with time 1000.
     */
    private static Location fix(double lat, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(37.6);
        location.setTime(time);
        return location;
    }

    @Test
    public void activeStartGoesForegroundWithOneWakeLockAndOneTask() throws Exception {
        EduAlertsService service = create().get();
        assertEquals(Service.START_STICKY, start(service));
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(driver ? "\u041d\u0430 \u043b\u0438\u043d\u0438\u0438" : "\u0421\u043b\u0435\u0434\u0438\u043c \u0437\u0430 \u043f\u043e\u0435\u0437\u0434\u043a\u043e\u0439",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("EDU:activeTrip", shadowOf(wakeLock).getTag());

        // A repeated start must return the same answer and reuse the held wake lock, so the latest
        // wake lock is still the first one.
        assertEquals(Service.START_STICKY, start(service));
        assertEquals(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        // A second task would call at once; the one task waits 5 s.
        assertNull(server.takeRequest(2, TimeUnit.SECONDS));
    }

    @Test
    public void inactiveStartStopsTheService() {
        preferences().edit().putBoolean("active", false).commit();
        EduAlertsService service = create().get();
        assertEquals(Service.START_NOT_STICKY, start(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tripTaskSurvivesAFailedRunAndAlertsOnAChangedCode() throws Exception {
        // MediaInfo(1000, 0) gives the notification sound a 1000 ms duration and no preparation
        // delay, so MediaPlayer.create on that URI succeeds in the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setting a player beforehand lets the test check that a changed code releases the
        // previous player.
        MediaPlayer earlier = new MediaPlayer();
        EduAlertsService.mediaPlayer = earlier;
        // Traced: run one gets code 1 and only records it, because previous is null; run two gets
        // 500, sendRequest throws, the task logs it, and lastCode stays 1; run three gets code 2,
        // which differs from 1, so the earlier player is released and a new one started. Later
        // runs get the fail-fast code 1.
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"code\":2}"));
        EduAlertsService service = create().get();
        start(service);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET /trip HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer t0k", request.getHeader("Authorization"));
        // Each wait of 10 s covers the task's 5 s delay between runs.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(1), EduAlertsService.lastCode);
        assertEquals(earlier, EduAlertsService.mediaPlayer);
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        // The task's single thread runs this only after that run has ended.
        service.executorService.submit(() -> { }).get();
        assertEquals(Integer.valueOf(2), EduAlertsService.lastCode);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlier).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(EduAlertsService.mediaPlayer).getState());
    }

    @Test
    public void driverKeepsTheNewestFixAndPostsIt() throws Exception {
        LocationManager locationManager = allowLocation();
        EduAlertsService service = create().get();
        start(service);
        if (!driver) {
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
            return;
        }
        // The service itself is the one listener on each provider.
        assertEquals(List.of(service), shadowOf(locationManager).getLocationUpdateListeners("gps"));
        assertEquals(List.of(service), shadowOf(locationManager).getLocationUpdateListeners("network"));
        // The newer fix arrives first and the older second; the assertion after idle requires the
        // service to keep the fix with the later time, latitude 55.7.
        shadowOf(locationManager).simulateLocation(fix(55.7, 2000));
        shadowOf(locationManager).simulateLocation(fix(10.0, 1000));
        // Runs the location callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55.7, service.lastLocation.getLatitude(), 0);

        // The first request is not checked; the test checks the next one, which starts after the
        // fix is stored and so carries it as a POST body.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /trip HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(55.7, body.getDouble("lat"), 0);
        assertEquals(37.6, body.getDouble("lon"), 0);
    }

    @Test
    public void sendRequestChecksTheBaseAndTheAnswer() throws Exception {
        EduAlertsService service = create().get();
        // Traced: a 200 answer returns its body; a 500 throws "API unavailable" and leaves active
        // true; a 401 throws, sets active false and posts a stop to the main looper, which idle
        // then runs.
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", service.sendRequest("/trip", null));
        assertEquals("/trip", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("API unavailable", assertThrows(IllegalStateException.class, () -> service.sendRequest("/trip", null)).getMessage());
        assertTrue(preferences().getBoolean("active", false));

        server.enqueue(new MockResponse().setResponseCode(401));
        assertThrows(IllegalStateException.class, () -> service.sendRequest("/trip", null));
        assertFalse(preferences().getBoolean("active", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A plain http base is refused with IllegalArgumentException before any request goes out,
        // so the count stays at the three requests above.
        preferences().edit().putString("base", "http://localhost:" + server.getPort()).commit();
        assertThrows(IllegalArgumentException.class, () -> service.sendRequest("/trip", null));
        // The service was created but never started, so no trip task adds requests to this count.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void destroyAndTimeoutUndoTheSetup() {
        LocationManager locationManager = allowLocation();
        ServiceController<EduAlertsService> controller = create();
        EduAlertsService service = controller.get();
        start(service);
        controller.destroy();
        controllers.remove(controller);
        // Destroy must release the wake lock, shut the executor down and drop the location
        // listeners.
        assertFalse(service.wakeLock.isHeld());
        assertTrue(service.executorService.isShutdown());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        EduAlertsService timedOut = create().get();
        start(timedOut);
        // A timeout clears active, so a later start stops the service at once, and the service
        // stops itself.
        timedOut.onTimeout(1, 1);
        assertFalse(preferences().getBoolean("active", true));
        assertTrue(shadowOf(timedOut).isStoppedBySelf());
    }
}
