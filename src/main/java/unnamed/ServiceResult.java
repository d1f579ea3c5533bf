package unnamed;

/**
 * Pairs a service descriptor with the handler that produced it.
 */
public final class ServiceResult {

	public ServiceHandler source;

	public ServiceDescriptor data;

	/**
	 * Init result data.
	 * 
	 * @param source
	 * @param data
	 */
	public ServiceResult(final ServiceHandler source, final ServiceDescriptor data) {
		this.source = source;
		this.data = data;
	}

}
