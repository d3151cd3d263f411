/*
 * Sends an encrypted form POST for a numbered request type and passes the decrypted reply to a
 * RequestCallBack. The constructor resolves the model with HTTPUtils.getModel and builds the body
 * from base parameters plus the given pairs. It also stores the callback in static maps under a
 * random key. request() then queues the call on CallServer, using that key as both what and cancel
 * sign. One shared listener finds the key again when NoHttp answers, reports the result with the
 * caller's original what, and removes both map entries.
 */
package com.free.vpn.proxy.vpnunion.sky.util.http;

import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.Utils;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FLHttp {

    /**
     * These maps are static so the single static listener can find the entry for each reply. They
     * are keyed by postKey, not by the caller's what.
     */
    private static Map<Integer, CallBackModel> callbackMap = new HashMap<>();
    private static Map<Integer, URLModel> modelMap = new HashMap<>();
    private final String TAG = "FLHttp";
    private int postKey;
    private URLModel model;
    private String headKey;
    private String body_content = "";

    public FLHttp(int what, RequestCallBack callback, URLParams... params) {
        model = HTTPUtils.getModel(what);
        // A fresh UUID for each instance gives requests of the same type separate keys and
        // separate map entries.
        headKey = UUID.randomUUID().toString();
        postKey = headKey.hashCode();
        if (!callbackMap.containsKey(postKey)) {
            CallBackModel callBackModel = new CallBackModel(callback, what);
            callbackMap.put(postKey, callBackModel);
        }
        try {
            JSONObject param_obj = HTTPUtils.baseParams();
            if (params != null) {
                for (URLParams urlParams : params) {
                    param_obj.put(urlParams.getKey(), urlParams.getValue());
                }
            }
            // The JSON is encrypted with Utils.encryptParams and sent as the raw body; on any
            // exception the body stays empty.
            body_content = Utils.encryptParams(param_obj.toString());
        } catch (Exception e) {
        }
        if (model != null) {
            modelMap.put(postKey, model);
        } else {
            // When there is no model for this type, the failure is reported at once, during
            // construction, and the entry is dropped.
            if (callbackMap.containsKey(postKey)) {
                CallBackModel callBackModel = callbackMap.get(postKey);
                callBackModel.callBack.requestFailed(callBackModel.what, "1请求地址不存在");
                callbackMap.remove(postKey);
            }
        }
    }

    public void request() {
        // The constructor already reported a missing model and removed the entry, so this guard
        // normally finds nothing to call.
        if (model == null) {
            if (callbackMap.containsKey(postKey)) {
                CallBackModel callBackModel = callbackMap.get(postKey);
                callBackModel.callBack.requestFailed(callBackModel.what, "2请求地址不存在");
                callbackMap.remove(postKey);
            }
            return;
        }
        sendRequest();
    }

    private void sendRequest() {
        StringRequest stringRequest = new StringRequest(model.getUrl(), RequestMethod.POST);
        stringRequest.setConnectTimeout(model.getTimeout()).setReadTimeout(model.getTimeout());
        stringRequest.setDefineRequestBody(body_content, "application/x-www-form-urlencoded");
        stringRequest.setCancelSign(postKey);
        CallServer.getInstance().request(postKey, stringRequest, listener);
    }

    private static SimpleResponseListener<String> listener = new SimpleResponseListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Here what is postKey. No model means there is no pending entry for that key, so the
            // reply is ignored.
            URLModel model = modelMap.get(what);
            if (model == null) return;
            try {
                if (response.responseCode() == 200) {
                    if (callbackMap.containsKey(what)) {
                        String dataStr = Utils.decryptParams(response.get());
                        JSONObject data = new JSONObject(dataStr);
                        // Only a code of "0" in the decrypted JSON counts as success, and the
                        // caller then gets the whole decrypted string. Any other code passes on
                        // the server's message field.
                        if (data.getString("code").equals("0")) {
                            CallBackModel callBackModel = callbackMap.get(what);
                            callBackModel.callBack.requestSuccess(callBackModel.what, dataStr);
                            callbackMap.remove(what);
                        } else {
                            CallBackModel callBackModel = callbackMap.get(what);
                            callBackModel.callBack.requestFailed(callBackModel.what, data.getString("message"));
                            callbackMap.remove(what);
                        }
                        if (modelMap.containsKey(what)) {
                            modelMap.remove(what);
                        }
                    }
                } else {
                    synchronizedFailed(model, what);
                }
            } catch (Exception e) {
                e.printStackTrace();
                synchronizedFailed(model, what);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            URLModel model = modelMap.get(what);
            if (model == null) return;
            synchronizedFailed(model, what);
        }
    };


    /**
     * Reports the localized AppLanguage text as the failure and clears both entries, so a later
     * reply for the same key finds no model.
     */
    public static void synchronizedFailed(URLModel model, int what) {
        if (callbackMap.containsKey(what)) {
            CallBackModel callBackModel = callbackMap.get(what);
            callBackModel.callBack.requestFailed(callBackModel.what, AppLanguage.getString("k217"));
            callbackMap.remove(what);
        }
        if (modelMap.containsKey(what)) {
            modelMap.remove(what);
        }
    }

    /**
     * Keeps the caller's what with its callback, because the network layer only sees postKey.
     */
    public static class CallBackModel {
        public RequestCallBack callBack;
        public int what;

        public CallBackModel(RequestCallBack callBack, int what) {
            this.callBack = callBack;
            this.what = what;
        }
    }
}
