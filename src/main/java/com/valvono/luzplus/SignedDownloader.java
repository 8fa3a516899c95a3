/*
 * Fetches a URL fully into memory with HttpURLConnection. It can add headers that identify the
 * calling app by its package name and by a hex SHA-256 digest of its first signing certificate,
 * which getCertificateDigest supplies. normalizeIsoDate is a separate text helper.
 */
package com.valvono.luzplus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain HTTP downloads of the app's services. A signed request names the app to the service by
 * its package and the SHA-256 digest of its signing certificate.
 */
public class SignedDownloader {
	
	/**
	 * Returns the response body, or null when the service answers with anything but 200 OK. An
	 * acceptType of null sends no Accept header.
	 */
	public static byte[] downloadData(Context context, String url, String acceptType, boolean signed) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Headers must be set before getResponseCode, because that call sends the request.
			if (acceptType != null) connection.setRequestProperty("Accept", acceptType);
			if (signed) {
				connection.setRequestProperty("X-Android-Package", context.getPackageName());
				String certificate = getCertificateDigest(context);
				// Without a digest, the package header is still sent on its own.
				if (certificate != null) connection.setRequestProperty("X-Android-Cert", certificate);
			}
			// A status other than 200 returns null instead of throwing; connection failures still
			// throw IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Copies the body in 8 KB chunks until read returns -1.
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			// Runs after the stream is closed, or on any exception, releasing the connection.
			connection.disconnect();
		}
	}
	
	private static String getCertificateDigest(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) return null;
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two upper-case hex digits, 64 characters in all for
			// SHA-256.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	/**
	 * Turns an ISO-8601 offset into the form SimpleDateFormat's Z parses: "Z" becomes "+0000" and
	 * "+01:00" becomes "+0100".
	 */
	public static String normalizeIsoDate(String date) {
		if (date.endsWith("Z")) return date.substring(0, date.length() - 1) + "+0000";
		// Only a trailing offset with a colon is changed; an offset already like +0100, or no
		// offset, is returned as is.
		return date.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
	}
	
}
