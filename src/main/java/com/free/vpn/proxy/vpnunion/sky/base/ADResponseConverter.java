/*
 * Turns an encrypted HTTP response body into a typed object. The body text is decrypted with
 * Tools.decryptParams and parsed as JSON, its "data" member is removed when "code" is not "200",
 * and Gson then maps the result onto the requested type. JSON errors are rethrown as IOException,
 * and the body is closed on every path.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.wrapper.callback.IConverter;

public class ADResponseConverter implements IConverter {

    MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

    @Override
    public <T> T convert(ResponseBody body, Type type, boolean onResultDecoder)
            throws IOException {
        String data = body.string();
        String json = Tools.decryptParams(data, "AD_RESPONSE_KEY_PLACEHOLDER");
        try {
            JSONObject obj = new JSONObject(json);
            // Drop the payload of unsuccessful responses
            if (!obj.get("code").equals("200")) {
                if (obj.has("data")) {
                    obj.remove("data");
                }
            }
            return new Gson().fromJson(obj.toString(), type);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            body.close();
        }
    }


    @Override
    public <T> RequestBody convert(T t) {
        return null;
    }
}
