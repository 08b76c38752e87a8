/*
 * Sends requests to the server at Constants.BASE_URL through one shared OkHttp client. syncRequest
 * turns a string map into JSON, Base64-encodes it and posts it, returning the body text or null.
 * asyncRequest runs that on a background thread, then parses the text with Gson on the UI thread
 * before calling the callback. addArgs builds the map from alternating keys and values.
 */
package com.talnetor.examinationtreasure.tools;

import android.text.TextUtils;
import android.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class HttpUtil {

    /**
     * Every call uses this one client, so OkHttp can pool connections; connecting gives up after
     * 10 seconds.
     */
    private static OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).build();

    public static Map<String, String> addArgs(String... args) {
        // Arguments alternate key then value, e.g. ("id","3","name","x") gives {id=3, name=x}; a
        // repeated key keeps its last value.
        if (args.length < 2 || args.length % 2 != 0)
            throw new IllegalArgumentException("length of key & value must be length % 2 == 0");
        Map<String, String> map = new HashMap<>();
        int k = 0, v = 1;
        while (v < args.length) {
            map.put(args[k], args[v]);
            k += 2;
            v += 2;
        }
        return map;
    }

    public static <T> void asyncRequest(Map<String, String> map, String relativeUrl, Class<T> type, Callback<T> returns) {
        MyApplication.runInBackground(() -> {
            String strJson = syncRequest(map, relativeUrl);
            try {
                // Null or empty text and any parse error both end in onFailed; an exception thrown
                // inside onSuccess is caught the same way and also leads to onFailed.
                MyApplication.runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(strJson)) {
                        try {
                            returns.onSuccess(new Gson().fromJson(strJson, type));
                            return;
                        } catch (Exception ignored) {
                            // an unparsable response is reported as a failure below
                        }
                    }
                    returns.onFailed();
                });
            } catch (Exception ex) {
                MyApplication.runOnUiThread(returns::onFailed);
                ex.printStackTrace();
            }
        });
    }

    private static String getJson(@NotNull String json, String relativeUrl) {
        // The JSON is sent as Base64 text of its UTF-8 bytes. With Base64.DEFAULT the text also
        // carries line breaks, and it goes out under a JSON content type.
        String encoded = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        MediaType contentType = MediaType.parse(
                "application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(Constants.BASE_URL + relativeUrl)
                .post(RequestBody.create(contentType, encoded))
                .build();
        String res = null;
        try {
            ResponseBody response = client.newCall(request).execute().body();
            res = response.string();
        } catch (Exception ignored) {
        }
        return res;
    }

    public static String methodGet(String relativeUrl) {
        Request request = new Request.Builder()
                .url(Constants.BASE_URL + relativeUrl)
                .get()
                .build();
        String res = null;
        try {
            ResponseBody response = client.newCall(request).execute().body();
            res = response.string();
        } catch (IOException ignored) {
        }
        return res;
    }

    public static String syncRequest(Map<String, String> map, String relativeUrl) {
        String json = new Gson().toJson(map);
        return getJson(json, relativeUrl);
    }

    public interface Callback<Type> {
        void onFailed();

        void onSuccess(Type data);
    }
}
