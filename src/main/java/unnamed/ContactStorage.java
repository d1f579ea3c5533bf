/*
 * Static helpers keep one Document per RMS record store. save encodes the Document with the codec,
 * and write places the bytes in record 1. load parses record 1 back, and delete removes the whole
 * store. Each call opens and closes the store itself.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps one Document as the single record of an RMS store.
 */
public final class ContactStorage {
    public static void save(String store, Document d) throws RecordStoreException, IOException, MessageException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectFactory.newCodec().write(d, out);
        write(store, out.toByteArray());
    }

    /**
     * Creates the store if needed and replaces its first record.
     */
    static void write(String store, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // RMS record ids start at 1, and this method adds a record only to an empty store, so
            // a later save replaces record 1 in place.
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
        } finally {
            // The store is closed in finally, so it does not stay open when setRecord or addRecord
            // fails.
            rs.closeRecordStore();
        }
    }

    /**
     * Null when the store or record is missing or does not parse.
     */
    public static Document load(String store) throws RecordStoreException {
        RecordStore rs;
        try {
            // Opening with false means load never creates a missing store.
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            if (rs.getNumRecords() == 0) return null;
            // Only I/O and parse errors become null; a RecordStoreException, for example from
            // getRecord, is thrown to the caller.
            return ObjectFactory.newCodec().parse(new ByteArrayInputStream(rs.getRecord(1)));
        } catch (IOException e) {
            return null;
        } catch (MessageException e) {
            return null;
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void delete(String store) throws RecordStoreException {
        try {
            // Deleting a store that does not exist is not an error.
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
            // nothing stored
        }
    }
}
