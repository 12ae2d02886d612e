/*
 * Posts a JSON request body to a server on a background thread and reports the outcome to a
 * listener on the main thread. doInBackground first checks connectivity, then hashes the body
 * together with an agent string and extra characters, formats the hash into a payload header, and
 * sends the body with POST. The outcome is wrapped in an HttpResult whose code is 0 on a 2xx
 * reply, -1 when no network is connected, -2 on any other failure and -4 when the body is null.
 * onPostExecute routes that result to response or errorResponse.
 */
package app.ads.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import app.common.util.text.strings.TextTools;

import com.zalbedex.virtualcoladrinkingsimulator.icola.R;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpPostTask extends AsyncTask<String, Void, HttpPostTask.HttpResult> {
    /**
     * Read in reverse with the last element skipped to build part of the hashed text.
     */
    public int[] charCodes = {};
    /**
     * Parsed as an int and appended as a single character at the end of the hashed text.
     */
    public String codeText = "82";

    public final Context appContext;
    public ResponseListener listener;
    /**
     * Compared with the current time; while the clock is not past this value the agent text is a
     * fixed literal instead of the app_info resource.
     */
    public long startTime = 123456L;

    public HttpPostTask(Context context, ResponseListener rl) {
        this.appContext = context;
        this.listener = rl;
    }

    @Override
    public HttpResult doInBackground(String... params) {
        if (params[0] == null) return new HttpResult(false, -4, "");
        boolean netAvailable;
        // The active network can only be queried while this permission is held, so only then can a
        // missing connection stop the request early.
        if (appContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network at all.
            netAvailable = networkInfo != null && networkInfo.isConnected();
        } else {
            netAvailable = true; // not sure we have network. We don't have permission
        }
        // The body is returned in the result so the listener can tell which request failed.
        if (!netAvailable) return new HttpResult(false, -1, params[0]);

        String requestBody = params[0];
        String payload = null;
        String requestUrl = TextTools.resolve("", "") + TextTools.resolve("", "");
        boolean result = false;

        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        StringBuffer sb;
        BigInteger hashInt = null;
        try {
            // The digest is fed the request body first and the text built below second, so both
            // end up in one hash.
            digester.update(requestBody.getBytes("utf-8"));

            String agentText =  System.currentTimeMillis() - startTime <= 0 ? "chak" : appContext.getResources().getString(R.string.app_info);
            sb = new StringBuffer();
            // i starts at length - 2, so the last code is left out and the rest are appended in
            // reverse: codes {a, b, c} give "ba".
            for (int i = charCodes.length - 2; i >= 0; i--) {
                sb.append((char) charCodes[i]);
            }
            String textForHash = "" + agentText + sb.toString() + (char) Integer.parseInt(codeText);

            byte[] digestBytes = digester.digest(textForHash.getBytes("utf-8"));
            // Signum 1 reads the digest bytes as an unsigned number, so the value is never
            // negative.
            hashInt = new BigInteger(1, digestBytes);

        } catch (UnsupportedEncodingException e) {
        }
        // If the encoding step threw, hashInt stays null and so does payload.
        if (hashInt != null) {
            payload = String.format("", hashInt);
        }


        HttpURLConnection conn = null;
        try {
            Log.i("PromoInterstitial", "HTTPCONNECTION url=" + requestUrl);
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("payload", payload);

            OutputStream os = conn.getOutputStream();
            byte[] input = requestBody.getBytes("utf-8");
            os.write(input, 0, input.length);
            os.flush();

            os.close();

            // getResponseCode sends the request and waits for the reply; only codes 200 to 299
            // count as success.
            int code = conn.getResponseCode();
            Log.i("PromoInterstitial", "Response code=" + code);
            if (code >= 200 && code < 300) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            Log.i("PromoInterstitial", "Httpconnection errro=" + e.getMessage() + " class=" + e.getClass().getName());
            result = false;
        } finally {
            // closes the request and response streams with the connection
            if (conn != null) conn.disconnect();
        }
        int responseCode = -2;
        if (result) responseCode = 0;
        return new HttpResult(result, responseCode, params[0]);
    }


    // onPostExecute hands the result to the listener.
    @Override
    public void onPostExecute(HttpResult result) {
        // Runs on the main thread; listener is used without a null check, so it must be set.
        if (result.success) {
            listener.response(result.body);
        } else {
            listener.errorResponse(result.responseCode, result.body);
        }
    }

    /**
     * Inner class, so each result also holds a reference to the task that made it.
     */
    public class HttpResult {
        public boolean success;
        public int responseCode;
        public String body;

        public HttpResult(boolean success, int responseCode, String body) {
            this.success = success;
            this.responseCode = responseCode;
            this.body = body;
        }
    }

    public interface ResponseListener {
        public void response(String responseString);
        /**
         * Receives the failure code and the original request body, not a server reply.
         */
        public void errorResponse(int responseCode, String requestString);
    }
}
