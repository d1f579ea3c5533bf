/*
 * Fills in, once, the product id from the config and a device id, creating and storing a device id
 * when none is set yet. Until init runs, the getters return 0 and null.
 */
package unnamed;

import java.util.Random;

/**
 * Product id of this build (39 = trial edition) and a device id kept across runs.
 */
public final class DeviceInfo {
    private static boolean ready;
    private static int productId;
    private static String deviceId;

    public static synchronized void init() {
        // Synchronized and guarded by the flag, so repeated or concurrent calls load only once.
        if (ready) return;
        AppConfig cfg = AppConfig.getInstance();
        try {
            // A missing or non-numeric property leaves the product id at 0.
            productId = Integer.parseInt(cfg.getProperty("product_id"));
        } catch (Exception e) {
            productId = 0;
        }
        deviceId = cfg.getLocalProperty("device_id");
        if (deviceId == null) {
            // A new id is the current time in base 36 followed by a random long in base 36.
            deviceId = Long.toString(System.currentTimeMillis(), 36) + Long.toString(Math.abs(new Random().nextLong()), 36);
            cfg.setProperty("device_id", deviceId);
        }
        ready = true;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static int getProductId() {
        return productId;
    }
}
