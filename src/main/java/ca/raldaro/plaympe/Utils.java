package ca.raldaro.plaympe;

import ca.raldaro.plaympe.adapter.ConnectionAdapter;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Stream and URL helpers shared by the web actions.
 */
public class Utils {
  
  private static final String TAG = Utils.class.getName();
  
  /**
   * Reads the whole stream as UTF-8 text.
   */
  public static String read( InputStream in ) throws IOException {
    // Decodes as UTF-8 whatever the platform default is. The stream is not closed here.
    Reader reader = new InputStreamReader( in, "UTF-8" );
    StringBuffer sb = new StringBuffer();
    char[] buffer = new char[4096];
    int count;
    // read returns -1 only at the end of the stream; any other count is appended, even a short
    // one.
    while ( ( count = reader.read( buffer ) ) != -1 ) {
      sb.append( buffer, 0, count );
    }
    return sb.toString();
  }
  
  /**
   * Closes whatever is not null. Failures are only logged, so this is safe in a finally block and
   * on a stream that was already closed.
   */
  public static void closeStreams( InputStream in, OutputStream out, ConnectionAdapter connection ) {
    if ( in != null ) {
      try {
        in.close();
      }
      catch( IOException ioe ) {
        // Logged only, so the remaining stream and the connection still get closed.
        PMPELogger.getInstance().info( TAG, ioe );
      }
    }
    if ( out != null ) {
      try {
        out.close();
      }
      catch( IOException ioe ) {
        PMPELogger.getInstance().info( TAG, ioe );
      }
    }
    if ( connection != null ) {
      connection.close();
    }
  }
  
  /**
   * Prefixes a server path with the base URL of the current context. A value that is already an
   * absolute URL is returned unchanged.
   */
  public static String buildURLWithPath( String path ) {
    // Any value starting with "http", including "https", counts as absolute. A null path throws.
    if ( path.startsWith( "http" ) ) {
      return path;
    }
    return PlayMPEAPI.getInstance().getExecutionContext().getBaseUrl() + path;
  }
}
