/*
 * Decodes a response into an ADResponse envelope whose generic argument is the caller's type, then
 * returns only its inner data. A code other than "200", or absent data, raises ParseException
 * carrying the envelope's code and message.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;
import rxhttp.wrapper.entity.ParameterizedTypeImpl;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.parse.TypeParser;
import rxhttp.wrapper.utils.Converter;

public class ADResponseParser<T> extends TypeParser<T> {

    protected ADResponseParser() {
    }

    public ADResponseParser(Type type) {
        super(type);
    }

    @Override
    public T onParse(Response response) throws IOException {
        // types[0] is the type given to the constructor; the body itself is decoded by the
        // converter configured for this request.
        final ADResponse<T> data = Converter.convert(response,
                ParameterizedTypeImpl.get(ADResponse.class, types[0]));
        T t = data.getData();
        if (!data.getCode().equals("200") || t == null) {
            throw new ParseException(data.getCode(), data.getMessage(), response);
        }
        return t;
    }
}
