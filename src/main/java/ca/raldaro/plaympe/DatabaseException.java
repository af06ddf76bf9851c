package ca.raldaro.plaympe;

/**
 * A failed database operation the caller is expected to handle.
 */
public class DatabaseException extends Exception {
  
  /**
   * Checked, so every DatabaseAdapter call that declares it must be caught or passed on.
   */
  public DatabaseException( String message ) {
    super( message );
  }
}
