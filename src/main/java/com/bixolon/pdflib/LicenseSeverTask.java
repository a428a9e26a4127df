/*
 * Sends one HTTPS POST on a background thread and passes the whole response body to the caller
 * through a shared blocking queue. The step value chooses the request. VALIDATION_LICENSE posts
 * only the key to the validation endpoint. SEND_RESULT_SERVER posts the key plus the result flag
 * to the count endpoint. Any exception is caught and nothing is queued, so the caller waiting on
 * the queue gets null when its poll times out.
 */
package com.bixolon.pdflib;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;

class LicenseSeverTask extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = LicenseSeverTask.class.getName();


    /**
     * Shared with License, which polls it after starting the task; it is the only channel for the
     * response, since doInBackground always returns 0.
     */
    LinkedBlockingQueue<String> responsQueue;

    URL url = null;
    HttpURLConnection connection = null;
    OutputStream outputStream = null;

    StringBuilder responseStringBuilder = null;
    HttpsURLConnection httpsURLConnection = null;

    List<BasicNameValuePair> nameValuePairs = null;

    BufferedReader bufferedReader = null;

    String strKey;
    boolean result;


    /**
     * The validation endpoint serves step VALIDATION_LICENSE, and the count endpoint serves
     * SEND_RESULT_SERVER.
     */
    private String urlValidation = "https://license.vendor.example/pdf/validation";
    private String urlCount = "https://license.vendor.example/pdf/validation/check";


    /**
     * Only the values 1 and 2 match a branch. For any other value no request is made,
     * responseStringBuilder stays null, the toString call below throws, and the catch leaves the
     * queue empty.
     */
    int step;

    /**
     * All inputs arrive here rather than through execute parameters, because License starts the
     * task with executeOnExecutor and no arguments.
     */
    LicenseSeverTask(LinkedBlockingQueue<String> responsQueue, String key, int step, boolean result) {
        this.strKey = key;
        this.responsQueue = responsQueue;
        this.step = step;
        this.result = result;
    }

    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Integer doInBackground(String... params) {

        try {

            if (LogService.isDebug) {
                LogService.d(TAG, "++ doInBackground() ++");
                LogService.d(TAG, "-->  STEP << " + step + " >>");
            }

            if (step == BXLPdfConst.VALIDATION_LICENSE) {
                url = new URL(urlValidation);
                httpsURLConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                connection = httpsURLConnection;
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                nameValuePairs = new ArrayList<BasicNameValuePair>(1);
                // The validation body holds a single form field, for example licensekey=ABC.
                nameValuePairs.add(new BasicNameValuePair("licensekey", strKey));


                // getOutputStream opens the connection itself, and the body is fully written and
                // closed before connect, which then has nothing left to open.
                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getURLQuery(nameValuePairs));
                writer.flush();
                writer.close();
                outputStream.close();

                connection.connect();
                responseStringBuilder = new StringBuilder();

                int responseCode = connection.getResponseCode();
                // getInputStream throws for HTTP error statuses, so an error reply ends in the
                // catch and nothing is queued.
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputLine = "";

                while ((inputLine = bufferedReader.readLine()) != null) {
                    // Every line gets a '\n' appended, so a body "OK" becomes "OK\n" and a
                    // non-empty reply always ends in a newline.
                    responseStringBuilder.append(inputLine + '\n');
                }

                bufferedReader.close();
                connection.disconnect();

            } else if (step == BXLPdfConst.SEND_RESULT_SERVER) {
                url = new URL(urlCount);
                HttpsURLConnection countConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection = countConnection;
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                List<BasicNameValuePair> countPairs = new ArrayList<BasicNameValuePair>(1);
                countPairs.add(new BasicNameValuePair("licensekey", strKey));

                String strResult;
                if (result) {
                    strResult = "true";
                } else {
                    strResult = "false";
                }

                // The second field makes the body, for example, licensekey=ABC&response=false.
                countPairs.add(new BasicNameValuePair("response", strResult));

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getURLQuery(countPairs));
                writer.flush();
                writer.close();
                outputStream.close();

                connection.connect();
                responseStringBuilder = new StringBuilder();


                int responseCode = connection.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputLine = "";

                while ((inputLine = reader.readLine()) != null) {
                    responseStringBuilder.append(inputLine + '\n');
                }

                reader.close();
                connection.disconnect();

            }

            if (LogService.isDebug) {
                LogService.e(TAG, "--> Response to Server: " + responseStringBuilder.toString());
            }

            // The queue is created with no capacity bound, so put does not block here.
            responsQueue.put(responseStringBuilder.toString());

            // Dropped after queuing so the builder is not kept with the task.
            responseStringBuilder = null;

        } catch (Exception e) {
            if (LogService.isDebug) {
                LogService.e(TAG, "--> Exception : " + e.getMessage());
            }
        }
        // The return value carries no result; success or failure shows only as the presence of a
        // queued string.
        return 0;
    }

    protected void onPostExecute(Integer rt) {
        super.onPostExecute(rt);
        if (LogService.isDebug) {
            LogService.d(TAG, "++ onPostExecute() ++");
        }

    }

    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * Only logs; it does not touch the connection or the queue.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (LogService.isDebug) {
            LogService.d(TAG, "++ onCancelled() ++");
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body. Pairs are joined with '&', and each name
     * and value is UTF-8 URL-encoded. For example, key "a b" with response false gives
     * "licensekey=a+b&response=false".
     */
    private String getURLQuery(List<BasicNameValuePair> params) {
        if (LogService.isDebug) {
            LogService.d(TAG, "++ getURLQuery() ++");
        }
        StringBuilder makeSendData = new StringBuilder();
        boolean first = true;

        for (BasicNameValuePair pair : params) {
            // The first pair gets no leading '&'; each later pair is preceded by one.
            if (first)
                first = false;
            else
                makeSendData.append("&");

            try {
                makeSendData.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                makeSendData.append("=");
                makeSendData.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (LogService.isDebug) {
            LogService.d(TAG, "--> makeSendData built");
        }

        return makeSendData.toString();
    }


}
