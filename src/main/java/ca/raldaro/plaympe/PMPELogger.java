/*
 * A singleton logger that forwards every LoggingAdapter call to a delegate chosen once from the
 * "logging.adapter.class" environment property. When that property is missing or empty, a built-in
 * logger that prints to standard output is used instead.
 */
package ca.raldaro.plaympe;

import ca.raldaro.plaympe.adapter.LoggingAdapter;
import ca.raldaro.plaympe.api.APIRuntimeException;

public class PMPELogger implements LoggingAdapter {
  
  private static PMPELogger INSTANCE;
  
  /**
   * Set once in the constructor; every public method delegates to it.
   */
  private LoggingAdapter logger;
  
  public static synchronized PMPELogger getInstance() {
    if ( INSTANCE == null ) {
      INSTANCE = new PMPELogger();
    }
    return INSTANCE;
  }
  
  /**
   * A named class needs a public no-argument constructor, and its setup is called here. The
   * built-in fallback's setup is not called. Reflection failures become APIRuntimeException, and
   * because getInstance assigns only after construction, the next call tries again.
   */
  private PMPELogger() {
    String className = (String) Environment.getInstance().get( "logging.adapter.class" );
    if ( className == null || className.equals( "" ) ) {
      logger = new SystemOutLogger();
    }
    else {
      try {
        logger = (LoggingAdapter) Class.forName( className ).newInstance();
        logger.setup();
      }
      catch( InstantiationException ie ) {
        throw new APIRuntimeException( ie.toString() );
      }
      catch( IllegalAccessException iae ) {
        throw new APIRuntimeException( iae.toString() );
      }
      catch( ClassNotFoundException cnfe ) {
        throw new APIRuntimeException( cnfe.toString() );
      }    
    }
  }

  /**
   * Nothing to do: the delegate was set up in the constructor.
   */
  public void setup() {
  }

  public void info(String tag, String message) {
    logger.info( tag, message );
  }

  public void info(String tag, Throwable exception) {
    logger.info( tag, exception );
  }

  public void warning(String tag, String message) {
    logger.warning( tag, message );
  }

  public void warning(String tag, Throwable exception) {
    logger.warning( tag, exception );
  }

  public void error(String tag, String message) {
    logger.error( tag, message );
  }

  public void error(String tag, Throwable exception) {
    logger.error( tag, exception );
  }

  public boolean isLogging() {
    return logger.isLogging();
  }

  /**
   * The built-in logger honours this flag; what another adapter does with it depends on that
   * adapter.
   */
  public void setLogging(boolean isLogging) {
    logger.setLogging( isLogging );
  }

  /**
   * Prints "level: tag: message" lines to standard output, and drops every line while logging is
   * false (it starts true). The Throwable variants print only toString, with no stack trace.
   */
  private static class SystemOutLogger implements LoggingAdapter {
    private boolean logging = true;
    
    SystemOutLogger() {
      
    }
    
    public void setup() {
      if ( logging ) {
        System.out.println( "Logging setup" );
      }
    }

    public void info(String tag, String message) {
      if ( logging ) {
        System.out.println( "info: " + tag + ": " + message );
      }
    }

    public void info(String tag, Throwable exception) {
      if ( logging ) {
        System.out.println( "info: " + tag + ": " + exception.toString() );
      }
    }

    public void warning(String tag, String message) {
      if ( logging ) {
        System.out.println( "warning: " + tag + ": " + message );
      }
    }

    public void warning(String tag, Throwable exception) {
      if ( logging ) {
        System.out.println( "warning: " + tag + ": " + exception.toString() );
      }
    }

    public void error(String tag, String message) {
      if ( logging ) {
        System.out.println( "error: " + tag + ": " + message );
      }
    }

    public void error(String tag, Throwable exception) {
      if ( logging ) {
        System.out.println( "error: " + tag + ": " + exception.toString() );
      }
    }

    public boolean isLogging() {
      return logging;
    }

    public void setLogging(boolean isLogging) {
      this.logging = isLogging;
    }
    
  }
}
