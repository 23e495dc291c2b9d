package com.caltezo.ads;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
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
	
	static byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    int read;
	    byte[] bytes = new byte[1024];
	    while((read = stream.read(bytes, 0, bytes.length)) != -1)
	        bos.write(bytes, 0, read);
	    byte[] result = bos.toByteArray();
	    return result;
	}
	
	static String decodeBase64(String encoded) {
		return new String(Base64.decode(encoded, Base64.NO_WRAP));
	}

	static String md5(byte[] array) {
		MessageDigest instance;
		StringBuilder stringBuilder;
		try {
			instance = MessageDigest.getInstance("MD5");
			if (instance == null) {
				return new StringBuilder().toString();
			}
			instance.reset();
			instance.update(array);
			stringBuilder = new StringBuilder(new BigInteger(1, instance.digest()).toString(16));
			while (stringBuilder.length() < 32) {
				stringBuilder.insert(0, "0");
			}
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		return stringBuilder.toString();
	}
}
