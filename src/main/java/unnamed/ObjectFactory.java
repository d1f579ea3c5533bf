/*
 * Lazily created singleton whose static creators return a new Document or a new DocumentCodec on
 * every call, without needing getInstance.
 */
package unnamed;

public final class ObjectFactory {

    private static ObjectFactory instance;

    private ObjectFactory() {}

    public synchronized static ObjectFactory getInstance() {
        if (instance == null) {
            instance = new ObjectFactory();
        }
        return instance;
    }

    public static Document newRecord() {
        return new Document();
    }
    
    public static DocumentCodec newCodec() {
    	return new DocumentCodec();
    }

}
