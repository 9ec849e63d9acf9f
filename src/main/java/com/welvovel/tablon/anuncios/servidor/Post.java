/*
 * Builds a URL-encoded form from a flat list of name/value pairs, sends it in one HTTP POST with
 * 15 s connect and 30 s read timeouts, and parses the whole UTF-8 reply as a JSON array; the
 * connection is released in the finally block whether the call returns or throws.
 */
package com.welvovel.tablon.anuncios.servidor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One request to the board server: the list's alternating names and values go as a form POST,
 * and the JSON array it answers comes back. A failed connection or an answer that is no JSON
 * array throws.
 */
public class Post {

	public JSONArray getServerData(ArrayList<?> parametros, String url) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are read two at a time, so an odd last entry is dropped: a list like ["id", 5,
		// "x"] sends only id=5, and an empty list sends an empty body.
		for (int i = 0; i + 1 < parametros.size(); i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(String.valueOf(parametros.get(i)), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parametros.get(i + 1)), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				byte[] buf = new byte[4096];
				// Chunks of up to 4096 bytes are copied until read stops returning bytes, so the
				// parser only sees the complete body.
				for (int n; (n = in.read(buf)) > 0;) {
					respuesta.write(buf, 0, n);
				}
			}
			return new JSONArray(respuesta.toString("UTF-8"));
		} finally {
			con.disconnect();
		}
	}
}
