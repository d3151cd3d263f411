// Stand-in for NoHttp's RequestMethod: the HTTP method of a request.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
