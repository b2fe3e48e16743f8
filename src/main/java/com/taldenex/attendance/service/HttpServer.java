/*
 * Runs an embedded NanoHTTPD server that answers only POST requests by handing the request URI,
 * the appsecret header and the raw body to one listener and sending back whatever string it
 * returns as JSON. The listener is fixed in the constructor and may be null. Parse errors turn
 * into error statuses. Every non-POST request gets the custom 700 status from the nested Status
 * enum.
 */
package com.taldenex.attendance.service;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 服务器
 * 只处理 POST 请求，把请求交给 HttpServerListener 处理并返回其结果
 */
public class HttpServer extends NanoHTTPD {
    /**
     * May be null; serve then answers OK with no body instead of calling it.
     */
    HttpServerListener httpServerListener;
    public HttpServer(int port,HttpServerListener listener) {
        super(port);
        this.httpServerListener = listener;
    }
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        //只支持 post 请求
        if(Method.POST.equals(session.getMethod())){
            Map<String, String> params = new HashMap<>();
            Map<String, String> header = session.getHeaders();
            // NanoHTTPD stores header names in lower case, so this finds the header whatever case
            // the client sent; it is null when absent.
            String appSecret = header.get("appsecret");
            String result = null;
            Response.IStatus status = Response.Status.OK;
            try {
                session.parseBody(params);
                // NanoHTTPD stores a non-form POST body under the key postData, so data stays null
                // for form-encoded or empty bodies.
                String data = params.get("postData");
                if (null != httpServerListener) {
                    result = httpServerListener.onHttpServerListener(uri,appSecret, data);
                }

            } catch (IOException ioException) {
                ioException.printStackTrace();
                status = Response.Status.INTERNAL_ERROR;
            } catch (ResponseException re) {
                re.printStackTrace();
                // parseBody reports malformed requests this way, and the status carried by the
                // exception is sent back unchanged.
                status = re.getStatus();
            } catch (Exception e) {
                e.printStackTrace();
                status = Response.Status.INTERNAL_ERROR;
            }
            // The status is OK when the listener is missing (result is then null), and an error
            // status when parsing or the listener threw.
            return newFixedLengthResponse(status, "application/json", result);
        }else if(Method.GET.equals(session.getMethod())){
            // GET and every other non-POST method get the same reply: status 700 with a plain-text
            // hint.
            return newFixedLengthResponse(Status.NOT_USE_POST, "text/html", "use post");
        }
        return newFixedLengthResponse(Status.NOT_USE_POST, "text/html", "use post");
    }


    /**
     * Implementing IStatus lets the server send codes NanoHTTPD does not define, such as 700.
     */
    public enum Status implements Response.IStatus {
        SWITCH_PROTOCOL(101, "Switching Protocols"),
        // 自定义状态码
        NOT_USE_POST(700, "not use post");

        private final int requestStatus;

        private final String description;

        Status(int requestStatus, String description) {
            this.requestStatus = requestStatus;
            this.description = description;
        }

        public int getRequestStatus() {
            return requestStatus;
        }

        // NanoHTTPD writes this after "HTTP/1.1 " in the status line.
        public String getDescription() {
            return requestStatus + " " + description;
        }


    }

    public interface HttpServerListener {
        /**
         * The returned string becomes the JSON body. appSecret and valuesString may be null when
         * the header or a non-form body is missing.
         */
        String onHttpServerListener(String uri,String appSecret, String valuesString);
    }
}
