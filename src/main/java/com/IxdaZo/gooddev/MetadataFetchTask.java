package com.IxdaZo.gooddev;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its status page, the Shoutcast /7.html at the stream's scheme, host
 * and port, and hands the status to the listener. A page that cannot be read is first reported
 * with its code (-1 not a status page, -2 server not reached, -3 HTTP error status); then
 * onStreamInfoLoaded(null) ends the wait.
 */
public class MetadataFetchTask extends BackgroundTask<String, ShoutcastInfo> {
	public interface StreamInfoListener {
		void onStreamInfoLoaded(ShoutcastInfo info);

		void onStreamInfoError(String uri, int responseCode);
	}

	private static final int NOT_A_STATUS_PAGE = -1;
	private static final int NOT_REACHED = -2;
	private static final int HTTP_ERROR = -3;
	/** The status page is one short line; a server that sends its stream instead is not read on. */
	private static final int MAX_PAGE_CHARS = 8192;

	private final StreamInfoListener listener;
	private String uri;
	private int error;

	public MetadataFetchTask(StreamInfoListener listener) { this.listener = listener; }

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		try {
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)page.openConnection();
			// Shoutcast servers give the status page to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = HTTP_ERROR;
					return null;
				}
				StringBuilder text = new StringBuilder();
				try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
					char[] buffer = new char[1024];
					int n;
					while (text.length() < MAX_PAGE_CHARS && !isCancelled() && (n = reader.read(buffer)) != -1) {
						text.append(buffer, 0, n);
					}
				}
				ShoutcastInfo info = ShoutcastInfo.parse(text.toString());
				if (info == null) error = NOT_A_STATUS_PAGE;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = NOT_REACHED;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (error != 0) listener.onStreamInfoError(uri, error);
		listener.onStreamInfoLoaded(info);
	}
}
