// Stand-in for RxHttp's TypeParser: a response parser that knows the type it produces.
package rxhttp.wrapper.parse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class TypeParser<T> {

    protected Type[] types;

    /** For anonymous subclasses such as {@code new ResponseParser<Foo>() {}}: T is read from the class. */
    protected TypeParser() {
        Type superType = getClass().getGenericSuperclass();
        types = ((ParameterizedType) superType).getActualTypeArguments();
    }

    public TypeParser(Type type) {
        types = new Type[]{type};
    }

    public abstract T onParse(Response response) throws IOException;
}
