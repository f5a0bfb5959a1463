/*
 * Stands in for the app's backend server (request-body side): reads the bodies the app posts,
 * multipart/form-data (loopj RequestParams with files, Retrofit @Multipart) and
 * application/x-www-form-urlencoded (Retrofit @FormUrlEncoded, loopj without files).
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Multipart {

	/** One form part: its file name (null for a plain field), content type and bytes. */
	static class Part {
		String name;
		String fileName;
		String contentType;
		byte[] data;

		String text() {
			String s = new String(data, StandardCharsets.UTF_8);
			// Retrofit's Gson converter sends a String @Part as a JSON string, quotes included.
			if (contentType != null && contentType.startsWith("application/json") && s.length() >= 2
					&& s.startsWith("\"") && s.endsWith("\"")) {
				s = s.substring(1, s.length() - 1);
			}
			return s;
		}
	}

	/** The parts by name, or null when the body is not multipart or has no boundary. */
	static Map<String, Part> parse(String contentType, byte[] body) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			return null;
		}
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				boundary = p.substring(9).trim();
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
		}
		if (boundary == null || boundary.isEmpty()) {
			return null;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		int pos = indexOf(body, delim, 0);
		if (pos < 0) {
			return null;
		}
		while (true) {
			int start = pos + delim.length;
			// "--" after the delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipCrlf(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next) {
				return null;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = next;
			// the CRLF before the delimiter belongs to the delimiter
			if (dataEnd - 2 >= dataStart && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
				dataEnd -= 2;
			}
			Part part = new Part();
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String key = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if ("content-disposition".equals(key)) {
					part.name = param(value, "name");
					part.fileName = param(value, "filename");
				} else if ("content-type".equals(key)) {
					part.contentType = value.toLowerCase();
				}
			}
			part.data = new byte[dataEnd - dataStart];
			System.arraycopy(body, dataStart, part.data, 0, part.data.length);
			if (part.name != null) {
				parts.put(part.name, part);
			}
			pos = next;
		}
		return parts;
	}

	/** Fields of an application/x-www-form-urlencoded body (or query string); null if undecodable. */
	static Map<String, String> form(String text) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return fields;
		}
		try {
			for (String pair : text.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		return fields;
	}

	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			p = p.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = p.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipCrlf(byte[] b, int i) {
		if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
			return i + 2;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
