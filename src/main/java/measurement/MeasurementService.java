/*
 * Holds the service's components in public fields. The two static checks throw
 * IllegalStateException before a component is used: when it is absent, or when it is present but
 * not yet initialized.
 */
package measurement;

import android.content.Context;
import com.google.android.gms.common.util.Clock;
import metadata.MetadataStore;
import storage.Storage;

public class MeasurementService {
    public Scheduler scheduler;
    public Controller controller;
    public Storage storage;
    public Clock clock;
    public Context context;
    public MetadataStore metadataStore;
    public EventRegistry registry;
    public Reporter reporter;
    public Preferences preferences;

    public static void checkComponent(Object component) {
        if (component == null) throw new IllegalStateException("Component not created");
    }

    /**
     * checkComponent runs first, so a null component fails with Component not created rather than
     * a NullPointerException on initialized.
     */
    public static void checkInitialized(Component component) {
        checkComponent(component);
        if (!component.initialized) throw new IllegalStateException("Component not initialized");
    }
}
