package com.talnetor.examinationtreasure.tools;

import android.text.TextUtils;
import android.util.Base64;

import c.ab;
import c.u;
import c.v;
import c.y;
import c.z;

import com.google.gson.e;
import com.talnetor.examinationtreasure.MyApplication;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class HttpUtil {

    private static v client = new v.a_2().a(10L, TimeUnit.SECONDS).a();

    public static Map<String, String> addArgs(String... args) {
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
        MyApplication.b(() -> {
            String strJson = syncRequest(map, relativeUrl);
            try {
                MyApplication.a(() -> {
                    if (!TextUtils.isEmpty(strJson)) {
                        try {
                            HttpUtil.Callback<T> callback = returns;
                            T o = new e().a(strJson, type);
                            callback.onSuccess(o);
                            return;
                        } catch (Exception ignored) {
                            // an unparsable response is reported as a failure below
                        }
                    }
                    returns.onFailed();
                });
            } catch (Exception ex) {
                MyApplication.a(returns::onFailed);
                ex.printStackTrace();
            }
        });
    }

    private static String getJson(@NotNull String json, String relativeUrl) {
        String encoded = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        u contentType = u.a(
                "application/json; charset=utf-8");
        y o = new y.a_2()
                .a(Constants.BASE_URL + relativeUrl)
                .a(z.a(contentType, encoded))
                .b();
        String res = null;
        try {
            ab response = client.a(o).a().e();
            res = response.d();
        } catch (Exception ignored) {
        }
        return res;
    }

    public static String methodGet(String relativeUrl) {
        y o = new y.a_2()
                .a(Constants.BASE_URL + relativeUrl)
                .a()
                .b();
        String res = null;
        try {
            ab response = client.a(o).a().e();
            res = response.d();
        } catch (IOException ignored) {
        }
        return res;
    }

    public static String syncRequest(Map<String, String> map, String relativeUrl) {
        String json = new e().a(map);
        return getJson(json, relativeUrl);
    }

    public interface Callback<Type> {
        void onFailed();

        void onSuccess(Type data);
    }
}
