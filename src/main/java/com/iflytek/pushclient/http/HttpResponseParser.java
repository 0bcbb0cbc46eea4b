/*
 * Reads one server packet from a raw byte stream. The packet is either a lone 'A' byte, returned
 * as an acknowledgement, or an HTTP-style message made of a status line, headers and a body sized
 * by Content-Length. parse calls the readers in stream order, and each one resumes where the last
 * stopped: the status line through its CRLF, the headers through the blank line, then exactly
 * Content-Length body bytes.
 */
package com.iflytek.pushclient.http;

import com.iflytek.pushclient.util.PushLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpResponseParser {

	private static final byte[] CRLF = { 13, 10 };

	public static ParsedResponse parse(InputStream inputStream)
			throws IOException {
		ParsedResponse response = null;
		int b;
		// The first byte picks the packet kind. For a full message it is also the first character
		// of the status line, so it is passed on to readStatusLine rather than dropped.
		b = inputStream.read();
		
		PushLog.warn("HttpResponseParser", "readResponse | " + (byte) b);
		// A zero byte is treated the same as end of stream, and either one ends the read with an
		// IOException.
		if (b == 0 || b == -1) {
			PushLog.warn("HttpResponseParser", "readResponse | b = 0 or -1, it's exception");
			throw new IOException("the reader return -1");
		}
		// 65 is ASCII 'A'. An ack packet has nothing after it, so no status line, headers or body
		// are read.
		if (b == 65) {
			PushLog.warn("HttpResponseParser", "readResponse | packet: A");
			response = new ParsedResponse();
			response.setAck(true);
		}else{
			String statusLine = readStatusLine(inputStream, b);
			PushLog.warn("HttpResponseParser", "readResponse | statusLine = " + statusLine);

			Map<String, String> headers = readHeaders(inputStream);

			int contentLength = Integer.valueOf(
					headers.get("Content-Length")).intValue();
			PushLog.warn("HttpResponseParser", "readResponse | contentLength = " + contentLength);
			byte[] body = readBody(inputStream, contentLength);
			PushLog.warn("HttpResponseParser", "readResponse | body = " + new String(body));
			response = new ParsedResponse(statusLine, headers, body);
		}
		return response;
	}

	private static byte[] readBody(InputStream inputStream, int contentLength)
			throws IOException {
		if (contentLength < 0) {
			PushLog.warn("HttpResponseParser", "readResponseBody | contentLength < 0, it's exception");
			throw new IOException("invalid content length: " + contentLength);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For a Content-Length of 10000, the 4096-byte buffer takes reads of at most 4096, 4096
		// and 1808 bytes. For 0 the loop never runs and an empty array comes back.
		byte[] body = new byte[Math.min(contentLength, 4096)];

		int total = 0;
		while (total < contentLength) {
			int len = inputStream.read(body, 0,
					Math.min(body.length, contentLength - total));
			// End of stream before any byte is an error. Once some bytes have arrived, the loop
			// stops and the shorter body is returned as it is.
			if (len == 0 || len == -1) {
				if (total == 0) {
					PushLog.warn("HttpResponseParser", "readResponseBody | len = 0 or -1, it's exception");
					throw new IOException("the reader return -1");
				}
				break;
			}
			out.write(body, 0, len);
			total += len;
		}
		byte[] realBody = out.toByteArray();
		out.close();
		return realBody;
	}

	private static Map<String, String> readHeaders(InputStream inputStream)
			throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String headerString = null;
		do {
			headerString = readLine(inputStream);
			if ("".equals(headerString))
				break;
			// A repeated header name keeps the last value read.
			String[] headerSplit = headerString.split(": ");

			headers.put(headerSplit[0], headerSplit[1]);
		} while (true);
		return headers;
	}

	private static String readStatusLine(InputStream inputStream, int b)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		out.write(b);
		while ((b = inputStream.read()) != 13) {
			if (b == -1) {
				throw new IOException("the reader return -1");
			}
			out.write(b);
		}
		inputStream.read();
		out.flush();
		String responseStatusLine = out.toString();
		
		out.close();
		return responseStatusLine;
	}

	private static String readLine(InputStream inputStream) throws IOException {
		int b;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while ((b = inputStream.read()) != 13) {
			if (b == -1) {
				throw new IOException("the reader return -1");
			}
			byteArrayOutputStream.write(b);
		}
		// The byte after the carriage return, expected to be the line feed, is read and dropped
		// without being checked.
		inputStream.read();
		String str = byteArrayOutputStream.toString();
		PushLog.warn("HttpResponseParser", "readLine | " + str);
		return str;
	}

}
