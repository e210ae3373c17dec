/*
 * Fetches a firmware text file over HTTP GET and returns its lines with all spaces removed, each
 * ended by a single newline. When any step throws, it logs the error, reports it to Crashlytics
 * and returns null.
 */
package com.fenriro.b55.dfu;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

class FileDownloader {


    StringBuffer downloadFile(String fileName) {
        InputStream is = null;
        BufferedReader bufferedReader = null;
        StringBuffer firmwareDownloaded = null;
        try {
            String finalUrl = DFUConstants.DFU_FILE_URL + fileName;
            Timber.e("DOWNLOAD FIRMWARE:" + finalUrl);
            URL url = new URL(finalUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect();


            is = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            firmwareDownloaded = new StringBuffer();
            // readLine drops "\r\n" or "\n", so every line ends with just "\n". This keeps the
            // 33-character line length that FileParser steps by.
            while ((line = bufferedReader.readLine()) != null) {
                firmwareDownloaded.append(line.replaceAll(" ", "")).append("\n");
            }
        } catch (Exception e) {
            Timber.e("ERROR_DOWNLOAD_FILE: " + e + ":::" + e.getMessage());
            Crashlytics.logException(e);
            firmwareDownloaded = null;
        } finally {
            // Closing the reader also closes the wrapped stream; failures on close are ignored.
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (Exception ignored) {
            }
        }
        return firmwareDownloaded;
    }
}
