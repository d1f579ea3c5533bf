package unnamed;

import java.util.Random;

/**
 * Product id of this build (39 = trial edition) and a device id kept across runs.
 */
public final class DeviceInfo {
    private static final String[] IMEI_KEYS = { "com.nokia.mid.imei", "com.sonyericsson.imei", "phone.imei",
            "com.samsung.imei", "com.siemens.imei", "com.motorola.IMEI" };

    private static boolean ready;
    private static int productId;
    private static String deviceId;

    public static synchronized void init() {
        if (ready) return;
        AppConfig cfg = AppConfig.getInstance();
        try {
            productId = Integer.parseInt(cfg.getProperty("product_id"));
        } catch (Exception e) {
            productId = 0;
        }
        for (int i = 0; i < IMEI_KEYS.length && deviceId == null; i++) {
            String id = System.getProperty(IMEI_KEYS[i]);
            if (id != null && id.length() > 0) deviceId = id;
        }
        if (deviceId == null) deviceId = cfg.getLocalProperty("device_id");
        if (deviceId == null) {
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
