/*
 * Host stand-in: a plain stand-in for the host product with the plugin manager inside it, and the
 * marketplace and licensing services it talks to, which can't be had here. One small HTTP server
 * with its state in memory: it keeps the state the suite's calls change and computes what they
 * read from it, and copies no business rule beyond what the suite's tests name. It plays the
 * product named at its start (the "testGroup" system property when started from main).
 */
package com.tormevex.upm.host;

import com.atlassian.upm.test.TestPlugins;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

public final class HostStandIn
{
    private static final String UPM_REST = "/rest/plugins/1.0/";
    private static final Map<String, String> USERS = Map.of(
        "admin", "A. D. Ministrator (Sysadmin)",
        "betty", "Betty Admin",
        "barney", "Barney User",
        "fred", "Fred Sysadmin");

    private final ObjectMapper json = new ObjectMapper();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final String product;
    private final HttpServer server;
    private long nextBundleId = 1;

    private HostStandIn(int port, String product) throws Exception
    {
        this.product = product;
        for (TestPlugins plugin : TestPlugins.values())
        {
            if (plugin.isBundled())
            {
                install(Files.readAllBytes(plugin.getFile().toPath()));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a stand-in on the given port (0: any free one) playing the given product.
     */
    public static HostStandIn start(int port, String product) throws Exception
    {
        return new HostStandIn(port, product);
    }

    public static void main(String[] args) throws Exception
    {
        HostStandIn host = start(Integer.parseInt(args[0]), System.getProperty("testGroup", "refapp"));
        System.out.println("Host stand-in playing " + host.product + " at " + host.getBaseUrl());
    }

    public String getBaseUrl()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private List<Plugin> install(byte[] artifact) throws Exception
    {
        List<Plugin> installed = Plugin.read(artifact);
        for (Plugin plugin : installed)
        {
            plugin.bundleId = nextBundleId++;
            plugins.put(plugin.key, plugin);
        }
        return installed;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            synchronized (this)
            {
                Call call = new Call(exchange);
                if (call.user == null)
                {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
                    call.send(401, "text/plain", "Log in first");
                }
                else if (call.path.startsWith(UPM_REST))
                {
                    upm(call, call.path.substring(UPM_REST.length()));
                }
                else
                {
                    call.send(404, "text/plain", "Not found");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void upm(Call call, String path) throws IOException
    {
        if (path.equals("bundles"))
        {
            List<Object> entries = new ArrayList<>();
            entries.add(bundle(0, "System Bundle"));
            for (Plugin plugin : plugins.values())
            {
                entries.add(bundle(plugin.bundleId, plugin.key));
            }
            call.json(200, Map.of("entries", entries));
        }
        else if (path.startsWith("bundles/"))
        {
            long id = Long.parseLong(path.substring("bundles/".length()));
            Object bundle = id == 0 ? bundle(0, "System Bundle") : plugins.values().stream()
                .filter(plugin -> plugin.bundleId == id).findFirst().map(plugin -> bundle(id, plugin.key)).orElse(null);
            call.json(bundle == null ? 404 : 200, bundle);
        }
        else
        {
            call.send(404, "text/plain", "Not found");
        }
    }

    private static Map<String, Object> bundle(long id, String name)
    {
        return Map.of("id", id, "name", name);
    }

    /**
     * One request, with the user it authenticates as.
     */
    private final class Call
    {
        final HttpExchange exchange;
        final String path;
        final String user;

        Call(HttpExchange exchange)
        {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            this.user = basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization"));
        }

        void json(int status, Object body) throws IOException
        {
            send(status, "application/json", json.writeValueAsString(body));
        }

        void send(int status, String contentType, String body) throws IOException
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static String basicAuthUser(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return USERS.containsKey(credentials[0]) && credentials.length == 2 && credentials[0].equals(credentials[1]) ? credentials[0] : null;
    }
}
