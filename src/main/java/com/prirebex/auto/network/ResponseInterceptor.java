/*
 * Logs each OkHttp exchange through Globals.log: the request method, URL, headers and body before
 * the call proceeds, then the response status, URL and both bodies. Every text passes through mask
 * before it is logged. The response body is loaded in full and read from a copy of its buffer, so
 * the caller still receives the unread body.
 */
package com.prirebex.auto.network;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * OkHttp interceptor that logs each request and, for short bodies, its response, with passwords and
 * the authorization token masked. The response is returned unchanged.
 */
public class ResponseInterceptor implements Interceptor {
    // a password or authorization value in a form, JSON or header text
    private static final Pattern SECRET = Pattern.compile(
            "((?:password\\w*|authorization)\"?\\s*[:=]\\s*\"?)[^\"&,}\\n]*", Pattern.CASE_INSENSITIVE);

    /**
     * Keeps the key and separator (group 1) and replaces only the value with ***; for example
     * password=abc&x=1 becomes password=***&x=1, and "authorization": "t" becomes "authorization":
     * "***". Null passes through.
     */
    private static String mask(String text) {
        return text == null ? null : SECRET.matcher(text).replaceAll("$1***");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // 发送请求
        Charset UTF8 = Charset.forName("UTF-8");
        Request request = chain.request();
        RequestBody requestBody = request.body();
            /*
            读取请求体数据
             */
        String requestBodyString = null;
        if (requestBody != null) {
            Buffer requestBuffer = new Buffer();
            // The body is written into a local buffer only so it can be read as text for the log.
            requestBody.writeTo(requestBuffer);
            MediaType contentType = requestBody.contentType();
            // Falls back to UTF-8 when there is no content type or it names no charset.
            Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
            requestBodyString = mask(requestBuffer.readString(charset));
        }
        Globals.log("TAG" + "请求" + String.format("发送请求\nmethod：%s\nurl：%s\nheaders: %s\nbody：%s",
                request.method(),
                request.url(),
                mask(request.headers().toString()),
                requestBodyString));

        Response response = chain.proceed(request);

        // 接收响应，打印返回内容
        String responseBodyString = null;
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            BufferedSource source = responseBody.source();
            // Requesting Long.MAX_VALUE pulls the whole body into the source's buffer, up to the
            // end of the stream.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            MediaType contentType = responseBody.contentType();
            Charset charset = UTF8;
            if (contentType != null) {
                // An unsupported charset name is printed and UTF-8 is kept.
                try {
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
            // Reading a clone leaves the source buffer untouched, so the body returned to the
            // caller is still readable.
            responseBodyString = mask(buffer.clone().readString(charset));
        }
        // A request without a body, such as a GET, never has its response logged, and either body
        // reaching 1000 characters also suppresses it.
        if (requestBodyString != null && responseBodyString != null && requestBodyString.length() < 1000 && responseBodyString.length() < 1000) {
            Globals.log("TAG" + "响应" +
                    String.format("收到响应\n%s %s\n请求url：%s\n请求body：%s\n响应body：%s",
                            response.code(), response.message(),
                            response.request().url(),
                            requestBodyString,
                            responseBodyString));
        }
        return response;
    }
}
