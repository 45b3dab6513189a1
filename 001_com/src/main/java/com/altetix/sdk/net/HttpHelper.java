/*
 * Sends HTTP requests for ApiRequests in three forms: a JSON POST, a form POST and a GET with
 * query parameters, all through one shared OkHttpClient. Each method adds a ticket header from
 * TicketManager when one is stored and queues the call to run asynchronously. In OkHttp's callback
 * it turns the reply into a CallBackResult and a code, 0 for success or 1 for failure, and passes
 * both to the listener. Success is judged by the meta object of the JSON reply, whose code must be
 * 200; the methods differ in what the result carries and in how they treat a missing meta.
 * Listeners run on OkHttp's worker threads.
 */
package com.altetix.sdk.net;

import android.net.Uri;
import android.text.TextUtils;

import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.TicketManager;
import com.altetix.sdk.inter.ICodeCallBackListener;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class HttpHelper {
    /**
     * A single client for all calls shares OkHttp's connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    protected static void postJson(HashMap<String, String> params,
                                   String url, final ICodeCallBackListener listener) {
        Request.Builder builder = new Request.Builder();
        // Only a null ticket suppresses the header; an empty ticket is still sent here, unlike in
        // getWithQuery.
        String ticket = TicketManager.getInstance().getTicket();
        if (null != ticket) {
            builder.header("ticket", ticket);
            GameLog.logInfo("ticket header set");
        }

        // Every param goes into the JSON body, including any authorization entry.
        JSONObject data = JsonUtils.mapToJson(params);
        RequestBody body = RequestBody.create(jsonMediaType, data.toString());
        GameLog.logInfo("send http_json_task");

        // When params carry an authorization value, it is also sent as a Bearer Authorization
        // header.
        String token = params.get("authorization");
        Request request;
        if (token == null) {
            request = builder.url(url).post(body).build();
        } else {
            request = builder.url(url).header("Authorization", "Bearer " + token).post(body).build();
        }
        GameLog.logInfo("url: " + request.url());

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                GameLog.logInfo("onFailure");
                CallBackResult callResult = new CallBackResult();
                callResult.setMsg("获取验证码失败");
                callResult.setSuccess(false);
                callResult.setObject(e);
                listener.onResult(1, callResult);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // The body is read once into a string, which also closes it.
                String body = response.body().string();
                GameLog.logInfo("onResponse " + body);
                JSONObject json = JsonUtils.toJsonObject(body);
                CallBackResult callResult = new CallBackResult();
                int resultCode = 1;

                JSONObject meta = JsonUtils.getJsonObject(json, "meta");
                // A reply without meta, such as an HTTP error page, is a failure too.
                if (meta == null || 200 != meta.optInt("code", 0)) {
                    callResult.setSuccess(false);
                    callResult.setMsg("失败");
                    // For example, {"meta":{"code":400,"message":"bad"}} gives code 1 with object
                    // "bad", and {"meta":{"code":200}} gives code 0 with the whole body. optInt
                    // defaults to 0, so a meta without a code fails.
                    callResult.setObject(meta == null ? body : meta.optString("message"));
                } else {
                    callResult.setSuccess(true);
                    callResult.setMsg("成功");
                    resultCode = 0;
                    callResult.setObject(body);
                }
                listener.onResult(resultCode, callResult);
            }
        });
    }

    /**
     * Adds every param as a form field, plus the ticket header when one is present; no
     * Authorization header is sent. The result object is the raw body for success and for a
     * non-200 meta alike, so only the code and the success flag tell the two apart. On failure,
     * neither the success flag nor the message is set here.
     */
    protected static void postForm(HashMap<String, String> params,
                                   String url, final ICodeCallBackListener listener) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            builder.add(key, params.get(key));
            GameLog.logInfo("body key= " + key);
        }
        FormBody formBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder().url(url);
        String ticket = TicketManager.getInstance().getTicket();
        if (null != ticket) {
            requestBuilder.header("ticket", ticket);
            GameLog.logInfo("ticket header set");
        }
        Request request = requestBuilder.post(formBody).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                GameLog.logInfo("onFailure ");
                CallBackResult callResult = new CallBackResult();
                callResult.setMsg("发送验证码失败");
                callResult.setSuccess(false);
                callResult.setObject(e);
                listener.onResult(1, callResult);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String body = response.body().string();
                GameLog.logInfo("onResponse body" + body);
                JSONObject json = JsonUtils.toJsonObject(body);
                json = JsonUtils.getJsonObject(json, "meta");
                int resultCode = 1;
                CallBackResult callResult = new CallBackResult();
                // A missing meta, or a meta code other than 200, leaves resultCode at 1.
                if (null != json && 200 == json.optInt("code", 0)) {
                    resultCode = 0;
                    callResult.setSuccess(true);
                    callResult.setMsg("发送验证码成功");
                }
                callResult.setObject(body);
                listener.onResult(resultCode, callResult);
            }
        });
    }

    /**
     * Appends params to url as a query string and sends a GET, adding the ticket header only when
     * the ticket is non-empty.
     */
    protected static void getWithQuery(HashMap<String, String> params,
                                       String url, final ICodeCallBackListener listener) {
        Request.Builder builder = new Request.Builder();
        String ticket = TicketManager.getInstance().getTicket();
        if (!TextUtils.isEmpty(ticket)) {
            builder.header("ticket", ticket);
            GameLog.logInfo("ticket header set");
        }

        // For example, {a=1, b=x y} becomes ?a=1&b=x%20y, in HashMap iteration order. Keys are not
        // encoded, and empty params leave a bare ? at the end of the url.
        String extra = "?";
        int count = 0;
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); count++) {
            String key = iterator.next();
            // Each value is percent-encoded, so "&", "=", spaces and other text reach the server whole.
            extra += (key + "=" + Uri.encode(params.get(key)));
            // count advances with the iterator, so a separator follows every pair except the last.
            if (count + 1 != params.size()) {
                extra += "&";
            }
        }

        url += (extra);
        GameLog.logInfo("extra url " + url);
        Request request = builder.url(url).build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                GameLog.logInfo("onFailure ");
                CallBackResult callResult = new CallBackResult();
                callResult.setMsg("获取个人信息失败");
                callResult.setSuccess(false);
                callResult.setObject(e);
                listener.onResult(1, callResult);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String body = response.body().string();
                GameLog.logInfo("onResponse body" + body);
                JSONObject json = JsonUtils.toJsonObject(body);
                json = JsonUtils.getJsonObject(json, "meta");
                int resultCode = 1;
                CallBackResult callResult = new CallBackResult();
                // Only a meta whose code is not 200 counts as failure, and then the object is its
                // message. A reply whose meta is missing takes the else branch and counts as
                // success, with the raw body as the object.
                if (json != null && 200 != json.optInt("code", 0)) {
                    body = json.optString("message");
                } else {
                    resultCode = 0;
                    callResult.setSuccess(true);
                    callResult.setMsg("获取个人信息成功");
                }
                callResult.setObject(body);
                listener.onResult(resultCode, callResult);
            }
        });
    }

}
