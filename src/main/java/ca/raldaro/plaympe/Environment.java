package ca.raldaro.plaympe;

import java.util.Hashtable;

/**
 * Process-wide property table. The activities name the adapter and API classes here, and the
 * singletons that load them by reflection read the names back.
 */
public class Environment {
  
  /**
   * Created lazily under the class lock in getInstance, so all threads share one table.
   */
  private static Environment INSTANCE;
  
  /**
   * This is a Hashtable, so put with a null key or a null value throws.
   */
  private Hashtable properties = new Hashtable();
  
  public static synchronized Environment getInstance() {
    if ( INSTANCE == null ) {
      INSTANCE = new Environment();
    }
    return INSTANCE;
  }
  
  private Environment() {
  }
  
  /**
   * Returns null when the key is not set.
   */
  public Object get( String key ) {
    return properties.get( key );
  }
  
  public void put( String key, Object value ) {
    properties.put( key, value );
  }
  
  /**
   * Merges the given properties into the table; keys not given keep their values.
   */
  public void updateProperties( Hashtable props ) {
    properties.putAll( props );
  }
}
