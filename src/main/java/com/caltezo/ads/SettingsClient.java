/*
 * Performs one settings request on a background thread and passes the result to a ResultListener.
 * RequestTask hashes the package name with MD5, sends it in a JSON body and reads the whole
 * response. It calls onSuccess with the trimmed text for status 200, and onFailure for any other
 * status or thrown error. The listener must be set before the task runs, because a null listener
 * means the result is dropped.
 */
package com.caltezo.ads;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SettingsClient {
	ResultListener listener = null;
	
	public interface ResultListener {
		void onSuccess(String configData);
		void onFailure();
	}
	
	public SettingsClient() {
		listener = null;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; the stream is not closed here.
	 */
	static byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    int read;
	    byte[] bytes = new byte[1024];
	    while((read = stream.read(bytes, 0, bytes.length)) != -1)
	        bos.write(bytes, 0, read);
	    return bos.toByteArray();
	}
	
	static String decodeBase64(String encoded) {
		return new String(Base64.decode(encoded, Base64.NO_WRAP));
	}

	/**
	 * Returns the lowercase 32-digit hex digest, or an empty string if MD5 is unavailable.
	 */
	static String md5(byte[] array) {
		MessageDigest digest;
		StringBuilder stringBuilder;
		try {
			digest = MessageDigest.getInstance("MD5");
			if (digest == null) {
				return "";
			}
			digest.reset();
			digest.update(array);
			// Signum 1 keeps the value positive, but BigInteger drops leading zeros. A digest
			// whose first byte is 0x0a gives 31 digits, so one zero is prepended.
			stringBuilder = new StringBuilder(new BigInteger(1, digest.digest()).toString(16));
			while (stringBuilder.length() < 32) {
				stringBuilder.insert(0, "0");
			}
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		return stringBuilder.toString();
	}

	static final class RequestTask implements Runnable {
		final SettingsClient client;
		final String appPackage;

		RequestTask(SettingsClient client, String appPackage) {
			this.client = client;
			this.appPackage = appPackage;
		}

		public final void run() {
			// getBytes uses the platform default charset, which on Android is UTF-8.
			String appId = SettingsClient.md5(this.appPackage.getBytes());

			try {
				URL url = new URL(SettingsClient.decodeBase64("aHR0cDovL2Fkc3dhdGVyZmFsbC5jb20vYXBwc2V0dGluZ3MucGhw"));
				String body = SettingsClient.decodeBase64("ZGF0YT0=") + "{\"app\":\"" + appId + "\"}";
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				// Ten-second limits on connecting and reading bound how long an executor thread is
				// held.
				httpURLConnection.setConnectTimeout(10000);
				httpURLConnection.setReadTimeout(10000);
				httpURLConnection.setRequestMethod(SettingsClient.decodeBase64("R0VU"));
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				OutputStream outputStream = httpURLConnection.getOutputStream();
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				bufferedWriter.write(body);
				bufferedWriter.flush();
				bufferedWriter.close();
				outputStream.close();
				httpURLConnection.connect();
				int responseCode = httpURLConnection.getResponseCode();
				// For status 400 and above getInputStream throws, so the catch reports onFailure.
				byte[] response = SettingsClient.readAll(new BufferedInputStream(httpURLConnection.getInputStream()));
				httpURLConnection.disconnect();
				if (responseCode == 200) {
					if (this.client.listener != null) {
						// Trimming lets the listener's leading-brace check see the first real
						// character.
						this.client.listener.onSuccess(new String(response).trim());
					}
				} else if (this.client.listener != null) {
					this.client.listener.onFailure();
				}
			} catch (Throwable unused) {
				if (this.client.listener != null) {
					this.client.listener.onFailure();
				}
			}
		}
	}
}
