package unnamed;

/*
    single static key:

    CipherKey.init(key).encrypt(plain)
*/
public final class CipherKey
{
	// key cipher
	private KeyedCipher cipher;

	// instance
	private static CipherKey instance;
	
	// private constructor
	private CipherKey(String key)
	{
		cipher = new KeyedCipher(key);
	}
	
	/**
	    Gets the instance from anywhere
	    if null exception thrown
	*/
	public static synchronized CipherKey getInstance()
	{
		// Throws SecurityException until init has been called once.
		if (instance == null)
			throw new SecurityException("No key is set");
		
		return instance;
	}
	
	/**
		Initializes the instance from within the boot.
		Once set, the key is not replaced by later calls
	*/
	public static synchronized CipherKey init(String key)
	{
		// Later calls ignore their key and return the first instance.
		if (instance == null)
			instance = new CipherKey(key);

		return instance;
	}
	
	/**
		Encrypts a string
	*/
	public final byte[] encrypt(String plain)
	{
		return cipher.encrypt(plain);
	}
}
