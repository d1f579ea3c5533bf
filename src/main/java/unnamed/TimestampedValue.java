package unnamed;

/*
	a value with its creation time
	ex.: status message
*/
public final class TimestampedValue
{
	// the string value of the timestamped value
	public String text;
	
	// creation timestamp
	public long timestamp;
	
	// empty constructor
	public TimestampedValue()
	{
		// This constructor leaves timestamp at 0.
		text = "";
	}
	
	public TimestampedValue(String text)
	{
        this.text = text;
        // Milliseconds since the epoch, taken when this value is created.
        this.timestamp = System.currentTimeMillis();
	}
	
	public final String toString()
	{
		return text + ", timestamp: " + timestamp;
	}
}
