/*
 * Three levels, info, warning and error, each take a caller tag with either a message or a
 * Throwable; isLogging and setLogging hold an on/off switch.
 */
package ca.raldaro.plaympe.adapter;

/**
 * Log sink used through PMPELogger.
 */
public interface LoggingAdapter {

    public void setup();

    public void info(String tag, String message);

    public void info(String tag, Throwable exception);

    public void warning(String tag, String message);

    public void warning(String tag, Throwable exception);

    public void error(String tag, String message);

    public void error(String tag, Throwable exception);

    public boolean isLogging();

    public void setLogging(boolean isLogging);
}
