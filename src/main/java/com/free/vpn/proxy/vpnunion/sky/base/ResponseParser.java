/*
 * Unwraps a Response envelope whose success code is "0". The configured converter decodes the body
 * as Response of the caller's type; any other code raises ParseException with the envelope's code
 * and message, and otherwise the inner data is returned, which may be null.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Type;

import rxhttp.wrapper.entity.ParameterizedTypeImpl;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.parse.TypeParser;
import rxhttp.wrapper.utils.Converter;

public class ResponseParser<T> extends TypeParser<T> {

    protected ResponseParser() {
    }

    public ResponseParser(Type type) {
        super(type);
    }


    @Override
    public T onParse(okhttp3.Response response) throws IOException {
        // Response here is this package's envelope class, which is why the parameter spells out
        // okhttp3.Response.
        final Response<T> data = Converter.convert(response,
                ParameterizedTypeImpl.get(Response.class, types[0]));
        if (!data.getCode().equals("0")) {
            String code = data.getCode();
            String errorMessage = data.getMessage();
            Log.e("ResParser", "解析错误:");
            throw new ParseException(code, errorMessage, response);
        }
        Log.e("ResParser", "解析完成:");
        return data.getData();
    }
}
