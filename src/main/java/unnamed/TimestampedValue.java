package unnamed;

/*
	a value with its creation time
	ex.: status message
*/
public final class TimestampedValue
{
	// the string value of the timestamped value
	public String name;
	
	// creation timestamp
	public long timestamp;
	
	// empty constructor
	public TimestampedValue()
	{
		// This constructor leaves timestamp at 0.
		name = "";
	}
	
	public TimestampedValue(String name)
	{
        this.name = name;
        // Milliseconds since the epoch, taken when this value is created.
        this.timestamp = System.currentTimeMillis();
	}
	
	public final String toString()
	{
		return name + ", timestamp: " + timestamp;
	}
}
