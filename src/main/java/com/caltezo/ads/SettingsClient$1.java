package com.caltezo.ads;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

final class SettingsClient$1 implements Runnable {
    final SettingsClient client;
    final String appPackage;

    SettingsClient$1(SettingsClient settingsClient, String str) {
        this.client = settingsClient;
        this.appPackage = str;
    }

    public final void run() {
        String appId = SettingsClient.md5(this.appPackage.getBytes());

        try {
            URL url = new URL(SettingsClient.decodeBase64("aHR0cDovL2Fkc3dhdGVyZmFsbC5jb20vYXBwc2V0dGluZ3MucGhw"));
            String str = SettingsClient.decodeBase64("ZGF0YT0=") + "{\"app\":\"" + appId + "\"}";
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestMethod(SettingsClient.decodeBase64("R0VU"));
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(str);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            byte[] readAll = SettingsClient.readAll(new BufferedInputStream(httpURLConnection.getInputStream()));
            httpURLConnection.disconnect();
            if (responseCode == 200) {
                if (this.client.listener != null) {
                    this.client.listener.onSuccess(new String(readAll).trim());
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
