/*
 * Performs one HTTP exchange on a background thread and passes the result to the callback on the
 * main thread. doInBackground opens a connection to the URL that HttpClient hands it. It applies
 * the method, headers and optional body from the config, then reads the status and body through
 * getResponseStream and readStream. Any failure along the way yields null instead of a response.
 */
package com.ralladex.handsfreeyoutube.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRequestTask extends AsyncTask<String, Void, HttpResponse> {

    private HttpRequest config;
    private HttpClient.ResponseCallback callback;

    public HttpRequestTask(HttpRequest config, HttpClient.ResponseCallback callback) {
        super();
        this.config = config;
        this.callback = callback;
    }

    // falls back to the error stream when the server answers with an error status
    private InputStream getResponseStream(HttpURLConnection connection) {
        try {
            // getInputStream throws for error statuses such as 404. getErrorStream returns the
            // server's error body in that case, or null if there is none.
            return connection.getInputStream();
        } catch (IOException e) {
        }
        return connection.getErrorStream();
    }

    private String readStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        String responseString = null;
        StringBuilder response = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Line terminators are dropped, so a body of "a\nb" comes back as "ab".
                response.append(line);
            }
            // If reading fails partway, this line is skipped and null is returned, even though
            // part of the body was read.
            responseString = response.toString();
        } catch (IOException ex) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseString;
    }

    @Override
    protected HttpResponse doInBackground(String... params) {

        int status = 0;
        String body = null;
        URL url = null;
        HttpURLConnection connection = null;
        try {
            // open connection
            url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            // The method and headers must be set before the connection opens, and writing the body
            // below opens it implicitly.
            connection.setRequestMethod(this.config.method);
            // add the headers
            for (String key : this.config.headers.keySet()) {
                connection.addRequestProperty(key, this.config.headers.get(key));
            }
            // write body if present
            if (this.config.body != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(this.config.body);
                writer.flush();
                writer.close();
                outputStream.close();
            }
            connection.connect();
            // getResponseCode returns -1 if the reply is not valid HTTP, and that value still
            // reaches HttpResponse if a body is read.
            status = connection.getResponseCode();
            InputStream inputStream = getResponseStream(connection);
            if (inputStream == null) {
                Log.e("HttpAsyncTask", "Error getting connection stream");
                return null;
            }
            body = readStream(inputStream);
            // A body that could not be read is reported as no response, like a connection error.
            if (body == null) {
                return null;
            }
        } catch (IOException ex) {
            Log.e("HttpAsyncTask", "Connection error. " + ex.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null returns, so the connection is
                // released in each case.
                connection.disconnect();
            }
        }
        return new HttpResponse(status, body);
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // Runs on the main thread. With no callback the result is dropped, and a null response is
        // passed on as it is.
        if (callback != null) {
            this.callback.onResponse(httpResponse);
        }
    }
}
