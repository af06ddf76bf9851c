package ca.raldaro.plaympe;

import java.util.Hashtable;

/**
 * Base of the model objects: every field lives in one property table, keyed by the name the
 * server and the database use for it.
 */
public class PMPEObject {
  
  /**
   * This is shared with whoever passed it to the constructor, so a change made on either side
   * shows on both.
   */
  protected Hashtable properties;
  
  public PMPEObject() {
    properties = new Hashtable();
  }
  
  /**
   * The given table becomes the store itself, e.g. a database row keyed by column name.
   */
  public PMPEObject( Hashtable properties ) {
    this.properties = properties;
  }
  
  /**
   * Returns null when the key is not set.
   */
  protected Object getObject( String key ) {
    return properties.get( key );
  }
  
  /**
   * A null value removes the key, since a Hashtable holds no nulls.
   */
  protected void setObject( String key, Object value ) {
    // This keeps the table free of nulls, so getObject returning null always means unset.
    if ( value == null ) {
      properties.remove( key );
    }
    else {
      properties.put( key, value );
    }
  }
}
