/*
 * Decrypts a response body with the key from the test_key string resource, logs the decrypted text
 * and maps it with Gson onto the requested type. Unlike ADResponseConverter it checks no code
 * field. A mapping failure is only logged and gives null, and the body is closed on every path.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import android.util.Log;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import rxhttp.wrapper.callback.IConverter;

public class ResponseConverter implements IConverter {

    MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

    @Override
    public <T> T convert(ResponseBody body, Type type, boolean onResultDecoder)
            throws IOException {
        String data = body.string();
        String json = Tools.decryptParams(data, AppLoader.applicationContext.getResources().getString(R.string.test_key));
        Log.e("jy", "api get data:" + json);
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            Log.e("jy","convert error:"+e.getMessage());
        } finally {
            body.close();
        }
        // Reached only when Gson threw, so the caller receives null in place of a parsed object.
        return null;
    }


    @Override
    public <T> RequestBody convert(T t) {
        return null;
    }
}
