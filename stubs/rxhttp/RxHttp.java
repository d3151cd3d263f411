// Stand-in for RxHttp: builds one okhttp3 request (POST body or GET) and runs it as an Observable on Schedulers.io().
package rxhttp;

import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.base.ADResponseParser;
import com.free.vpn.proxy.vpnunion.sky.base.ResponseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.entity.ParameterizedTypeImpl;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.utils.Converter;

public class RxHttp {

    private interface Parser<T> {
        T onParse(Response response) throws IOException;
    }

    private final String url;
    private final boolean post;
    private RequestBody body;
    private IConverter converter;
    private long connectTimeoutMillis;

    private RxHttp(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public static RxHttp postBody(String url) {
        return new RxHttp(url, true);
    }

    public static RxHttp get(String url) {
        return new RxHttp(url, false);
    }

    public RxHttp setBody(String content, MediaType mediaType) {
        body = RequestBody.create(content, mediaType);
        return this;
    }

    /** The converter travels with the request (as its tag), where {@link Converter#convert} finds it. */
    public RxHttp setConverter(IConverter converter) {
        this.converter = converter;
        return this;
    }

    public RxHttp connectTimeout(long millis) {
        connectTimeoutMillis = millis;
        return this;
    }

    public <T> Observable<T> asResponse(Class<T> type) {
        return execute(new ResponseParser<T>(type)::onParse);
    }

    public <T> Observable<List<T>> asResponseList(Class<T> type) {
        return execute(new ResponseParser<List<T>>(ParameterizedTypeImpl.get(List.class, type))::onParse);
    }

    public <T> Observable<T> asADResponse(Class<T> type) {
        return execute(new ADResponseParser<T>(type)::onParse);
    }

    public <T> Observable<List<T>> asADResponseList(Class<T> type) {
        return execute(new ADResponseParser<List<T>>(ParameterizedTypeImpl.get(List.class, type))::onParse);
    }

    public Observable<String> asString() {
        return execute(response -> Converter.<String>convert(response, String.class));
    }

    /** Writes the body to the file at {@code path} and emits the path. */
    public Observable<String> asDownload(String path) {
        return execute(response -> {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return path;
        });
    }

    private <T> Observable<T> execute(Parser<T> parser) {
        return Observable.<T>create(emitter -> {
            T result;
            try {
                OkHttpClient client = RxHttpPlugins.getOkHttpClient();
                if (connectTimeoutMillis > 0) {
                    client = client.newBuilder()
                            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS).build();
                }
                Request.Builder builder = new Request.Builder().url(url);
                if (post) {
                    builder.post(body != null ? body : RequestBody.create(new byte[0]));
                }
                if (converter != null) {
                    builder.tag(IConverter.class, converter);
                }
                Call call = client.newCall(builder.build());
                emitter.setCancellable(call::cancel);
                try (Response response = call.execute()) {
                    int code = response.code();
                    // Here 502, 503 and 504 raise Glide's HttpException, and any other status
                    // outside 2xx raises a ParseException carrying the code; RxHttp itself raises
                    // its own HttpStatusCodeException for every unsuccessful status.
                    if (code == 502 || code == 503 || code == 504) {
                        // A proxy's answer for a host it cannot reach: the callers' "server down" case.
                        throw new HttpException(response.message(), code);
                    }
                    if (!response.isSuccessful()) {
                        throw new ParseException(String.valueOf(code), response.message(), response);
                    }
                    result = parser.onParse(response);
                }
                if (result == null) {
                    throw new NullPointerException("no data in the answer");
                }
            } catch (Throwable e) {
                emitter.tryOnError(e);
                return;
            }
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io());
    }
}
