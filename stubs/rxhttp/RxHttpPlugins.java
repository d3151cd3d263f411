// Stand-in for RxHttp's RxHttpPlugins: holds the shared OkHttpClient and the default converter.
package rxhttp;

import okhttp3.OkHttpClient;
import rxhttp.wrapper.callback.IConverter;

public class RxHttpPlugins {

    private static OkHttpClient okHttpClient;
    private static volatile IConverter converter;

    public static synchronized void init(OkHttpClient client) {
        okHttpClient = client;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public static void setConverter(IConverter defaultConverter) {
        converter = defaultConverter;
    }

    /**
     * Null until setConverter runs; RxHttp itself defaults to a Gson converter.
     */
    public static IConverter getConverter() {
        return converter;
    }
}
