package ca.raldaro.plaympe;

/**
 * The database could not be set up; thrown from PMPEDatabase.getInstance.
 */
public class DatabaseRuntimeException extends RuntimeException {
  
  /**
   * Unchecked, so callers of getInstance need not declare it but may catch it.
   */
  public DatabaseRuntimeException( String message ) {
    super( message );
  }
}
