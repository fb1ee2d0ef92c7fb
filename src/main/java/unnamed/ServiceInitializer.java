package unnamed;

import android.content.Context;

import java.util.function.Supplier;

import ru.edu.talvelor.edu_passenger.EduAlertsService;

/**
 * Computes the service's lazy values. Kind 0 gives the app's settings, whose keys "active",
 * "base" and "token" the app's other screens write; kind 1 gives the API, which is the service
 * itself through its sendRequest.
 */
public final class ServiceInitializer implements Supplier<Object> {
    private final EduAlertsService service;
    private final int kind;

    public ServiceInitializer(EduAlertsService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public Object get() {
        if (this.kind == 0) {
            return this.service.getSharedPreferences("edu", Context.MODE_PRIVATE);
        }
        return this.service;
    }
}
