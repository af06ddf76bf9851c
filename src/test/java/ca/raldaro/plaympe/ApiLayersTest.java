/*
 * Checks that the Environment settings feed PlayMPEAPI and its Android adapters. Before each test
 * a loopback HTTP server starts on a free port and answers every path with status 200 and whatever
 * the reply field holds; then the database class is put directly and the API, adapter and base-URL
 * settings are merged in. One test checks the merge, an unset key and that the API object is made
 * once, and the other expects a login to fail on a reply that is not XML.
 */
package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raldaro.plaympe.api.API;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.api.adapter.AndroidConnectionAdapter;
import ca.raldaro.plaympe.api.impl.PlayMPEWebAPI;
import ca.raldaro.plaympe.api.impl.action.LoginAction;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Environment, PlayMPEAPI and the Android adapters as the actions use them, against a loopback
 * server that answers whatever the test sets in reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLayersTest {

  private HttpServer server;
  /**
   * Body of every answer; a test sets it before it causes a request.
   */
  private String reply;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port, which is read back below for the base URL.
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/", new HttpHandler() {
      public void handle( HttpExchange exchange ) throws java.io.IOException {
        byte[] body = reply.getBytes( "UTF-8" );
        // The length is the UTF-8 byte count, not the character count, so a non-ASCII reply is
        // sent whole.
        exchange.sendResponseHeaders( 200, body.length );
        OutputStream out = exchange.getResponseBody();
        out.write( body );
        out.close();
      }
    } );
    server.start();

    // What MainLayout puts, then what LoginActivity merges in.
    Environment.getInstance().put( "plaympe.database.class",
                                   "ca.raldaro.plaympe.api.adapter.AndroidDatabaseAdapter" );
    Hashtable properties = new Hashtable();
    properties.put( "plaympe.api.class", "ca.raldaro.plaympe.api.impl.PlayMPEWebAPI" );
    properties.put( "connection.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidConnectionAdapter" );
    properties.put( "xml.document.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidXMLDocumentAdapter" );
    properties.put( "json.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidJSONAdapter" );
    properties.put( "plaympe.base.url", "http://127.0.0.1:" + server.getAddress().getPort() );
    // These are merged into the settings already put, so the database class stays, as the first
    // test checks.
    Environment.getInstance().updateProperties( properties );
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once without waiting for open exchanges.
    server.stop( 0 );
  }

  @Test
  public void environmentMergesAndApiIsMadeOnce() {
    assertEquals( "ca.raldaro.plaympe.api.adapter.AndroidDatabaseAdapter",
                  Environment.getInstance().get( "plaympe.database.class" ) );
    assertEquals( null, Environment.getInstance().get( "logging.adapter.class" ) );
    API api = PlayMPEAPI.getInstance();
    assertTrue( api instanceof PlayMPEWebAPI );
    // A second getInstance must return the same object, so the API is built once per process.
    assertSame( api, PlayMPEAPI.getInstance() );
    assertTrue( api.getExecutionContext().getConnectionAdapter() instanceof AndroidConnectionAdapter );
  }

  @Test
  public void replyThatIsNotXmlFailsTheLogin() throws Exception {
    // A JSON body, so the XML document adapter cannot read the login answer.
    reply = "{}";
    try {
      new LoginAction( PlayMPEAPI.getInstance().getExecutionContext(), "someone", "pass" ).execute();
      fail();
    }
    catch( APIException e ) {
      // not a server code
      assertTrue( e.getErrorCode() != 0 );
    }
  }
}
