/*
 * Turns an HttpClient response entity into a UTF-8 string. getText handles a missing response and
 * wraps read failures in ResponseException, while readEntity buffers the stream in 1024-character
 * reads.
 */
package com.iflytek.pushclient.http;

import com.iflytek.pushclient.error.ResponseException;
import com.iflytek.pushclient.util.PushLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;

public class ResponseReader {
	private String TAG = "Response";
	private final HttpResponse response;

	public ResponseReader(HttpResponse response) {
		this.response = response;
	}

	public String getText() throws ResponseException {
		// A null response gives null rather than an error. IO failures become ResponseException,
		// but the IllegalArgumentException for a null entity passes through unwrapped.
		if (this.response == null) {
			return null;
		}
		try {
			return readEntity(this.response.getEntity());
		} catch (IOException e) {
			throw new ResponseException(e.getMessage(), e);
		}
	}

	private String readEntity(HttpEntity entity) throws IOException,
			ResponseException {
		if (null == entity) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}

		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}

		// The byte count only sizes the buffer at first. An unknown length of -1 falls back to
		// 4096 characters, and the buffer grows as text is appended.
		int i = (int) entity.getContentLength();
		if (i < 0) {
			i = 4096;
		}
		PushLog.warn(TAG, i + " content length");

		Reader reader = new BufferedReader(new InputStreamReader(instream,
				"UTF-8"));

		CharArrayBuffer buffer = new CharArrayBuffer(i);
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// Closed in finally so that the stream is released even when a read throws.
			reader.close();
		}

		return buffer.toString();
	}

	private static Pattern numericCharRefPattern = Pattern
			.compile("&#([0-9]{3,5});");
}
