package ca.raldaro.plaympe.api.adapter;

import ca.raldaro.plaympe.adapter.ConnectionAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ConnectionAdapter over HttpURLConnection. One instance is shared by every action, which may run
 * on different threads, so each thread keeps its own connection.
 */
public class AndroidConnectionAdapter implements ConnectionAdapter {

	private ThreadLocal<HttpURLConnection> connection = new ThreadLocal<HttpURLConnection>();
	private ThreadLocal<OutputStream> output = new ThreadLocal<OutputStream>();

	public AndroidConnectionAdapter() {
	}

	/**
	 * Only opens the connection object; the request goes out when the reply is asked for.
	 */
	public void connect(String url, boolean post) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
		}
		connection.set(conn);
		output.remove();
	}

	public void setRequestProperty(String key, String value) {
		connection.get().setRequestProperty(key, value);
	}

	public OutputStream getOutputStream() throws IOException {
		OutputStream out = connection.get().getOutputStream();
		output.set(out);
		return out;
	}

	public void finishOutput() throws IOException {
		output.get().close();
	}

	/**
	 * A status of 400 or more throws here: FileNotFoundException for 404 and 410.
	 */
	public InputStream getInputStream() throws IOException {
		return connection.get().getInputStream();
	}

	public void close() {
		HttpURLConnection conn = connection.get();
		if (conn != null) {
			conn.disconnect();
		}
		connection.remove();
		output.remove();
	}

	public String getExtraConnectionInfo() {
		return null;
	}
}
