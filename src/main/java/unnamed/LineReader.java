package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Line access over a Reader.
 */
public final class LineReader {
    private final Reader in;

    public LineReader(Reader in) {
        this.in = in;
    }

    /**
     * The next line without its "\r\n" or "\n", or null at the end.
     */
    public String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') sb.append((char) c);
        if (c == -1 && sb.length() == 0) return null;
        int n = sb.length();
        if (n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
        return sb.toString();
    }
}
