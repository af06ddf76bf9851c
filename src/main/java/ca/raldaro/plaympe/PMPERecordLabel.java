package ca.raldaro.plaympe;

/**
 * A record label of the releases list, with the server's field names as keys.
 */
public class PMPERecordLabel extends PMPEObject {
  
  public PMPERecordLabel() {
    super();
  }
  
  /**
   * Null until set, since the table starts empty.
   */
  public String getLabelId() {
    return (String) getObject( "label_id" );
  }
  
  public void setLabelId( String labelId ) {
    setObject( "label_id", labelId );
  }
  
  public String getName() {
    return (String) getObject( "label_name" );
  }
  
  public void setName( String name ) {
    setObject( "label_name", name );
  }
  
  /**
   * The description and logo URL have no getters here; they stay in the table under the server's
   * keys.
   */
  public void setDescription( String description ) {
    setObject( "label_name_desc", description );
  }
  
  public void setLogoUrl( String logoUrl ) {
    setObject( "logo_url", logoUrl );
  }
}
