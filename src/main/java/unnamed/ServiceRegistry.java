/*
 * One lazily made, shared table from service name to ServiceHandler; callers fill services
 * directly, and get answers null for a name not put there.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Service name to ServiceHandler.
 */
public final class ServiceRegistry {
    private static ServiceRegistry instance;

    public final Hashtable services = new Hashtable();

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) instance = new ServiceRegistry();
        return instance;
    }

    public ServiceHandler get(String name) {
        return (ServiceHandler) services.get(name);
    }
}
