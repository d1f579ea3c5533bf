package unnamed;

import java.util.Enumeration;

/*

    Application settings
    key - value coupled

	(singleton)

	defaults come from the jar, the locally stored
		user properties override them
*/
public final class AppConfig
{
	// system settings for the app
	private final PropertyTable defaults;

	// user defined properties
	private final PropertyTable localProps;

	// app config instance
	private static AppConfig instance;

    private Logger log = Logger.getLogger(this.getClass().getName());
	
	// hidden constructor
	private AppConfig()
	{
        // The local record is loaded first and the jar defaults second. Afterwards every local key
        // is copied over the defaults, so user values win. A failed load is logged and
        // construction goes on.
        defaults = new PropertyTable();
        localProps = new PropertyTable();

		// try to read already saved parameters from the cellphone
		try
		{
			localProps.loadRecord("local_prop");
		}
		catch (Exception ex)
		{
            if (log.errorEnabled)
                log.log("Couldn't load system config file from phone. Record name: local_prop", ex);
		}

        // Load the default
		try
		{
			defaults.load(getClass().getResourceAsStream("/config/gw.conf"));
		}
		catch (Exception ex)
		{
            if (log.errorEnabled)
                log.log("Couldn't load system config file from jar. Path: /config/gw.conf", ex);

		}

        // local properties override the defaults
        Enumeration keys = localProps.keys();

        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();

            // give it over
            defaults.put(key, localProps.get(key));
        }
	}
	
	public static synchronized AppConfig getInstance()
	{
		if (instance == null)
			instance = new AppConfig();
		
		return instance;
	}

    /**
     * Returns the merged value. getLocalProperty sees only user-stored keys.
     */
    public final String getProperty(String key)
    {
        return defaults.get(key);
    }

    public final String getLocalProperty(String key)
    {
        return localProps.get(key);
    }

    public final String[] getSplitProperty(String name, String delim)
    {
        // Uses the singleton, which is this instance once it has been created.
        return splitValue(getInstance().getProperty(name), delim);
    }

    /**
     * A null value gives a one-element array holding null, and so does an empty string. A
     * non-empty value with no tokens becomes the only element.
     */
    public final String[] splitValue(String value, String delim)
    {
        String[] array = new String[1];

        if (value != null)
        {
            // split it up and return the array
            Splitter split = new Splitter(value, delim);

            if (split.countTokens() > 0)
            {
                array = new String[split.countTokens()];
                int i = 0;

                while (split.hasMoreTokens())
                    array[i++] = split.nextToken();
            }
            else if (value.length() > 0)
            {
                array[0] = value;
            }
        }
        else if (log.errorEnabled)
        {
            log.warn("splitValue: Value is NULL");
        }

        return array;
    }
	
	/**
	*	Sets a property in the properties file and saves it to the cellphone
	*	if the value is null it wont be saved
	*/
	public final void setProperty(String key,
								  String value)
	{
		// The value is put in both the merged and the local set, then the whole local record is
		// rewritten. If the save fails, the in-memory value stays set.
		if (key != null && value != null)
		{
            // we set it in memory
            defaults.put(key, value);

			// we have to store and save it in the medium
			localProps.put(key, value);

			try
			{
				// okay lets save 'em
				localProps.saveRecord("local_prop");
            }
            catch (Exception ex)
            {
                if (log.errorEnabled)
                    log.log("Couldn't store props locally. Key=" + key + ", value=" + value,ex);
            }
		}
        else if (log.errorEnabled)
        {
            log.warn("setProperty: Key or value is NULL, key=" + key + ", value=" + value);
        }
	}
}
