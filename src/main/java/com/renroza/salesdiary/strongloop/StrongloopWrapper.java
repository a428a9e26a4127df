/*
 * Wraps every call this app makes to its REST backend: one OkHttp client with a cookie jar and a
 * two-pass retry interceptor, plus the login, company-lookup, data-read and custom-method calls
 * built on it. postRequest sends unauthenticated JSON to the login server and to the login
 * endpoints, and turns known account errors into app broadcasts. authenticatedRequest adds the
 * stored access token and logs in again once when the token is missing or rejected. Both feed
 * parseServerResponse, which reshapes any body into an OdooResponse. The access token, company URL
 * and company key are shared mutable state. fetchCompanyInstance has to set the company URL before
 * any instance URL is composed, and each request updates MainActivity.hasConnection.
 */
package com.renroza.salesdiary.strongloop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.renroza.salesdiary.base.auth.SalesDiaryAccountManager;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.device.ModulesDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesFeaturesStore;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.util.ConnectivityHelper;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import in.renroza.base.callbacks.IOdooResponse;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.helpers.BaseApplication;
import in.renroza.base.helpers.ServerWrapper;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2MRecord;
import in.renroza.base.orm.OEManyToMany;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEO2MRecord;
import in.renroza.base.orm.OEOneToMany;
import in.renroza.base.orm.OEValues;
import in.renroza.base.orm.SyncDB;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.FieldsEnum;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.ORecordValues;
import in.renroza.base.sync.OdooResponse;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.RenrozaUser;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one shared OkHttpClient and the session's token, base URL and company key. A successful
 * login or authenticate registers this instance with BaseApplication, so later data calls reuse
 * the same token and URL.
 */
public class StrongloopWrapper extends ServerWrapper {

    /**
     * Content type of every JSON body posted by postRequest and authenticatedRequest.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built once in the constructor and shared by every request this wrapper sends, so cookies and
     * connection pooling carry across calls.
     */
    OkHttpClient client = null;
    /**
     * Sentinel meaning "no token yet". authenticatedRequest compares against it case-insensitively
     * and logs in before the first authenticated call.
     */
    private String access_token = "new_login";
    /**
     * Instance base URL without the "/api/" suffix, which getCompanyUrl appends. It is set by
     * setCompanyUrl and also as a side effect of a successful fetchCompanyInstance.
     */
    private String company_url = "";
    /**
     * When empty, CheckWrapperInitialization takes the key from the current OEUser instead.
     */
    private String company_key = "";
    private BaseLogger aLog = BaseLogger.getLogger(StrongloopWrapper.class);

    public StrongloopWrapper(Context context) {
        super(context);

        // Accepting all cookies lets session cookies set by the server be sent back on later calls
        // through the JavaNetCookieJar below.
        final CookieManager coockieManager = new CookieManager();
        coockieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        try {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Reads may take up to 60 seconds, while connect and write give up after 20. OkHttp's
            // own retry is turned off, so the interceptor below is the only retry layer.
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(false);

            builder.cookieJar(new JavaNetCookieJar(coockieManager));
            // Application interceptor that wraps every call made through this client, including
            // those timed by the performance library.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    int TIME_OUT_Seconds = 20;
                    // The request is tried at most twice. A GET pass that throws waits and
                    // retries only while the device reports a connection. Any other method, no
                    // connection, or two failed passes rethrow the last error.
                    IOException lastError = null;
                    for (int i = 0; i < 2; i++) {
                        try {
                            return chain.proceed(request);
                        } catch (Exception e) {
                            // Non-IO exceptions are wrapped because intercept may only throw
                            // IOException.
                            lastError = e instanceof IOException ? (IOException) e : new IOException(e);
                            Log.d("OkHttpIntercept", "Failed : " + e.getClass().getSimpleName() + " - Request is not successful on Pass - " + i);
                            if ("GET".equals(request.method()) && ConnectivityHelper.isConnected(mContext, false)) {
                                try {
                                    // 20 * 100 gives a pause of 2000 milliseconds between the
                                    // first and the second pass.
                                    Thread.sleep(TIME_OUT_Seconds * 100);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            } else
                                throw lastError;
                        }
                    }

                    // Reached only when both GET passes failed while the device still reported a
                    // connection.
                    throw lastError;
                }
            });
            client = builder.build();
        } catch (Exception e) {
            // If building the client fails, client stays null and is not built again.
            e.printStackTrace();
        }
    }

    /**
     * Turns a model name into a REST collection path. Dots become underscores, then a plural is
     * formed. Example: "res.user" becomes "res_user" and then "res_users". "res.company" ends in
     * "y", so it becomes "res_companies". "crm.leads" already ends in "s" and comes back as
     * "crm_leads".
     */
    private static String GetStandardizedModelPath(String model) {
        String urlPath = model.replace(".", "_");
        if (urlPath.endsWith("s")) { //Already Plural form (ie, res_country)
            return urlPath;
        } else if (urlPath.endsWith("y")) { //Ends with "y"
            urlPath = urlPath.substring(0, urlPath.length() - 1) + "ies";
        } else {
            urlPath = model.replace(".", "_") + "s";
        }
        return urlPath;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    /**
     * Callers append the model path directly, so the result always ends with "/api/". Example: a
     * base of "<url>" plus "res_users" gives "<url>/api/res_users".
     */
    public String getCompanyUrl() {
        return company_url + "/api/";
    }

    public void setCompanyUrl(String company_url) {
        this.company_url = company_url;
    }

    public String getCompanyKey() {
        return company_key;
    }

    public void setCompanyKey(String company_key) {
        this.company_key = company_key;
    }

    /**
     * Make synchronous https request.
     */
    private void authenticatedRequest(String url, JSONObject object, OdooSyncResponse response) {
        // Starts with IsFirstRequest true, so at most one re-login and repeat is allowed per call.
        authenticatedRequest(url, object, response, true);
    }

    /**
     * Sends one request with the stored token and writes the parsed body into response.
     * IsFirstRequest false marks the repeat after a re-login, which blocks any further re-login so
     * the recursion stops after one level. On any exception response is left unset and
     * hasConnection becomes false.
     */
    private void authenticatedRequest(String url, JSONObject object, OdooSyncResponse response, boolean IsFirstRequest) {
        try {
            // The token is still the sentinel, so the method logs in with the credentials stored
            // on the current user, then repeats itself. Only the inner call fills response. If the
            // login returns null, response stays empty.
            if (getAccess_token().equalsIgnoreCase("new_login") && IsFirstRequest) {
                //Authentication Request , Get Authentication token from server
                OEUser oeUser = OEUser.current(mContext);
                String deviceName = DeviceDB.GetDeviceName(mContext);
                String companyKey = oeUser.getCompanyKey();
                String username = oeUser.getUsername();
                String password = oeUser.getPassword();
                String phone = oeUser.getPhone();
                String otp = oeUser.getOTP();
                String authtype = oeUser.getAuthType();
                String token = oeUser.getAuthToken();
                String sso_name = oeUser.getSSOName();
                Bundle bundle = null;
                // authenticate returns null when the license is off or no access_token came back.
                // It throws on other failures, and the catch below handles those.
                RenrozaUser renrozaUser = authenticate(companyKey, username, password, phone, otp, deviceName, authtype, token, sso_name, bundle);
                if (renrozaUser != null) {
                    MainActivity.hasConnection = true;
                    authenticatedRequest(url, object, response, false);
                } else {
                    MainActivity.hasConnection = false;
                }
                // Returns so this outer pass never sends a request carrying the sentinel token.
                return;
            }
            String urlPath = url;
            // The query string is cut off for the metric name, so all filtered reads of one model
            // are grouped under one path.
            if (url.contains("?filter")) {
                urlPath = url.substring(0, url.indexOf("?filter"));
            }
            // Firebase Performance.
            String httpMethod = (object != null) ? "POST" : "GET";
            HttpMetric metric = FirebasePerformance.getInstance()
                    .newHttpMetric(urlPath, httpMethod);

            // A failure to read the company key must not stop the request, so it is only printed.
            try {
                metric.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
            } catch (Exception e) {
                e.printStackTrace();
            }

            metric.start();
            Request.Builder requestBuilder = new Request.Builder();
            // The raw token is sent as the whole Authorization value, without a scheme prefix.
            requestBuilder.header("Authorization", getAccess_token());
            requestBuilder.url(url);
            if (object != null) {
                RequestBody requestBody = RequestBody.create(JSON, object.toString());
                requestBuilder.post(requestBody);
            }
            // FORCE_NETWORK skips any HTTP cache, so every read goes to the server.
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            //execute synchronously
            Request request = requestBuilder.build();
            if (request != null && request.body() != null) {
                metric.setRequestPayloadSize(request.body().contentLength());
            }
            Call call = client.newCall(request);
            // Runs the call synchronously and blocks the calling thread until the response
            // arrives, while the library records timing.
            okhttp3.Response result = FirebasePerfOkHttpClient.execute(call);
            if (result != null && result.body() != null) {
                metric.setHttpResponseCode(result.code());
                metric.setResponsePayloadSize(result.body().contentLength());
            }
            metric.stop();
            JSONObject jsonResponse;
            // The body is read once as text. Its first JSON value decides which branch shapes
            // jsonResponse.
            Object objectType = new JSONTokener(result.body().string()).nextValue();
            if (objectType instanceof JSONObject) {
                jsonResponse = (JSONObject) objectType;
                // A re-login happens only on the first pass, and only when the top-level "message"
                // equals "Invalid User Token" (case-insensitive). Any other error body, or the
                // same error on the repeat pass, goes on to parseServerResponse unchanged.
                if (jsonResponse.has("error")) {
                    if (IsFirstRequest) {
                        if (jsonResponse.has("message")) {
                            if (jsonResponse.getString("message").equalsIgnoreCase("Invalid User Token")) {
                                //Authentication Request , Get Authentication token from server
                                OEUser oeUser = OEUser.current(mContext);
                                String deviceName = DeviceDB.GetDeviceName(mContext);
                                String companyKey = oeUser.getCompanyKey();
                                String username = oeUser.getUsername();
                                String password = oeUser.getPassword();
                                String phone = oeUser.getPhone();
                                String otp = oeUser.getOTP();
                                String authtype = oeUser.getAuthType();
                                String token = oeUser.getAuthToken();
                                String sso_name = oeUser.getSSOName();
                                Bundle bundle = null;
                                RenrozaUser renrozaUser = authenticate(companyKey, username, password, phone, otp, deviceName, authtype, token, sso_name, bundle);
                                if (renrozaUser != null) {
                                    MainActivity.hasConnection = true;
                                    authenticatedRequest(url, object, response, false);
                                } else {
                                    MainActivity.hasConnection = false;
                                }
                                // The repeat call has already filled response, so the outer pass
                                // must not overwrite it.
                                return;
                            }
                        }
                    }
                }
            } else if (objectType instanceof JSONArray) {
                // A bare array body is wrapped under "result", which parseServerResponse then
                // turns into {"records": [...]}.
                jsonResponse = new JSONObject();
                jsonResponse.put("result", objectType);
            } else {
                jsonResponse = new JSONObject();
                // A scalar body, such as a plain string or number, becomes an error that includes
                // the HTTP code and message.
                jsonResponse.put("error", "Error:" + objectType.toString() + ", Code : " + result.code() + ", Msg : " + result.message());
            }
            response.setResponse(parseServerResponse(jsonResponse));
            // Set whenever a body was parsed, including bodies that carry a server-side error.
            MainActivity.hasConnection = true;
        } catch (Exception e) {
            // Network, timeout and parse failures all end here. response is left unset, so callers
            // see get() or its fields as null.
            MainActivity.hasConnection = false;
            Log.d("Strongloop", "authenticatedRequest: Error " + e.getMessage());
        }
    }

    /**
     * Sends a JSON request without the Authorization header. It is used for the login-server
     * endpoints and for the login and authenticate calls. Known account errors are turned into
     * broadcasts, and the body is replaced with a short error text. Its metric and failure
     * handling match authenticatedRequest.
     */
    private void postRequest(String url, JSONObject object, OdooSyncResponse response) {
        try {

            String urlPath = url;
            if (url.contains("?filter")) {
                urlPath = url.substring(0, url.indexOf("?filter"));
            }
            // Firebase Performance.
            String httpMethod = (object != null) ? "POST" : "GET";
            HttpMetric metric = FirebasePerformance.getInstance()
                    .newHttpMetric(urlPath, httpMethod);

            try {
                metric.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
            } catch (Exception e) {
                Log.d("StrongloopWrapper", "postRequest: " + e.getMessage());
            }

            metric.start();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            if (object != null) {
                RequestBody requestBody = RequestBody.create(JSON, object.toString());
                requestBuilder.post(requestBody);
            }
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            //execute synchronously
            Request request = requestBuilder.build();
            if (request != null && request.body() != null) {
                metric.setRequestPayloadSize(request.body().contentLength());
            }
            Call call = client.newCall(request);
            okhttp3.Response result = FirebasePerfOkHttpClient.execute(call);
            if (result != null && result.body() != null) {
                metric.setHttpResponseCode(result.code());
                metric.setResponsePayloadSize(result.body().contentLength());
            }
            metric.stop();
            JSONObject jsonResponse;
            Object objectType = new JSONTokener(result.body().string()).nextValue();
            if (objectType instanceof JSONObject) {
                jsonResponse = (JSONObject) objectType;
                // The error branches below expect "error" to be an object. If it is not,
                // getJSONObject throws, and the outer catch leaves response unset and sets
                // hasConnection false. Error objects that match none of the branches pass through
                // unchanged.
                if (jsonResponse.has("error")) {
                    JSONObject errorResponse = new JSONObject();
                    // Six messages, matched case-insensitively, count as account problems. The
                    // broadcast carries the server's original message, and the caller sees only
                    // "User Disabled !!!".
                    if (jsonResponse.getJSONObject("error").has("message") && (jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("sd_user_disabled") || jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("sd user disabled") || jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("Invalid Credentials") || jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("Invalid Password") || jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("Invalid OTP") || jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("invalid user"))) {
                        Intent intent = new Intent();
                        intent.setAction("com.renroza.salesdiary.USER_DISABLED");
                        intent.putExtra("message", jsonResponse.getJSONObject("error").getString("message"));
                        mContext.sendBroadcast(intent);
                        errorResponse.put("error", "User Disabled !!!");
                        jsonResponse = errorResponse;
                    } else if (jsonResponse.getJSONObject("error").has("message") && (jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("sd_company_disabled") || jsonResponse.getJSONObject("error").getString("message").equalsIgnoreCase("sd company disabled"))) {
                        Intent intent = new Intent();
                        intent.setAction("com.renroza.salesdiary.LICENSE_EXPIRED");
                        mContext.sendBroadcast(intent);
                        errorResponse.put("error", "Company Disabled !!!");
                        jsonResponse = errorResponse;
                    } else if (jsonResponse.getJSONObject("error").has("message") && (jsonResponse.getJSONObject("error").getString("message").contains("invalid_okta_token") || jsonResponse.getJSONObject("error").getString("message").contains("invalid_sso_token"))) {
                        Intent intent = new Intent();
                        intent.setAction("com.renroza.salesdiary.AUTH_EXPIRED");
                        mContext.sendBroadcast(intent);
                        errorResponse.put("error", "AUTH TOKEN EXPIRED !!!");
                        jsonResponse = errorResponse;
                    } else if (jsonResponse.getJSONObject("error").has("error") && (jsonResponse.getJSONObject("error").getString("error").equalsIgnoreCase("duplicate_login") || jsonResponse.getJSONObject("error").getString("error").equalsIgnoreCase("invalid_device") || jsonResponse.getJSONObject("error").getString("error").contains("Already logged in From"))) {
                        Intent intent = new Intent();
                        intent.setAction("com.renroza.salesdiary.DUPLICATE_LOGIN");
                        mContext.sendBroadcast(intent);
                        errorResponse.put("error", "Another User already Logged In !!!");
                        jsonResponse = errorResponse;
                    }
                }
            } else if (objectType instanceof JSONArray) {
                jsonResponse = new JSONObject();
                jsonResponse.put("result", objectType);
            } else {
                jsonResponse = new JSONObject();
                // Unlike authenticatedRequest, the scalar-body error here omits the HTTP code.
                jsonResponse.put("error", "Error:" + objectType.toString());
            }
            response.setResponse(parseServerResponse(jsonResponse));
            MainActivity.hasConnection = true;
        } catch (Exception e) {
            MainActivity.hasConnection = false;
            Log.d("Strongloop", "authenticatedRequest: Error " + e.getMessage());
        }
    }

    /**
     * Reshapes any wrapped body into an OdooResponse. {"result":{...}} gives that inner object as
     * the result. {"result":[...]} gives {"records":[...]}. {"error":...} sets both error and
     * result to the whole object. Any other shape, such as {"success":{...}}, becomes the result
     * as it is. This last case is why callers test result.has("success").
     */
    private OdooResponse parseServerResponse(JSONObject response) {
        OdooResponse odooResponse = new OdooResponse();
        try {
            if (response.has("result")) {
                Object result = response.get("result");
                if (result instanceof JSONObject) {
                    odooResponse.result = new OdooResult((JSONObject) response.get("result"));
                } else if (result instanceof JSONArray) {
                    JSONObject data = new JSONObject();
                    data.put("records", result);
                    odooResponse.result = new OdooResult(data);
                } else {
                    odooResponse.result = new OdooResult(response);
                }
            } else if (response.has("error")) {
                odooResponse.error = new OdooResult(response);
                // Error bodies also fill result, so callers that only inspect result still find
                // the "error" key there.
                if (odooResponse.result == null) {
                    odooResponse.result = new OdooResult(response);
                } else {
                    odooResponse.result.put("error", response.get("error"));
                }
            } else {
                odooResponse.result = new OdooResult(response);
            }
        } catch (Exception e) {
            // A reshaping failure is only logged, and the returned response may then have neither
            // field set.
            aLog.error(e);
        }
        return odooResponse;
    }

    /**
     * Resolves the company instance and requires its "license" flag to be true, then posts the
     * phone, user id and company key to the model's "checkuserandsendotp" endpoint. It returns the
     * server result when that result has "success". Otherwise it returns {"error": message}, and
     * exceptions become the message instead of being thrown.
     */
    public JSONObject checkuser(String customUrlKey, int user_id, String phone, String companyKey) throws Exception {
        String errormsg = "";
        try {
            JSONObject instanceData = fetchCompanyInstance(companyKey);
            // The "success" object carries the instance "url" and the "license" flag used below.
            instanceData = instanceData.getJSONObject("success");

            if (instanceData.has("license") && instanceData.getBoolean("license")) {
                // Example: customUrlKey "res.user" gives
                // "<url>/api/res_users/checkuserandsendotp". The instance URL is taken from the
                // lookup itself, not from company_url.
                String url = instanceData.getString("url") + "/api/" + GetStandardizedModelPath(customUrlKey) + "/checkuserandsendotp";
                ORecordValues oeValues = new ORecordValues();
                oeValues.put("phone", phone);
                oeValues.put("user", user_id);
                oeValues.put("ckey", companyKey);
                JSONObject parameters = new JSONObject(oeValues);
                OdooSyncResponse odooResponse = new OdooSyncResponse();
                postRequest(url, parameters, odooResponse);
                if (odooResponse.get().result != null) {
                    if (odooResponse.get().result.has("success")) {
                        return odooResponse.get().result;
                    } else if (odooResponse.get().result.has("failed")) {
                        errormsg = odooResponse.get().result.get("failed").toString();
                    } else if (odooResponse.get().result.has("error")) {
                        errormsg = odooResponse.get().result.get("error").toString();
                    }
                } else {
                    // With no result this records the text "null" as the message.
                    errormsg = String.valueOf(odooResponse.get().result);
                }
            } else {
                JSONObject error = new JSONObject();
                error.put("error", "Invalid Company/license, elaborate later");
                return error;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errormsg = e.getMessage();
        }
        JSONObject error = new JSONObject();
        error.put("error", errormsg);
        return error;
    }

    /**
     * Registers a sales lead from a positional list that must hold at least 19 entries, at indexes
     * 0 to 18. Index 0 fills both name and partner_name, and index 2 fills both mobile and phone.
     * It returns the result on "success" and throws otherwise. A short list throws while building
     * the body, and the catch rethrows it with the still-empty message.
     */
    public JSONObject lead_registration(List<String> parlist) throws Exception {
        String errormsg = "";
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("name", parlist.get(0));
            parameters.put("partner_name", parlist.get(0));
            parameters.put("email_from", parlist.get(1));
            parameters.put("mobile", parlist.get(2));
            parameters.put("phone", parlist.get(2));
            parameters.put("contact_name", parlist.get(3));
            parameters.put("pan_number", parlist.get(4));
            parameters.put("referral_code", parlist.get(5));
            parameters.put("represent", parlist.get(6));
            parameters.put("email_cc", "info@vendor.example");
            parameters.put("industry_type", parlist.get(7));
            // Only "yes", in any letter case, gives true. Any other text, including an empty
            // string, gives false.
            if (parlist.get(8).equalsIgnoreCase("yes")) {
                parameters.put("fixed_routes", true);
            } else {
                parameters.put("fixed_routes", false);
            }
            if (parlist.get(9).equalsIgnoreCase("yes")) {
                parameters.put("trade_promotion", true);
            } else {
                parameters.put("trade_promotion", false);
            }
            parameters.put("num_outlets", parlist.get(10));
            parameters.put("num_users", parlist.get(11));
            parameters.put("latitude", parlist.get(12));
            parameters.put("longitude", parlist.get(13));
            parameters.put("country", parlist.get(14));
            parameters.put("city", parlist.get(15));
            parameters.put("zip", parlist.get(16));
            parameters.put("street", parlist.get(17));
            parameters.put("state", parlist.get(18));
            OdooSyncResponse odooResponse = new OdooSyncResponse();
            // Posted to the login server without a token, since no instance or user exists yet.
            postRequest(MainActivity.loginServerURL + "/crm_leads/lead_registration", parameters, odooResponse);
            if (odooResponse.get().result != null) {
                if (odooResponse.get().result.has("success")) {
                    return odooResponse.get().result;
                } else if (odooResponse.get().result.has("failed")) {
                    errormsg = odooResponse.get().result.get("failed").toString();
                } else if (odooResponse.get().result.has("error")) {
                    errormsg = odooResponse.get().result.get("error").toString();
                }
            } else {
                errormsg = String.valueOf(odooResponse.get().result);
            }
            // A non-success result throws here. The catch rethrows with the same message, so
            // callers always get a plain Exception carrying errormsg.
            throw new Exception(errormsg);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(errormsg);
        }
    }

    /**
     * Full device login against one company. It resolves the instance, builds the device payload
     * and posts the credentials. Then it either returns the raw OdooResponse when company
     * registration is unfinished, or stores the credentials, modules, device, company and
     * application data and returns an OEUser. Each failure is thrown with a prefix that names the
     * stage.
     */
    public Object mobile_login(String username, String password, String phone, String otp, String key, boolean createNewDevice, String authtype, String token, String sso_name) throws Exception {
        // This must run first. It throws when the key is unknown, and it fixes company_url, which
        // every URL composed below depends on.
        JSONObject instanceData = fetchCompanyInstance(key);
        setCompanyKey(key);
        setCompanyUrl(instanceData.getJSONObject("success").getString("url"));
        JSONObject deviceInfo;
        OdooSyncResponse odooResponse = new OdooSyncResponse();
        try {
            // A new device sends freshly collected device info. device_user is the username, or
            // "New login" when the username is empty.
            if (createNewDevice) {
                deviceInfo = DeviceDB.GetCurrentDeviceInfo(mContext);
                if (!username.equals("")) {
                    deviceInfo.put("device_user", username);
                } else {
                    deviceInfo.put("device_user", "New login");
                }
            } else {
                // A known device first updates its stored row with current version, carrier, SIM,
                // phone and push-token values. It then reads back the upload form of that row and
                // adds the upgrade fields and the logged-in user from shared preferences, which
                // default to "N/A".
                DeviceDB deviceDB = new DeviceDB(mContext);
                DeviceDB.Device_Info mDeviceInfo = deviceDB.GetDeviceInfo();
                if (mDeviceInfo == null) {
                    throw new Exception("Cannot Create Device Record, Please Contact Support Team");
                }
                JSONObject deviceData = DeviceDB.GetCurrentDeviceInfo(mContext);
                OEValues params = new OEValues();
                params.put("version", deviceData.getString("version"));
                params.put("app_version", deviceData.getString("app_version"));
                params.put("os_version", deviceData.getString("os_version"));
                params.put("carrier", deviceData.getString("carrier"));
                params.put("sim_id", deviceData.getString("sim_id"));
                params.put("phone_num", deviceData.getString("phone_num"));
                params.put("firebase_token", deviceData.getString("firebase_token"));
                deviceDB.update(params, mDeviceInfo.getDevice_id());

                // Only the first row of the "data" array is used as the device payload.
                deviceInfo = (JSONObject) deviceDB.SelectForUpload(false, false, true).getJSONArray("data").get(0);
                deviceInfo.put("upgrade_time", deviceData.getString("upgrade_time"));
                deviceInfo.put("prev_version", deviceData.getInt("prev_version"));
                deviceInfo.put("db_version", deviceData.getInt("db_version"));
                deviceInfo.put("device_user", mContext.getSharedPreferences("com.renroza.salesdiary", Context.MODE_PRIVATE).getString("logged_in_user", "N/A"));
            }
            // The device name is sent as device_name on login, so an empty name stops the login
            // here.
            if (deviceInfo.getString("name").equalsIgnoreCase("")) {
                throw new LogHandledExecption("Error : Device Info Fetch Error");
            }
        } catch (Exception e) {
            // Every failure in device preparation reaches the caller as a LogHandledExecption
            // prefixed "Error : ".
            throw new LogHandledExecption("Error : " + e.getMessage());
        }

        try {
            mobile_login(username, password, phone, otp, key, deviceInfo.getString("name"), deviceInfo, odooResponse, authtype, token, sso_name);
        } catch (Exception e) {
            throw new Exception("Mobile Login Failed :" + e.getMessage());
        }
        // get() is null when postRequest caught an exception before setting the response.
        if (odooResponse.get() == null) {
            throw new Exception("Login Failed : Cannot Connect to server, Check internet connectivity!!");
        }
        if (odooResponse.get().error == null) {
            try {
                OdooResponse response = odooResponse.get();
                // When registration is neither "complete" nor "basic", the token is stored and the
                // raw response is returned with company_url added. The overriding mobile_login
                // treats this non-OEUser result as a failure.
                if (CheckIfFirstLogin(response)) {
                    setAccess_token(response.result.getJSONObject("user").getString("access_token"));
                    response.result.put("company_url", instanceData.getJSONObject("success").getString("url"));
                    return response;
                }
                // The server's "device" object must have an "authentication" value that reads
                // "true". A missing object or key throws, and the outer catch adds the "Login
                // Failed : " prefix.
                JSONObject mDevice = (JSONObject) response.result.get("device");
                if (mDevice != null) {
                    if (!mDevice.get("authentication").toString().equalsIgnoreCase("true")) {
                        throw new Exception("Device Authentication Failed");
                    }
                } else {
                    throw new Exception("Device Authentication Error");
                }

                OEUser oeUser;
                try {
                    // Stores the access token and replaces the role modules before building the
                    // OEUser, so these writes persist even if a later step fails.
                    oeUser = UserCredentialsCheck(username, password, phone, key, otp, authtype, token, sso_name, response);
                } catch (Exception e) {
                    aLog.error(e);
                    throw new Exception("User Credentials Error : " + e.getMessage());
                }

                try {
                    // Writes the device row and sync record from the response, then returns its
                    // stored authentication flag.
                    if (!DeviceAuthenticationCheck(odooResponse.get())) {
                        throw new Exception("Device Authentication Failure");
                    }
                } catch (Exception e) {
                    aLog.error(e);
                    throw new Exception("Device Authentication Error");
                }

                try {
                    // Company data is optional, so its failure is only printed and the login
                    // continues.
                    UpdateCompanyData(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    // Application settings are required, so a failure here aborts the login with
                    // "App Config Error".
                    ApplicationDataUpdate(response);
                } catch (Exception e) {
                    aLog.error(e);
                    throw new Exception("App Config Error");
                }
                try {
                    BaseApplication _app = ((BaseApplication) mContext.getApplicationContext());
                    // Registering this wrapper with the application lets later data calls reuse
                    // its token and URL. The broadcast then announces that the login finished.
                    _app.setOEInstance(this);
                    MainActivity.hasConnection = true;
                    Intent finishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    mContext.sendBroadcast(finishIntent);
                    return oeUser;
                } catch (Exception e) {
                    aLog.error("Login->" + e.getMessage());
                    throw new Exception(e);
                }
            } catch (Exception e) {
                // Every failure in the steps above reaches the caller prefixed "Login Failed : ".
                throw new Exception("Login Failed : " + e.getMessage());
            }
        } else {
            String msg = "Invalid Server Response !!";
            try {
                // Expects {"error":{"message":...}}. When postRequest has already replaced the
                // body with {"error":"User Disabled !!!"}, the cast to JSONObject throws and the
                // thrown message stays "Invalid Server Response !!".
                msg = ((JSONObject) odooResponse.get().error.get("error")).get("message").toString();
                throw new Exception(msg);
            } catch (Exception e) {
                throw new Exception(msg);
            }
        }
    }

    /**
     * Replaces the local company table with the single company found under user.company in the
     * login response. Any missing key or database error is printed and ignored.
     */
    private void UpdateCompanyData(OdooResponse response) {
        try {
            ResCompanyDB resCompanyDB = new ResCompanyDB(mContext);
            JSONObject object = response.result.getJSONObject("user").getJSONObject("company");
            OEValues mValues = new OEValues();
            mValues.put("name", object.getString("name"));
            mValues.put("partner_id", object.getString("partner_id"));
            mValues.put("registration_state",object.getString("registration_state"));
            mValues.put("id", object.getString("id"));
            mValues.put("cid", object.getString("cid"));
            // All rows are removed first, so the table holds exactly one company after a
            // successful create.
            resCompanyDB.RemoveAllData();
            resCompanyDB.create(mValues);

        } catch (Exception e) {
            //Take no action, not a fatal error
            e.printStackTrace();
        }
    }

    /**
     * Decides whether registration is unfinished. "basic" sets the "advancedsetup" preference and
     * returns false, "complete" returns false, and any other state, such as "pending", returns
     * true. A missing user, company or state key throws "Invalid Server Response!!".
     */
    private boolean CheckIfFirstLogin(OdooResponse response) throws Exception {
        try {
            if(response.result.getJSONObject("user").getJSONObject("company").getString("registration_state").equalsIgnoreCase("basic")){
                SharedPreferences.Editor editor = MainActivity.pref.edit();
                editor.putBoolean("advancedsetup",true);
                // apply writes in the background and commit writes synchronously. Both store the
                // same value.
                editor.apply();
                editor.commit();
            }
            boolean status = !(response.result.getJSONObject("user").getJSONObject("company").getString("registration_state").equalsIgnoreCase("complete") || response.result.getJSONObject("user").getJSONObject("company").getString("registration_state").equalsIgnoreCase("basic"));
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Invalid Server Response!!");
        }
    }

    /**
     * Builds the logged-in OEUser from the login response. The user id and access token are read
     * first, and the token is stored even when the id later fails the check. An id of 0 or below,
     * or a missing key, gives "Invalid Username/Password". An empty role module list gives "Role
     * modules not configured".
     */
    private OEUser UserCredentialsCheck(String username, String password, String phone, String key, String otp, String authtype, String token, String sso_name, OdooResponse response) throws Exception {
        Integer mUid = 0;
        try {
            mUid = ((JSONObject) response.result.get("user")).getInt("id");
            setAccess_token(((JSONObject) response.result.get("user")).getString("access_token"));
        } catch (Exception e) {
            throw new Exception("Invalid Username/Password");

        }

        if (mUid > 0) {

            // Module rows come from user.role.module_ids. Each row is tagged with the user's cid
            // so it belongs to that company.
            JSONArray role_modules = response.result.getJSONObject("user").getJSONObject("role").getJSONArray("module_ids");
            int cid = response.result.getJSONObject("user").getInt("cid");
            if (role_modules.length() > 0) {
                ModulesDB modulesDB = new ModulesDB(mContext);
                List<OEValues> records = new ArrayList<>();
                for (int i = 0; i < role_modules.length(); i++) {
                    JSONObject mModule = role_modules.getJSONObject(i);
                    OEValues values = new OEValues();
                    values.put("id", mModule.get("id"));
                    values.put("cid", cid);
                    values.put("name", mModule.get("name"));
                    values.put("sequence", mModule.get("sequence"));
                    values.put("is_feature", mModule.get("is_feature"));
                    values.put("display", mModule.get("display"));
                    values.put("parent_module_id", mModule.get("parent_module_id"));
                    records.add(values);
                }
                // All module rows are written as one batch and marked SYNCED. The feature store is
                // then reloaded, so in-memory module checks match the new rows.
                modulesDB.createORReplace(records, true, OEDatabase.SYNC_STATUS.SYNCED);
                ModulesFeaturesStore.reload(mContext);
            } else {
                throw new Exception("Role modules not configured");
            }

            RenrozaUser renrozaUser = new RenrozaUser();
            // The account name combines username and company key, for example "user1[key1]".
            renrozaUser.setAndroidName(username+"["+key+"]");
            renrozaUser.setCompanyKey(key);
            renrozaUser.setUserId(mUid);
            renrozaUser.setUsername(username);
            renrozaUser.setPassword(password);
            // The stored host is the full "/api/" base returned by getCompanyUrl.
            renrozaUser.setHost(getCompanyUrl());
            renrozaUser.setPhone(phone);
            renrozaUser.setOTP(otp);
            renrozaUser.setAuthToken(token);
            renrozaUser.setAuthType(authtype);
            renrozaUser.setSSOName(sso_name);
            JSONObject userInfo = (JSONObject) response.result.get("user");
            // parseUserObject fills in the remaining user fields from the server's user JSON, on
            // top of the values set above.
            renrozaUser = RenrozaUser.parseUserObject(renrozaUser, userInfo);
            return new OEUser(renrozaUser);
        } else {
            throw new Exception("Invalid Username/Password");
        }
    }

    /**
     * Copies every application key that matches an ApplicationDB column, skipping many-to-many
     * columns, into a fresh single-row table. It then sets the static currency and map key values
     * on MainActivity. Any failure is reported only as "Error Configuring Application".
     */
    private void ApplicationDataUpdate(OdooResponse response) throws Exception {
        try {
            ApplicationDB applicationDB = new ApplicationDB(mContext);
            OEValues mValues = new OEValues();
            JSONObject mAppInfo = (JSONObject) response.result.get("application");
            List<OEColumn> columns = applicationDB.getModelColumns();
            // id and cid are added to the column list so they are copied even when the model does
            // not declare them.
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("cid", "id", BaseFields.integer()));

            for (OEColumn oeColumn : columns) {
                if (oeColumn.getType().getClass().equals(OEManyToMany.class))
                    continue;
                if (mAppInfo.has(oeColumn.getName())) {
                    mValues.put(oeColumn.getName(), mAppInfo.get(oeColumn.getName()));
                }
            }

            if (!mValues.contains("cid")) {
                // Falls back to the user's company_id when the application JSON has no cid.
                mValues.put("cid", ((JSONObject) response.result.get("user")).getInt("company_id"));
            }

            applicationDB.RemoveAllData();
            applicationDB.create(mValues, OEDatabase.SYNC_STATUS.SYNCED);
            // A JSON null reads back as the string "null" through getString, so that text is
            // treated as absent.
            if (mAppInfo.has("currency_id") && !mAppInfo.getString("currency_id").equalsIgnoreCase("null") && mAppInfo.get("currency_id") != null) {
                MainActivity.currency_id = mAppInfo.getInt("currency_id");
            }
            if (mAppInfo.has("currency_symbol") && !mAppInfo.getString("currency_symbol").equalsIgnoreCase("null") && mAppInfo.get("currency_symbol") != null) {
                MainActivity.currency_symbol = mAppInfo.getString("currency_symbol");
            }
            // A usable map key initializes the Places SDK. An empty key or "null" clears MAP_KEY.
            if(mAppInfo.has("map_key") && !(mAppInfo.getString("map_key").equalsIgnoreCase("")) && !mAppInfo.getString("map_key").equalsIgnoreCase("null")) {
                MainActivity.MAP_KEY = mAppInfo.getString("map_key");
                Places.initialize(mContext, MainActivity.MAP_KEY);
            } else {
                MainActivity.MAP_KEY = "";
            }
        } catch (Exception e) {
            throw new Exception("Error Configuring Application");
        }
    }

    /**
     * Copies the login response's device object into the local device table, converting DATETIME
     * values from the server filter format to the Android format. It records the sync time for
     * that table and returns the stored "authentication" flag. Any failure, including a missing
     * flag, becomes "Error Authenticating Device".
     */
    private Boolean DeviceAuthenticationCheck(OdooResponse response) throws Exception {
        try {
            DeviceDB deviceDB = new DeviceDB(mContext);
            OEValues mValues = new OEValues();
            JSONObject mDeviceInfo = (JSONObject) response.result.get("device");
            List<OEColumn> columns = deviceDB.getModelColumns();
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("cid", "id", BaseFields.integer()));

            for (OEColumn oeColumn : columns) {
                if (mDeviceInfo.has(oeColumn.getName())) {
                    if (oeColumn.getFieldType() == FieldsEnum.DATETIME) {

                        SimpleDateFormat fromFormat = new SimpleDateFormat(OEDate.serverFilterFormat);
                        SimpleDateFormat toFormat = new SimpleDateFormat(OEDate.androidFormat);
                        String formatedDate = toFormat.format(fromFormat.parse(mDeviceInfo.get(oeColumn.getName()).toString()));
                        mValues.put(oeColumn.getName(), formatedDate);
                    } else {
                        mValues.put(oeColumn.getName(), mDeviceInfo.get(oeColumn.getName()));
                    }
                }
            }

            if (!mValues.contains("cid")) {
                mValues.put("cid", ((JSONObject) response.result.get("user")).getInt("company_id"));
            }

            // A device id not yet stored clears the table before insert, so the table holds only
            // the current device. A known id is updated in place.
            if (deviceDB.select(mValues.getInt("id")) == null)
            {
                deviceDB.RemoveAllData();
                deviceDB.create(mValues, OEDatabase.SYNC_STATUS.SYNCED);
            } else {
                deviceDB.update(mValues,mValues.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
            }
            // The sync table holds one row per table name with its last sync time. cid is added
            // only when that row is first created.
            String[] args = new String[]{deviceDB.tableName()};
            OEValues value = new OEValues();
            value.put("name", deviceDB.tableName());
            value.put("ismaster", deviceDB.IsMaster());
            value.put("synctime", OEDate.getDate());
            SyncDB syncDB = new SyncDB(mContext);
            List<OEDataRow> syncRecord = syncDB.select(" name = ?", args);
            if (syncRecord != null && syncRecord.size() > 0) {
                syncDB.update(value, " name = ?", args, OEDatabase.SYNC_STATUS.SYNCED);
            } else {

                value.put("cid", ((JSONObject) response.result.get("user")).getInt("company_id"));
                syncDB.create(value, OEDatabase.SYNC_STATUS.SYNCED);
            }
            return mValues.getBoolean("authentication");
        } catch (Exception e) {
            throw new Exception("Error Authenticating Device");
        }

    }

    /**
     * Checks that some usable credential pair is present, then posts the full credential and
     * device payload to "<base>/api/res_users/instance_mobile_login". postRequest fills response.
     * Any exception is rethrown with only its message.
     */
    private void mobile_login(String username, String password, String phone, String otp, String companyKey, String deviceName, JSONObject appInfo, OdooSyncResponse response, String authtype, String token, String sso_name) throws Exception {
        try {
            if (companyKey.length() < 1) {
                throw new Exception("Company Key Cannot Be Empty!!!");
            }

            // Accepted combinations are phone plus OTP, username plus password, a mobile token
            // with the matching auth type, or an SSO name plus a token. Phone, OTP, username and
            // password must each be longer than one character, so a one-character value does not
            // count.
            if ((phone.length() > 1 && otp.length() > 1 ) || (username.length() > 1 && password.length() > 1 ) || (authtype.equalsIgnoreCase("okta_mobile") && !token.equalsIgnoreCase("") ) || (!(sso_name.equalsIgnoreCase("")) && !token.equalsIgnoreCase(""))) {
                JSONObject parameters = new JSONObject();
                parameters.put("user_name", username);
                parameters.put("password", password);
                parameters.put("device_name", deviceName);
                parameters.put("instance", companyKey);
                parameters.put("phone", phone);
                parameters.put("otp", otp);
                parameters.put("login_type", authtype);
                parameters.put("sso_name", sso_name);
                parameters.put("token", token);
                // JSONObject.put with a null value removes the key, so device_info is then left
                // out of the body.
                if (appInfo != null) {
                    parameters.put("device_info", appInfo);

                } else {
                    parameters.put("device_info", null);
                }

                postRequest(getCompanyUrl() + GetStandardizedModelPath("res_user") + "/instance_mobile_login", parameters, response);
            } else {
                throw new Exception("Invalid Credentials !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Builds the GET URL for a filtered read. The where, fields and include parts go into one
     * filter object, and parts that are null or empty are left out. With no parts at all, the bare
     * collection URL is returned.
     */
    private String GenerateSearchReadRequestURL(String model, List<OEColumn> fields, ODomain oDomain) throws Exception {
        String model_url = getCompanyUrl() + GetStandardizedModelPath(model);
        JSONObject field_set = GenerateFieldsQuery(fields);
        JSONObject where_domain = GenerateDomainQuery(oDomain);
        JSONArray include = GenerateIncludesQuery(fields);
        JSONObject mFields = null;
        if (where_domain != null && where_domain.length() > 0) {
            mFields = new JSONObject();
            mFields.put("where", where_domain);
        }
        if (field_set != null && field_set.length() > 0) {
            if (mFields == null) {
                mFields = new JSONObject();
            }
            mFields.put("fields", field_set);
        }

        if (include != null && include.length() > 0) {
            if (mFields == null) {
                mFields = new JSONObject();
            }
            mFields.put("include", include);
        }

        // Example: model "res.partner", domain [["active","=",true]] and one column "name" give
        // "<base>/api/res_partners?filter=" followed by the URL-encoded form of
        // {"where":{"active":true},"fields":{"name":true,"id":true,"mid":true}}.
        // A key whose part is empty is left out.
        return mFields != null ? model_url + "?filter=" + URLEncoder.encode(mFields.toString(), "UTF-8").replace("+", "%20") : model_url;
    }

    /**
     * Translates an ODomain of [field, operator, value] triples into a where object. A null value
     * becomes an empty string. A null domain returns null, and the URL builder then leaves out
     * "where". Unknown operators throw, and searchRead then returns null.
     */
    private JSONObject GenerateDomainQuery(ODomain domain) throws Exception {
        if (domain == null)
            return null;
        JSONObject where = new JSONObject();
        JSONArray each_domain = domain.getArray();
        for (int i = 0; i < each_domain.length(); i++) {
            JSONArray single_domain = (JSONArray) each_domain.get(i);
            String field = single_domain.get(0).toString();
            String operator = single_domain.get(1).toString();
            Object value = "";
            if (!single_domain.isNull(2))
                value = single_domain.get(2);

            JSONObject domain_value = new JSONObject();
            switch (operator) {
                // Equality is written directly, for example ["active","=",true] gives
                // {"active":true}.
                case "=":
                    where.put(field, value);
                    break;
                case "not in":
                    // The value's text must parse as a JSON array. For example "[1,2]" gives
                    // {"field":{"inq":[1,2]}}.
                    domain_value.put("nin", new JSONArray(value.toString()));
                    where.put(field, domain_value);
                    break;
                case "in":
                    domain_value.put("inq", new JSONArray(value.toString()));
                    where.put(field, domain_value);
                    break;
                case "<":
                    domain_value.put("lt", value);
                    where.put(field, domain_value);
                    break;
                case ">":
                    domain_value.put("gt", value);
                    where.put(field, domain_value);
                    break;
                case ">=":
                    domain_value.put("gte", value);
                    where.put(field, domain_value);
                    break;
                case "<=":
                    domain_value.put("lte", value);
                    where.put(field, domain_value);
                    break;
                case "!=":
                    domain_value.put("neq", value);
                    where.put(field, domain_value);
                    break;
                // The value must be a nested ODomain, which is converted into an array of
                // single-condition objects.
                case "or":
                    where.put("or", GenerateDomainArray((ODomain) value));
                    break;
                case "and":
                    where.put("and", GenerateDomainArray((ODomain) value));
                    break;
                case "mor":
                    // Multiple OR Clause.
                    JSONArray domainList = (JSONArray) value;
                    JSONArray ormList = new JSONArray();
                    for (int j = 0; j < domainList.length(); j++) {
                        ormList.put(GenerateDomainQuery((ODomain) domainList.get(j)));
                    }
                    where.put("or", ormList);
                    break;
                default:
                    // For example "like" is not mapped and stops URL building with this message.
                    throw new Exception("Unsupported Where Clause Operator : " + operator);
            }
        }
        return where;
    }

    /**
     * Same operator mapping as GenerateDomainQuery, but each condition becomes its own object in
     * an array, as the nested and/or form expects. Example:
     * [["state","=","draft"],["state","=","done"]] gives [{"state":"draft"},{"state":"done"}].
     * There is no "mor" case here.
     */
    private JSONArray GenerateDomainArray(ODomain subDomain) throws Exception {
        JSONArray each_domain = subDomain.getArray();
        JSONArray where = new JSONArray();
        for (int i = 0; i < each_domain.length(); i++) {
            JSONArray single_domain = (JSONArray) each_domain.get(i);
            String field = single_domain.get(0).toString();
            String operator = single_domain.get(1).toString();
            Object value = "";
            if (!single_domain.isNull(2))
                value = single_domain.get(2);
            JSONObject domain_value = new JSONObject();
            JSONObject each_domain_value = new JSONObject();
            switch (operator) {
                case "=":
                    domain_value.put(field, value);
                    where.put(domain_value);
                    break;
                case "not in":
                    domain_value.put("nin", new JSONArray(value.toString()));
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case "in":
                    domain_value.put("inq", new JSONArray(value.toString()));
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case "<":
                    domain_value.put("lt", value);
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case ">":
                    domain_value.put("gt", value);
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case ">=":
                    domain_value.put("gte", value);
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case "<=":
                    domain_value.put("lte", value);
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case "!=":
                    domain_value.put("neq", value);
                    each_domain_value.put(field, domain_value);
                    where.put(each_domain_value);
                    break;
                case "and":
                    each_domain_value.put("and", GenerateDomainArray((ODomain) value));
                    where.put(each_domain_value);
                    break;
                case "or":
                    each_domain_value.put("or", GenerateDomainArray((ODomain) value));
                    where.put(each_domain_value);
                    break;
                default:
                    throw new Exception("Unsupported Where Clause Operator : " + operator);
            }
        }
        return where;
    }

    /**
     * Marks every non-many-to-many column as selected and always adds "id" and "mid". An empty
     * list still gives {"id":true,"mid":true}. A null list returns null, so "fields" is left out
     * of the filter.
     */
    private JSONObject GenerateFieldsQuery(List<OEColumn> fields) throws JSONException {
        if (fields == null) {
            return null;
        }
        JSONObject field_set = new JSONObject();
        for (OEColumn column : fields) {
            if (!(column.getType() instanceof OEManyToMany)) {
                // If the field is Non-Relational, then put in field list.
                field_set.put(column.getName(), true);
            }
        }
        field_set.put("id", true);
        field_set.put("mid", true);
        return field_set;
    }

    /**
     * Many-to-many columns are requested as related includes instead of plain fields. A list
     * without them gives an empty array, which the URL builder leaves out.
     */
    private JSONArray GenerateIncludesQuery(List<OEColumn> fields) {
        if (fields == null) {
            return null;
        }
        JSONArray includeList = new JSONArray();
        for (OEColumn column : fields) {
            if (column.getType() instanceof OEManyToMany) {
                // If the field is Relational(many to many), then put in include list.
                includeList.put(column.getName());
            }
        }
        return includeList;
    }

    /**
     * Re-login entry point for an existing device. The company key comes from the bundle's "db"
     * entry, or from the current user. An empty or unreadable key throws LogHandledExecption. An
     * unfinished registration, which returns a raw response instead of an OEUser, is reported as a
     * failed login.
     */
    @Override
    public OEUser mobile_login(String username, String password, String phone, String otp, String authtype, String token, String sso_name, Bundle bundle) throws Exception {
        String db;
        try {
            if (bundle != null && bundle.containsKey("db")) {
                db = bundle.getString("db");
            } else {
                db = OEUser.current(mContext).getCompanyKey();
            }
            if (db.equalsIgnoreCase("")) {
                throw new Exception("DB not Specified");
            }
        } catch (Exception e) {
            throw new LogHandledExecption("Error : Database not specified");
        }
        Object loginResult = mobile_login(username, password, phone, otp, db, false, authtype, token, sso_name);
        if (!(loginResult instanceof OEUser)) {
            throw new Exception("Login Failed : Company registration is not complete");
        }
        return (OEUser) loginResult;
    }

    /**
     * Gets a new access token for an existing login. It requires the instance license, then posts
     * the credentials to "res_users/authenticateUser". On an "access_token" reply it stores the
     * token, updates the account's auth token, registers this wrapper and returns a partial
     * RenrozaUser. A missing license or token returns null, and exceptions are rethrown with only
     * their message.
     */
    @Override
    public RenrozaUser authenticate(String companyKey, String username, String password, String phone, String otp, String deviceName, String authtype, String token, String sso_name, Bundle bundle) throws Exception {
        try {
            if (companyKey.length() < 1) {
                throw new Exception("Invalid Credentials !!!");
            }
            JSONObject instanceDetails = fetchCompanyInstance(companyKey);

            instanceDetails = instanceDetails.getJSONObject("success");
            if (instanceDetails.has("license") && instanceDetails.getBoolean("license")) {

                JSONObject params = new JSONObject();
                params.put("instance", companyKey);
                params.put("username", username);
                params.put("password", password);
                params.put("phone", phone);
                params.put("otp", otp);
                params.put("device_name", deviceName);
                params.put("login_type", authtype);
                params.put("sso_name", sso_name);
                params.put("token", token);
                String authURL = getCompanyUrl() + GetStandardizedModelPath("res_user") + "/authenticateUser";
                OdooSyncResponse syncResponse = new OdooSyncResponse();
                postRequest(authURL, params, syncResponse);

                // If postRequest failed, get() or its result is null and this line throws, which
                // the catch rethrows as a plain Exception.
                if (syncResponse.get().result.has("access_token")) {
                    setAccess_token(syncResponse.get().result.getString("access_token"));
                    OEUser oeUser = OEUser.current(mContext);
                    oeUser.setAuthToken(token);
                    SalesDiaryAccountManager.updateAccountDetails(mContext, oeUser);
                    BaseApplication _app = ((BaseApplication) mContext.getApplicationContext());
                    _app.setOEInstance(this);

                    RenrozaUser renrozaUser = new RenrozaUser();
                    renrozaUser.setAuthToken(token);
                    renrozaUser.setAuthType(authtype);
                    renrozaUser.setSSOName(sso_name);
                    // Only auth fields, login name and id are set. The caller in
                    // authenticatedRequest checks only that the result is non-null.
                    renrozaUser.setUsername(syncResponse.get().result.getString("login"));
                    renrozaUser.setUserId(syncResponse.get().result.getInt("id"));
                    MainActivity.hasConnection = true;
                    Intent finishIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    mContext.sendBroadcast(finishIntent);
                    return renrozaUser;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Makes sure the base URL is known, builds the filtered GET URL and runs it through
     * authenticatedRequest. It returns the same odResponse that was passed in, whether or not it
     * was filled, and returns null only when building the URL throws.
     */
    @Override
    public OdooSyncResponse searchRead(String model, List<OEColumn> fields, ODomain domain, int offset, int limit, String sortOrder, IOdooResponse callbacks, OdooSyncResponse odResponse) {

        try {
            CheckWrapperInitialization();
            String request = GenerateSearchReadRequestURL(model, fields, domain);
            authenticatedRequest(request, null, odResponse);
            return odResponse;
        } catch (Exception e) {
            aLog.error(e);
        }
        return null;
    }

    /**
     * Fills in company_url through a company lookup when it is empty or the token equals
     * "new_token". It uses the stored company key, or the current user's key when that is empty. A
     * failed lookup is only printed, so the request goes ahead with the URL as it is.
     */
    private void CheckWrapperInitialization() {
        if (company_url.equalsIgnoreCase("") || access_token.equalsIgnoreCase("new_token")) {
            try {
                if (company_key.equalsIgnoreCase("")) {
                    OEUser oeUser = OEUser.current(mContext);
                    JSONObject companyInstance = fetchCompanyInstance(oeUser.getCompanyKey());
                    if (companyInstance.has("success")) {

                        // The key is stored only after a successful lookup, so a failed attempt is
                        // tried again on the next call.
                        setCompanyKey(oeUser.getCompanyKey());
                        setCompanyUrl(companyInstance.getJSONObject("success").getString("url"));
                    }
                } else {
                    JSONObject companyInstance = fetchCompanyInstance(company_key);
                    if (companyInstance.has("success")) {

                        setCompanyUrl(companyInstance.getJSONObject("success").getString("url"));

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls a model endpoint at "<base>/api/<plural model>/<method>". For example "sale.order"
     * with "confirm" gives ".../api/sale_orders/confirm". The request is a POST with params as the
     * body, or a GET when params is null, because authenticatedRequest chooses the method by the
     * body.
     */
    @Override
    public OdooSyncResponse callCustomMethod(String model, String method, JSONObject params, HashMap<String, Object> kwargs, HashMap<String, Object> context, IOdooResponse response, OdooSyncResponse odResponse) {

        try {
            CheckWrapperInitialization();
            String request = getCompanyUrl() + GetStandardizedModelPath(model) + "/" + method;
            authenticatedRequest(request, params, odResponse);
            return odResponse;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Answers from the locally stored device row alone, without a network call. A missing row or
     * read error is logged and gives false.
     */
    @Override
    public boolean isUserAuthenticated(OEUser oeUser) {
        try {
            DeviceDB sdDbHelper = new DeviceDB(mContext);
            DeviceDB.Device_Info mDeviceInfo = sdDbHelper.GetDeviceInfo();
            return mDeviceInfo.isAuthentication();
        } catch (Exception e) {
            aLog.debug(e.getMessage());
        }

        return false;
    }

    /**
     * Turns one cursor column into an upload-ready JSON value. Plain columns are converted by
     * field type, and null or the text "null" gives null. A many-to-one column gives its integer
     * id. Many-to-many and one-to-many columns give their related records for this row's "id". Any
     * other column type gives null.
     */
    @Override
    public Object createRowDataforSync(OEColumn column, Cursor cr) throws Exception {
        // Plain columns carry a String type, while relational ones carry an OEManyToOne,
        // OEManyToMany or OEOneToMany object.
        if (column.getType() instanceof String) {
            if (cr.getString(cr.getColumnIndex(column.getName())) != null && !cr.getString(cr.getColumnIndex(column.getName())).equalsIgnoreCase("null")) {
                if (column.getFieldType() == FieldsEnum.FLOAT) {
                    return cr.getDouble(cr.getColumnIndex(column.getName()));
                } else if (column.getFieldType() == FieldsEnum.INTEGER) {
                    return cr.getInt(cr.getColumnIndex(column.getName()));
                } else if (column.getFieldType() == FieldsEnum.BOOLEAN) {
                    // Only the text "true", in any letter case, gives true, so a stored "1" gives
                    // false.
                    return Boolean.parseBoolean(cr.getString(cr.getColumnIndex(column.getName())));
                } else if (column.getFieldType() == FieldsEnum.JSONARRAY) {
                    try {
                        // Text that is not valid JSON is printed and sent as null rather than
                        // stopping the upload.
                        return new JSONArray(cr.getString(cr.getColumnIndex(column.getName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (column.getFieldType() == FieldsEnum.JSON) {
                    try {
                        return new JSONObject(cr.getString(cr.getColumnIndex(column.getName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (column.getFieldType() == FieldsEnum.DATETIME) {
                    try {
                        return cr.getString(cr.getColumnIndex(column.getName()));
                    } catch (Exception e) {
                        Log.d("SelectForUploadDate", "DateException ->Failed to parse : " + column.getName() + " - " + cr.getString(cr.getColumnIndex(column.getName())));
                    }
                } else if (column.getFieldType() == FieldsEnum.DATE) {
                    try {
                        String dteDate = cr.getString(cr.getColumnIndex(column.getName()));
                        SimpleDateFormat androidDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
                        SimpleDateFormat serverDateFormat = new SimpleDateFormat(OEDate.serverFilterDayFormat);
                        // Dates are re-formatted from the Android day format to the server filter
                        // day format. When parsing fails, the raw stored string is sent instead.
                        return serverDateFormat.format(androidDateFormat.parse(dteDate));
                    } catch (Exception e) {
                        Log.d("SelectForUpload", "DateException ->Failed to parse : " + column.getName() + " - " + cr.getString(cr.getColumnIndex(column.getName())));
                    }
                }
                // Reached for other field types and for DATETIME or DATE values whose conversion
                // failed.
                return cr.getString(cr.getColumnIndex(column.getName()));
            } else {
                return null;
            }
        } else if (column.getType() instanceof OEManyToOne) {
            return cr.getInt(cr.getColumnIndex(column.getName()));

        } else if (column.getType() instanceof OEManyToMany) {
            return new OEM2MRecord(column, cr.getInt(cr.getColumnIndex("id"))).GetJSONRecords();

        } else if (column.getType() instanceof OEOneToMany) {
            return new OEO2MRecord(column, cr.getInt(cr.getColumnIndex("id"))).GetJSONRecords();

        }
        return null;
    }

    /**
     * Looks up a company's instance on the login server by key. On "success" it also sets
     * company_url and returns the whole result. Otherwise it throws the server's message.
     * Balance-low, company-disabled and user-disabled messages are broadcast first so the UI can
     * react.
     */
    public JSONObject fetchCompanyInstance(String companyKey) throws Exception {
        String errormsg = "Failed to find company instance";
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("companyKey", companyKey);
            OdooSyncResponse odooResponse = new OdooSyncResponse();
            postRequest(MainActivity.loginServerURL + "/sd_companies/findcompanyinstancewithlogo", requestObject, odooResponse);
            if (odooResponse.get() != null) {
                if (odooResponse.get().result != null) {
                    if (odooResponse.get().result.has("success")) {
                        // This side effect lets getCompanyUrl point at the instance without a
                        // separate setCompanyUrl call.
                        company_url = odooResponse.get().result.getJSONObject("success").getString("url");
                        return odooResponse.get().result;
                    } else if (odooResponse.get().result.has("failed")) {
                        errormsg = odooResponse.get().result.get("failed").toString();
                    } else if (odooResponse.get().result.has("error")) {
                        // The error object's JSON text becomes the message. When it contains the
                        // balance-low marker, it is parsed back below to read its "name" for the
                        // broadcast.
                        errormsg = odooResponse.get().result.getJSONObject("error").toString();
                    }
                } else {
                    errormsg = String.valueOf(odooResponse.get().result);
                }
            } else {
                // get() is null when postRequest caught an exception.
                errormsg = "Check Your Internet Connectivity";
            }
            throw new Exception(errormsg);
        } catch (Exception e) {
            e.printStackTrace();
            // The checks run on the thrown message, which is errormsg when the throw comes from
            // this method's own line.
            if (e.getMessage().contains("sd_company_balance_low")) {
                JSONObject balObj = new JSONObject(errormsg);
                Intent intent = new Intent();
                intent.setAction("com.renroza.salesdiary.BALANCE_LOW");
                intent.putExtra("balance", balObj.getString("name"));
                intent.putExtra("source", "expired");
                intent.putExtra("instance", companyKey);
                mContext.sendBroadcast(intent);
            } else if (e.getMessage().contains("sd_company_disabled")) {
                Intent intent = new Intent();
                intent.setAction("com.renroza.salesdiary.LICENSE_EXPIRED");
                mContext.sendBroadcast(intent);
            } else if (e.getMessage().contains("sd_user_disabled")) {
                Intent intent = new Intent();
                intent.setAction("com.renroza.salesdiary.USER_DISABLED");
                mContext.sendBroadcast(intent);
            }
            throw new Exception(errormsg);
        }
    }

    /**
     * Asks the login server for the company's status. It returns the result on "success" and
     * otherwise throws the server's message. If postRequest failed, get() is null and the default
     * "Failed to find company instance" message is thrown.
     */
    public JSONObject getCompanyStatus(String companyKey) throws Exception {
        String errormsg = "Failed to find company instance";

        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("companyKey", companyKey);
            OdooSyncResponse odooResponse = new OdooSyncResponse();
            postRequest(MainActivity.loginServerURL + "/sd_companies/getCompanyStatus", requestObject, odooResponse);
            if (odooResponse.get().result != null) {
                if (odooResponse.get().result.has("success")) {
                    return odooResponse.get().result;
                } else if (odooResponse.get().result.has("failed")) {
                    errormsg = odooResponse.get().result.get("failed").toString();
                } else if (odooResponse.get().result.has("error")) {
                    errormsg = odooResponse.get().result.get("error").toString();
                }
            } else {
                errormsg = String.valueOf(odooResponse.get().result);
            }
            throw new Exception(errormsg);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(errormsg);
        }
    }

    /**
     * Asks the login server to refresh the status of a payment order. It returns the result on
     * "success" and otherwise throws the server's message, or the default message when no response
     * came back.
     */
    public JSONObject refreshPayment(String orderID) throws Exception {
        String errormsg = "Failed to find company instance";

        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("order_id", orderID);
            OdooSyncResponse odooResponse = new OdooSyncResponse();
            postRequest(MainActivity.loginServerURL + "/sd_transactions/refreshJuspayOrderStatus", requestObject, odooResponse);
            if (odooResponse.get().result != null) {
                if (odooResponse.get().result.has("success")) {
                    return odooResponse.get().result;
                } else if (odooResponse.get().result.has("failed")) {
                    errormsg = odooResponse.get().result.get("failed").toString();
                } else if (odooResponse.get().result.has("error")) {
                    errormsg = odooResponse.get().result.get("error").toString();
                }
            } else {
                errormsg = String.valueOf(odooResponse.get().result);
            }
            throw new Exception(errormsg);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(errormsg);
        }
    }

    /**
     * Starts a subscription payment of pay_amount for the company. It returns the server result on
     * "success" and otherwise throws the server's "failed" or "error" text, or the default message
     * when postRequest set no response.
     */
    public JSONObject paySubscription(String companyKey,int pay_amount) throws Exception {
        String errormsg = "Failed to find company instance";

        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("companyKey", companyKey);
            requestObject.put("pay_amount", pay_amount);
            OdooSyncResponse odooResponse = new OdooSyncResponse();
            postRequest(MainActivity.loginServerURL + "/sd_transactions/paysubscription", requestObject, odooResponse);
            if (odooResponse.get().result != null) {
                if (odooResponse.get().result.has("success")) {
                    return odooResponse.get().result;
                } else if (odooResponse.get().result.has("failed")) {
                    errormsg = odooResponse.get().result.get("failed").toString();
                } else if (odooResponse.get().result.has("error")) {
                    errormsg = odooResponse.get().result.get("error").toString();
                }
            } else {
                errormsg = String.valueOf(odooResponse.get().result);
            }
            throw new Exception(errormsg);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(errormsg);
        }
    }
}
