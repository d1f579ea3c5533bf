package unnamed;

/**
 * Pairs a service descriptor with the handler that produced it.
 */
public final class ServiceResult {

	public ServiceHandler handler;

	public ServiceDescriptor descriptor;

	/**
	 * Init result data.
	 * 
	 * @param handler
	 * @param descriptor
	 */
	public ServiceResult(final ServiceHandler handler, final ServiceDescriptor descriptor) {
		this.handler = handler;
		this.descriptor = descriptor;
	}

}
