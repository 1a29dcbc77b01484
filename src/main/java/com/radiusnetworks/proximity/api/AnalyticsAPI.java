/*
 * Sends one JSON object as an HTTP POST and parses the JSON reply. postDataJSON configures the
 * connection, writes the body, then reads the whole response through copy into a string. Each
 * failure leaves as a plain Exception that wraps or describes the cause. Traffic tagging and the
 * connection are cleaned up in the outer finally on every path.
 */
package com.radiusnetworks.proximity.api;

import android.net.TrafficStats;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class AnalyticsAPI {
    /**
     * Posts the JSON payload to the specified url and with the api_key auth token.
     * Returns the parsed JSON response, or null if the response is empty.
     * @throws Exception
     */
    public static JSONObject postDataJSON(JSONObject jsonData, String url_string, String api_key) throws Exception {
        HttpURLConnection connection = null;
        URL url = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Tags this thread's socket traffic for network statistics; the tag is cleared in the
            // outer finally so it does not stick to later requests on the same thread.
            TrafficStats.setThreadStatsTag(-1342154841);
        }
        try {
            url = new URL(url_string);
            connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                throw new Exception("Shouldn't happen: HttpURLConnection doesn't support POST??", e);
            }
            // Connecting and each read wait at most 5000 ms before a SocketTimeoutException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            // A null or empty key sends the request without an Authorization header.
            if(api_key != null && api_key.length() > 0){
                connection.addRequestProperty("Authorization", "Token token="+api_key);
            }

            OutputStream out = connection.getOutputStream();
            try {
                // Closing the writer flushes the UTF-8 encoded body; the finally closes the stream
                // again even when writing fails.
                Writer writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(jsonData.toString());
                writer.close();
            } catch (SocketTimeoutException e) {
                // Manage requests timeouts.
                throw new Exception("SocketTimeoutException while posting data", e);
            } catch (IOException e) {
                throw new Exception("IOException while posting data", e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            // read back JSON response
            JSONObject json = null;
            // For an error status HttpURLConnection throws IOException here, which reaches the
            // outer catch as a connection error.
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in);
                StringWriter writer = new StringWriter();
                copy(reader, writer);
                reader.close();
                String response = writer.toString();
                // An empty body yields null instead of a JSON parse error.
                if (response != null && response.length() != 0) {
                    json = new JSONObject(response);
                }
            } catch (SocketTimeoutException e) {
                // Manage requests timeouts.
                throw new Exception("SocketTimeoutException while posting data", e);
            } catch (IOException e) {
                throw new Exception("IOException while reading response", e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            return json;
        } catch (MalformedURLException e) {
            // This catch must precede the IOException one because MalformedURLException is a
            // subclass; url is still null here when the string could not be parsed.
            throw new Exception("MalformedURLException error (is server running at " + url + " ?): " + e);
        } catch (IOException e) {
            throw new Exception("Connection error (is server running at " + url + " ?): " + e);
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.clearThreadStatsTag();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    private static void copy(Reader reader, Writer writer) throws IOException {
        char[] buffer = new char[1024];
        int n = 0;
        // read returns -1 at end of stream, ending the loop; the 1024-char buffer is reused for
        // each chunk.
        while ((n = reader.read(buffer)) >= 0) {
            writer.write(buffer, 0, n);
        }
        writer.flush();
    }
}
