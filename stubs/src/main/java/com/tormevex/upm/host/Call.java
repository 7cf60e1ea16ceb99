/*
 * Host stand-in (see HostStandIn): one request to the stand-in, and its answer.
 */
package com.tormevex.upm.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

final class Call
{
    static final ObjectMapper JSON = new ObjectMapper();

    final HttpExchange exchange;
    final String method;
    final String path;
    /**
     * Who the request authenticates as, if anyone.
     */
    String user;
    private byte[] body;

    Call(HttpExchange exchange)
    {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
    }

    String baseUrl()
    {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    boolean isJson()
    {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
    }

    byte[] body() throws IOException
    {
        if (body == null)
        {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> jsonBody() throws IOException
    {
        return JSON.readValue(body(), Map.class);
    }

    /**
     * The query's parameters, or a posted form's.
     */
    Map<String, String> params() throws IOException
    {
        String encoded = method.equals("POST") ? new String(body(), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String param : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&"))
        {
            String[] nameAndValue = param.split("=", 2);
            params.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                nameAndValue.length == 1 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    void json(int status, Object body) throws IOException
    {
        send(status, "application/json", JSON.writeValueAsString(body));
    }

    void redirect(String location) throws IOException
    {
        exchange.getResponseHeaders().set("Location", location);
        send(303, "text/plain", "");
    }

    void send(int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            exchange.getResponseBody().write(bytes);
        }
    }
}
