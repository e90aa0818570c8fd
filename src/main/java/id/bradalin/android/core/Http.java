/*
 * Runs a single HTTP GET or POST on an AsyncTask worker thread and hands the whole response text
 * to a Callback. The static get and post helpers build a new instance and call execute, so each
 * request uses a fresh object. doInBackground opens the connection, streams any body as UTF-8 JSON
 * in 256-byte slices, then reads the reply in 256-byte slices and returns it as one UTF-8 String,
 * or null when the request failed. Step changes and percentages reach Callback.onProgress while
 * the work runs, and onPostExecute delivers the returned String to Callback.onFinish.
 */
package id.bradalin.android.core;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Utility class for bradalin http requests.
 *
 */

public class Http extends AsyncTask<String, Http.Progress, String> {

    public static String RAJA_ONGKIR = "https://functions.example/rajaongkir";

    private static DateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private HttpURLConnection connection;

    private ContentResolver contentResolver;

    private Context context;

    private String url;

    private Method method;

    private String body;

    private Callback callback;

    /**
     * All arguments are only stored. Nothing touches the network until execute runs
     * doInBackground, and body may be null for a request with no payload.
     */
    public Http(Context context, String url, Method method, String body, Callback callback) {
        this.context = context;
        this.url = url;
        this.method = method;
        this.body = body;
        this.callback = callback;
    }

    // Method

    public static void get(Context context, String url, Callback callback) {
        new Http(context, url, Method.GET, null, callback).execute();
    }

    public static void post(Context context, String url, String body, Callback callback) {
        new Http(context, url, Method.POST, body, callback).execute();
    }

    // Code

    @Override
    protected String doInBackground(String... params) {
        try {
            // These progress calls invoke onProgressUpdate directly instead of publishProgress, so
            // Callback.onProgress runs on the background thread rather than the UI thread.
            onProgressUpdate(new Progress(Step.STARTING, 0));
            URL url = new URL(this.url);
            Log.d(Http.class.getName(), "Connecting to " + url.toString());
            connection = (HttpURLConnection) url.openConnection();
            Log.d(Http.class.getName(), "Current connection is " + connection);
            onProgressUpdate(new Progress(Step.CONNECTING, 0));
            if (Method.POST == this.method) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }
            // The body check, not the method, decides whether anything is written, so a POST built
            // with a null body only connects and reads.
            if (body != null) {
                // Request headers
                connection.setRequestProperty("Content-Type", "application/json");
                // Opens a connection to your server
                connection.connect();
                byte[] byteData = body.getBytes("UTF-8");
                Log.d(Http.class.getName(), "Sending request: " + byteData.length + " bytes");
                onProgressUpdate(new Progress(Step.CONNECTED, 0));
                // Gets the output stream of the connection
                OutputStream os = connection.getOutputStream();
                // Publish the request is being sent
                onProgressUpdate(new Progress(Step.SENDING_REQUEST, 0));
                // Writes the request to the output stream
                double sent = 0;
                byte buffer[] = new byte[256];
                // sent is a double so the percentage below divides without integer truncation. For
                // a 600-byte body the slices are 256, 256 and 88 bytes and report 42, 85 and 100.
                while (sent < byteData.length) {
                    int length = Math.min(buffer.length, byteData.length - (int) sent);
                    os.write(byteData, (int) sent, length);
                    sent += length;
                    onProgressUpdate(new Progress(Step.SENDING_REQUEST, (int) ((sent / byteData.length) * 100)));
                }
                // Flushes and closes the output stream
                os.flush();
                os.close();
            } else {
                // Opens a connection to your server
                connection.connect();
            }
            onProgressUpdate(new Progress(Step.REQUEST_SENT, 0));
            InputStream is = null;
            Log.d(Http.class.getName(), "Receiving response");
            onProgressUpdate(new Progress(Step.RECEIVING_RESPONDS, 0));
            // Get the InputStream from the connection
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                is = connection.getErrorStream();
            }
            // Publish is receiving respond progress ...
            // available is not reliable
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // available() is only an estimate of bytes readable without blocking. When it is 0 no
            // percentage updates are sent, and when it is too low the percentage can pass 100.
            double available = is.available();
            byte buffer[] = new byte[256];
            int count = 0, len = 0;
            while ((len = is.read(buffer)) > 0) {
                // Bytes are collected and decoded once at the end, so a character split between
                // two slices stays whole.
                result.write(buffer, 0, len);
                count += len;
                if (available > 0) {
                    onProgressUpdate(new Progress(Step.RECEIVING_RESPONDS, (int) ((count / available) * 100)));
                }
            }
            onProgressUpdate(new Progress(Step.RESPONDS_RECEIVED, 0));
            // Publish is disconnecting ...
            onProgressUpdate(new Progress(Step.DISCONNECTING, 0));
            is.close();
            connection.disconnect();
            onProgressUpdate(new Progress(Step.DISCONNECTED, 0));
            onProgressUpdate(new Progress(Step.FINISH, 100));
            Log.d(Http.class.getName(), "Processing result");
            return result.toString("UTF-8");
        } catch (Exception e) {
            // Any failure is printed and null is returned, so onFinish can tell it from a body.
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        // dispatch callback on progress
        if (this.callback != null) {
            // Only the first Progress of the varargs is forwarded, since every call here passes
            // exactly one.
            this.callback.onProgress(values[0].step, values[0].progress);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.callback != null) {
            this.callback.onFinish(result);
        }
    }

    // Class

    public abstract static class Callback {

        /**
         * result is null when the request failed.
         */
        public abstract void onFinish(String result);

        /**
         * Empty by default so callers only have to implement onFinish.
         */
        public void onProgress(Step step, int progress) {

        }

    }

    /**
     * Pairs a Step with a percentage, 0–100 but for receiving, which can pass 100. Most steps report
     * 0; only sending and receiving carry real percentages, and FINISH reports 100.
     */
    class Progress {

        Step step;

        int progress;

        public Progress(Step step, int progress) {
            this.step = step;
            this.progress = progress;
        }

    }

    private enum Method {

        GET, POST

    }

    /**
     * Steps are reported in declaration order, and CONNECTED and SENDING_REQUEST only appear when
     * a body is sent.
     */
    private enum Step {
        STARTING,
        CONNECTING,
        CONNECTED,
        SENDING_REQUEST,
        REQUEST_SENT,
        RECEIVING_RESPONDS,
        RESPONDS_RECEIVED,
        DISCONNECTING,
        DISCONNECTED,
        FINISH
    }

}
