// Stand-in for RxHttp's Converter: converts a response body with the request's converter, else the default one.
package rxhttp.wrapper.utils;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.callback.IConverter;

public class Converter {

    public static <T> T convert(Response response, Type type) throws IOException {
        IConverter converter = response.request().tag(IConverter.class);
        if (converter == null) {
            converter = RxHttpPlugins.getConverter();
        }
        if (converter == null) {
            throw new IOException("no converter set");
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty body");
        }
        // Always passes true; RxHttp passes whether result decoding is enabled for the request.
        return converter.convert(body, type, true);
    }
}
