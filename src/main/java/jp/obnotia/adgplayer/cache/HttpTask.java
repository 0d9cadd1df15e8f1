/*
 * Runs one HTTP request on a background thread and reports the outcome to a ResultListener on the
 * main thread. doInBackground calls sendRequest, which opens the connection with 5-second connect
 * and read timeouts. For POST it writes the first execute argument as the body, and on a 200 or
 * 304 response it reads the whole body and the headers. Failures are not thrown but stored through
 * reportError, and onPostExecute passes either the stored body and headers or that stored error to
 * the listener.
 */
package jp.obnotia.adgplayer.cache;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

public class HttpTask extends AsyncTask<String,Void,Boolean> {

    private ResultListener listener = null;
    private URL url = null;
    /**
     * Set together with responseBody only after a 200 or 304 response; notifyResult reads both on
     * the main thread once doInBackground has returned.
     */
    private Map responseHeaders = null;
    private String responseBody = null;
    /**
     * Holds the last failure passed to reportError; a later failure overwrites an earlier one, and
     * it stays null on success.
     */
    private Exception error = null;
    private String method = "GET";

    public HttpTask(URL url, ResultListener listener, String method) {
        this.url = url;
        this.listener = listener;
        this.method = method;
    }

    public HttpTask(URL url, ResultListener listener) {
        this(url, listener, "GET");
    }

    private String readStream(InputStream inputStream) throws IOException {
        // Decodes with the default charset, appending chunks of up to 1024 chars until read
        // returns -1.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[1024];
        int read = 0;
        while((read = inputStreamReader.read(buffer)) >= 0) {
            stringBuilder.append(buffer, 0, read);
        }
        return stringBuilder.toString();
    }

    private void reportError(Exception e) {
        AdgLog.error(e.getMessage());
        this.error = e;
    }

    /**
     * Failures here are recorded rather than thrown, so sendRequest still connects and reads the
     * response code afterwards.
     */
    private void writePostBody(HttpURLConnection urlConnection, String requestBody) {
        try {
            urlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            this.reportError(new Exception("Failed to set the request method to HttpUrlConnection."));
        }
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outputStream.write(requestBody.getBytes());
            outputStream.flush();
        }
        catch(Exception e) {
            this.reportError(new Exception("Failed to set the request body to HttpUrlConnection."));
        }
        finally {
            if(null != outputStream) {
                try {
                    outputStream.close();
                } catch(IOException e) {
                    this.reportError(new Exception("Failed to close HttpUrlConnection."));
                }
            }
        }
    }

    protected Boolean sendRequest(String... params) {
        boolean result = false;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            if(this.method.equals("POST")) {
                String requestBody = "";
                // Only params[0] is sent; further execute arguments are ignored, and with none the
                // body is empty.
                if(params.length > 0) {
                    requestBody = params[0];
                }
                writePostBody(urlConnection, requestBody);
            } else if(this.method.equals("GET")) {
                urlConnection.setRequestMethod("GET");
            }
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Only 200 and 304 count as success; every other code, including other 2xx codes,
            // fails with the code in the message.
            if ( responseCode != HttpURLConnection.HTTP_OK &&
                    responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                reportError(new Exception("Failed response code:" + responseCode));
            } else {
                responseBody = readStream(new BufferedInputStream(urlConnection.getInputStream()));
                responseHeaders = urlConnection.getHeaderFields();
                if ( responseHeaders != null && responseBody != null ) {
                    result = true;
                } else {
                    reportError(new Exception("Response is nothing."));
                    result = false;
                }
            }
        } catch ( SocketTimeoutException stex ) {
            reportError(new Exception("HttpURLConnectionTask onFailed."));
        } catch ( InterruptedIOException iioex ) {
            // An interrupted read after the task was cancelled records no error, since the
            // listener then gets onCancelled instead of a result.
            if(!isCancelled()) {
                reportError(new Exception("Network Error."));
            }
        } catch ( IOException ex ) {
            reportError(new Exception("Failed to initialize HttpUrlConnection."));
        } catch ( Exception ex )  {
            reportError(ex);
        } finally {
            // Runs on every path, so the connection is disconnected before the result reaches
            // onPostExecute.
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    protected void notifyResult(Boolean result) {
        if( listener == null ) {
            return;
        }
        if(result) {
            listener.onSuccess(this.responseHeaders, this.responseBody);
        } else {
            listener.onFailure(this.error);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return sendRequest(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Exactly one callback fires per run: onSuccess or onFailure after completion, or onCancelled
     * after a cancel.
     */
    public interface ResultListener {
        public void onSuccess(Map headers, String response);

        public void onFailure(Exception error);

        public void onCancelled();
    }
}
