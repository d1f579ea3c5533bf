/*
 * Keeps one logger per name in a shared table and prints enabled messages to standard output,
 * prefixed with that name. A new logger starts at level 1, errors only. Each level turns on itself
 * and every level below it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Console logger per name. Levels: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 trace.
 */
public final class Logger {
    private static final Hashtable loggers = new Hashtable();

    public boolean errorEnabled, infoEnabled, debugEnabled, traceEnabled;

    private boolean warnEnabled;

    private final String name;

    private Logger(String name) {
        this.name = name;
        // The level set here applies only to a newly created logger, not to one fetched again by
        // name.
        setLevel((byte) 1);
    }

    /**
     * Synchronized so two callers asking for the same name get the same instance.
     */
    public static synchronized Logger getLogger(String name) {
        Logger l = (Logger) loggers.get(name);
        if (l == null) {
            l = new Logger(name);
            loggers.put(name, l);
        }
        return l;
    }

    public void setLevel(byte level) {
        // Levels are cumulative: for example, 3 enables error, warn and info but not debug or
        // trace; 0 or any negative value turns all of them off.
        errorEnabled = level >= 1;
        warnEnabled = level >= 2;
        infoEnabled = level >= 3;
        debugEnabled = level >= 4;
        traceEnabled = level >= 5;
    }

    public void log(String message) {
        // Prints without checking any level; the level methods do that check.
        System.out.println(name + ": " + message);
    }

    public void log(String message, Throwable t) {
        // With a null throwable the message ends in " null" and no stack trace is printed.
        log(message + " " + t);
        if (t != null) t.printStackTrace();
    }

    public void error(String message) {
        if (errorEnabled) log(message);
    }

    public void error(String message, Throwable t) {
        if (errorEnabled) log(message, t);
    }

    public void warn(String message) {
        if (warnEnabled) log(message);
    }

    public void info(String message) {
        if (infoEnabled) log(message);
    }

    public void debug(String message) {
        if (debugEnabled) log(message);
    }

    public void debug(String message, Throwable t) {
        if (debugEnabled) log(message, t);
    }

    public void trace(String message) {
        if (traceEnabled) log(message);
    }
}
