/*
 * Keeps string pairs in a Hashtable, filled by load from UTF-8 text read line by line, and written
 * by saveRecord as the same text with backslash and line break escaped. loadRecord reads that text
 * from record 1 of an existing RMS store, so saving and loading gives back the keys, though values
 * lose any leading and trailing spaces.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * String map read from UTF-8 "key=value" lines; blank and "#" lines are skipped and "\n" in a
 * value is a line break. It can also live as one record of an RMS store.
 */
public final class PropertyTable {
    private final Hashtable values = new Hashtable();

    public void load(InputStream in) throws IOException {
        if (in == null) throw new IOException("No stream");
        try {
            LineReader reader = new LineReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // A line whose trimmed text begins with "#" is a comment even if it has "="; a
                // line with no "=" is dropped; a repeated key keeps its last value.
                if (line.trim().startsWith("#") || eq < 0) continue;
                // Key and value are split at the first "=", so "a = b=c" gives key "a" and value
                // "b=c".
                values.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
            }
        } finally {
            in.close();
        }
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash takes the next character as it is, except "n", which becomes a line
            // break; a lone backslash at the end is kept.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') c = '\n';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else sb.append(c);
        }
        return sb.toString();
    }

    public String get(String key) {
        return (String) values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public Enumeration keys() {
        return values.keys();
    }

    public void loadRecord(String store) throws RecordStoreException, IOException {
        // The store must already exist; record 1 is read as the whole table.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            load(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    public void saveRecord(String store) throws RecordStoreException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.write((key + "=" + escape(get(key)) + "\n").getBytes("UTF-8"));
        }
        ContactStorage.write(store, out.toByteArray());
    }
}
