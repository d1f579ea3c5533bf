/*
 * Lets a service supply its login descriptor, handle replies and offer settings.
 */
package unnamed;

public interface ServiceHandler {
    String getServiceName();
    ServiceDescriptor getDescriptor();
    ImageProvider handle(ServiceDescriptor data, ServiceEntry entry);
    ImageProvider getSettingsItem();
}
