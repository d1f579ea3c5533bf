/*
 * Reads tokens from text one at a time, treating each character of delims as a separator and
 * skipping runs of them, so "en--GB" with "-_" gives "en" and "GB". countTokens counts what is
 * left without moving pos.
 */
package unnamed;

import java.util.NoSuchElementException;

/**
 * Splits a string at any character of delims; empty tokens are skipped.
 */
public final class Splitter {
    private final String text;
    private final String delims;
    private int pos;

    public Splitter(String text, String delims) {
        this.text = text;
        this.delims = delims;
    }

    private int skip(int i) {
        while (i < text.length() && delims.indexOf(text.charAt(i)) >= 0) i++;
        return i;
    }

    public int countTokens() {
        int n = 0;
        int i = skip(pos);
        while (i < text.length()) {
            n++;
            while (i < text.length() && delims.indexOf(text.charAt(i)) < 0) i++;
            i = skip(i);
        }
        return n;
    }

    public boolean hasMoreTokens() {
        return skip(pos) < text.length();
    }

    public String nextToken() {
        int start = skip(pos);
        // Throws once no token is left, e.g. on an empty string.
        if (start >= text.length()) throw new NoSuchElementException();
        int end = start;
        while (end < text.length() && delims.indexOf(text.charAt(end)) < 0) end++;
        pos = end;
        return text.substring(start, end);
    }
}
