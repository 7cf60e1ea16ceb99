/*
 * Host stand-in: a plain stand-in for the host product with the plugin manager inside it, and the
 * marketplace and licensing services it talks to, which can't be had here. One small HTTP server
 * with its state in memory: it keeps the state the suite's calls change and computes what they
 * read from it, and copies no business rule beyond what the suite's tests name. It plays the
 * product named at its start (the "testGroup" system property when started from main).
 */
package com.tormevex.upm.host;

import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginJarBuilder;
import com.atlassian.upm.test.PluginAugmentor;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.TestPlugins;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.atom.Person;
import com.sun.syndication.io.WireFeedOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom.Element;

import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;

public final class HostStandIn
{
    private static final String UPM_REST = "/rest/plugins/1.0/";
    private static final String PIP_REST = "/rest/plugins/installer/1.0/";
    private static final String FAKE_MPAC_OVERRIDES = "/rest/fakempac/1.0/overrides";
    private static final String FAKE_MAC_LICENSES = "/rest/fakemac/1.0/licenses";
    private static final String SERVLETS = "/plugins/servlet";
    /**
     * The host's build, which the marketplace data's build ranges are read against.
     */
    static final long BUILD_NUMBER = 100_000;
    private static final Set<String> MODES = Set.of("safe-mode", "dev-mode", "data-center-override", "plugin-requests-disablement",
        "purchased-addons", "pac-disabled");
    static final Set<String> SYSADMINS = Set.of("admin");
    /**
     * Usernames and full names. Each user logs in with the username as the password.
     */
    static final Map<String, String> USERS = Map.of(
        "admin", "A. D. Ministrator (Sysadmin)",
        "betty", "Betty Admin",
        "barney", "Barney User",
        "fred", "Fred Sysadmin");
    private static final Map<String, String> AUDIT_MESSAGES = Map.of(
        "upm.auditLog.install.plugin.success", "Installed app {0} ({1})",
        "upm.auditLog.enable.plugin.success", "Enabled app {0} ({1})",
        "upm.auditLog.disable.plugin.success", "Disabled app {0} ({1})",
        "upm.auditLog.uninstall.plugin.success", "Uninstalled app {0} ({1})");

    private static final Map<String, Object> UNLICENSED = Map.of("licensed", false);
    private static final Map<String, Object> INVALID_LICENCE = Map.of("errors", List.of(Map.of("message", "invalid licence")));

    private final ExecutorService executor = Executors.newCachedThreadPool();
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /**
     * Newest first.
     */
    private final List<AuditEntry> auditLog = new ArrayList<>();
    private final List<Map<String, Object>> tasks = new ArrayList<>();
    private final Set<String> installTokens = new HashSet<>();
    private final Set<String> disabledBySafeMode = new HashSet<>();
    final Set<String> modes = new HashSet<>();
    /**
     * For each plugin, who has asked for an update of it, with their messages.
     */
    private final Map<String, Map<String, String>> updateRequests = new HashMap<>();
    final Marketplace marketplace = new Marketplace();
    /**
     * The host's support entitlement number.
     */
    private String sen;
    /**
     * The user whose cancellable task is running, if one is.
     */
    private String cancellableTaskOwner;
    /**
     * For each plugin paid for by the users in a role, the role's users.
     */
    final Map<String, List<String>> roleUsers = new HashMap<>();
    /**
     * The users who have turned off the plugin manager's emails.
     */
    final Set<String> emailNotificationsOff = new HashSet<>();
    final String product;
    /**
     * The audit log keeps the entries of this many days.
     */
    int purgeAfterDays = 90;
    private final Pages pages = new Pages(this);
    private final HttpServer server;
    private long nextBundleId = 1;

    private HostStandIn(int port, String product) throws Exception
    {
        this.product = product;
        for (TestPlugins plugin : TestPlugins.values())
        {
            if (plugin.isBundled())
            {
                install(Files.readAllBytes(plugin.getFile().toPath()), false);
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

    /**
     * A plugin that replaces one of the same key stays user-installed or not, as that one was.
     */
    private List<Plugin> install(byte[] artifact, boolean userInstalled) throws Exception
    {
        List<Plugin> installed = Plugin.read(artifact);
        for (Plugin plugin : installed)
        {
            plugin.bundleId = nextBundleId++;
            plugin.userInstalled = plugins.containsKey(plugin.key) ? plugins.get(plugin.key).userInstalled : userInstalled;
            plugins.put(plugin.key, plugin);
            marketplace.requests.remove(plugin.key);
        }
        return installed;
    }

    void uninstall(String user, Plugin plugin)
    {
        plugins.remove(plugin.key);
        audit(user, "upm.auditLog.uninstall.plugin.success", plugin.name, plugin.key);
    }

    private void audit(String user, String i18nKey, Object... params)
    {
        auditLog.add(0, new AuditEntry(new Date(), user, i18nKey, params));
    }

    /**
     * The audit log, newest first, without the entries its purge policy drops.
     */
    List<AuditEntry> auditEntries()
    {
        Date oldest = Date.from(Instant.now().minus(purgeAfterDays, ChronoUnit.DAYS));
        auditLog.removeIf(entry -> entry.date.before(oldest));
        return auditLog;
    }

    private void handle(HttpExchange exchange)
    {
        try (exchange)
        {
            synchronized (this)
            {
                Call call = new Call(exchange);
                call.user = basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization"));
                if (call.user == null)
                {
                    call.user = pages.sessionUser(call);
                }
                try
                {
                    route(call);
                }
                catch (HostException e)
                {
                    call.send(e.status, "text/plain", e.getMessage());
                }
            }
        }
        catch (IOException e)
        {
            // The client went away before it read the whole answer.
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void route(Call call) throws Exception
    {
        if (pages.serves(call))
        {
            pages.serve(call);
            return;
        }
        if (call.user == null)
        {
            call.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
            throw new HostException(401, "Log in first");
        }
        for (String root : new String[] {UPM_REST, PIP_REST})
        {
            if (call.path.startsWith(root))
            {
                plugins(call, root, call.path.substring(root.length()));
                return;
            }
        }
        if (call.path.equals(FAKE_MPAC_OVERRIDES) && call.method.equals("PUT"))
        {
            marketplace.overrides = Call.JSON.readValue(call.body(), MpacOverrides.class);
            call.send(204, "text/plain", "");
        }
        else if (call.path.equals(FAKE_MPAC_OVERRIDES))
        {
            call.json(200, marketplace.overrides);
        }
        else if (call.path.equals(FAKE_MAC_LICENSES))
        {
            // The licence service answers unpaid: it holds no purchased licence, and takes none.
            if (call.method.equals("POST"))
            {
                throw new HostException(400, "invalid licence");
            }
            call.send(204, "text/plain", "");
        }
        else if (call.path.startsWith(SERVLETS + "/"))
        {
            servlet(call, call.path.substring(SERVLETS.length()));
        }
        else
        {
            throw new HostException(404, "Not found");
        }
    }

    /**
     * Entering safe mode disables the enabled user-installed plugins but the applications' ones;
     * leaving it enables them again.
     */
    private void safeMode(boolean enter)
    {
        Set<String> applicationPlugins = new HashSet<>();
        for (TestApplication application : applications())
        {
            applicationPlugins.addAll(applicationPlugins(application).keySet());
        }
        for (Plugin plugin : plugins.values())
        {
            if (enter && plugin.userInstalled && plugin.enabled && !applicationPlugins.contains(plugin.key))
            {
                plugin.enabled = false;
                disabledBySafeMode.add(plugin.key);
            }
            else if (!enter && disabledBySafeMode.contains(plugin.key))
            {
                plugin.enabled = true;
            }
        }
        if (!enter)
        {
            disabledBySafeMode.clear();
        }
    }

    /**
     * The applications in the host: those built into the product it plays, and those whose
     * primary plugin is installed.
     */
    private List<TestApplication> applications()
    {
        List<TestApplication> applications = new ArrayList<>();
        for (TestApplication application : TestApplication.values())
        {
            if (application.isBuiltInto(product) || plugins.containsKey(application.getPrimaryPluginKey().getOrElse("")))
            {
                applications.add(application);
            }
        }
        return applications;
    }

    private static Map<String, String> applicationPlugins(TestApplication application)
    {
        Map<String, String> types = new LinkedHashMap<>();
        types.put(application.getPrimaryPluginKey().getOrElse(null), "PRIMARY");
        application.getApplicationPluginKeys().forEach(key -> types.put(key, "APPLICATION"));
        application.getUtilityPluginKeys().forEach(key -> types.put(key, "UTILITY"));
        types.remove(null);
        return types;
    }

    /**
     * An application, its licence (it never has one: every licence is refused), and uninstalling
     * it, which uninstalls its plugins.
     */
    private void application(Call call, String path) throws Exception
    {
        String key = path.split("/")[0];
        TestApplication application = applications().stream().filter(candidate -> candidate.getKey().toString().equals(key))
            .findFirst().orElseThrow(() -> new HostException(404, "No application " + key));
        if (path.equals(key + "/license"))
        {
            switch (call.method)
            {
                case "PUT":
                    call.json(400, Map.of("license", UNLICENSED, "validation", INVALID_LICENCE));
                    break;
                case "DELETE":
                    call.send(204, "text/plain", "");
                    break;
                default:
                    call.json(200, UNLICENSED);
            }
        }
        else if (call.method.equals("DELETE"))
        {
            for (String pluginKey : applicationPlugins(application).keySet())
            {
                if (plugins.containsKey(pluginKey))
                {
                    uninstall(call.user, plugins.get(pluginKey));
                }
            }
            call.send(204, "text/plain", "");
        }
        else
        {
            List<Map<String, Object>> applicationPlugins = new ArrayList<>();
            applicationPlugins(application).forEach((pluginKey, type) -> applicationPlugins.add(Map.of("key", pluginKey, "type", type)));
            call.json(200, Map.of("key", key, "license", UNLICENSED, "accessDetails", Map.of("activeUserCount", 0), "plugins", applicationPlugins));
        }
    }

    /**
     * A servlet of an enabled plugin answers.
     */
    private void servlet(Call call, String urlPattern) throws Exception
    {
        for (Plugin plugin : plugins.values())
        {
            if (plugin.enabled && plugin.servlets.contains(urlPattern))
            {
                call.send(200, "text/plain", plugin.name + " answers");
                return;
            }
        }
        throw new HostException(404, "No servlet at " + urlPattern);
    }

    /**
     * The plugin manager's API and the plugin installer API answer the same way, each with its own
     * links; the plugin manager's has more.
     */
    private void plugins(Call call, String root, String path) throws Exception
    {
        if (path.isEmpty() && call.method.equals("POST"))
        {
            install(call, root);
        }
        else if (path.startsWith("tasks/"))
        {
            call.json(200, tasks.get(Integer.parseInt(path.substring("tasks/".length())) - 1));
        }
        else if (path.equals("audit/feed"))
        {
            auditFeed(call);
        }
        else if (!root.equals(UPM_REST) || !upm(call, path))
        {
            plugin(call, root, path);
        }
    }

    /**
     * Purging the audit log, filling it with entries by the caller for the message keys given, or
     * reading it.
     */
    private void auditFeed(Call call) throws Exception
    {
        if (call.method.equals("GET"))
        {
            call.send(200, "application/atom+xml", feed(call));
            return;
        }
        auditLog.clear();
        if (call.method.equals("PUT"))
        {
            for (Object i18nKey : (List<?>) call.jsonBody().get("i18nKeys"))
            {
                audit(call.user, (String) i18nKey);
            }
        }
        call.send(204, "text/plain", "");
    }

    /**
     * Answers the resources only the plugin manager's own API has; false for any other path.
     */
    private boolean upm(Call call, String path) throws Exception
    {
        if (path.equals("install-token"))
        {
            String token = UUID.randomUUID().toString();
            installTokens.add(token);
            call.json(200, Map.of("token", token));
        }
        else if (path.startsWith("bundles"))
        {
            bundles(call, path);
        }
        else if (path.equals("installed-marketplace"))
        {
            installedPlugins(call);
        }
        else if (MODES.contains(path))
        {
            mode(call, path);
        }
        else if (path.equals("host-license"))
        {
            if (call.method.equals("PUT"))
            {
                throw new HostException(400, "invalid licence");
            }
            call.json(200, Map.of());
        }
        else if (path.startsWith("requests/"))
        {
            request(call, path.substring("requests/".length()));
        }
        else if (path.equals("sen"))
        {
            if (call.method.equals("PUT"))
            {
                sen = (String) call.jsonBody().get("sen");
                call.send(204, "text/plain", "");
                return true;
            }
            call.json(200, Collections.singletonMap("sen", sen));
        }
        else if (path.equals("cancellable-task"))
        {
            cancellableTaskOwner = call.method.equals("POST") ? call.user : null;
            call.send(204, "text/plain", "");
        }
        else if (path.equals("user-settings"))
        {
            call.json(200, Map.of("emailNotificationsEnabled", !emailNotificationsOff.contains(call.user)));
        }
        else if (path.equals("marketplace-cache"))
        {
            // The stand-in reads its marketplace data afresh on every call: there is no cache.
            call.send(204, "text/plain", "");
        }
        else if (path.equals("applications/licenses"))
        {
            // Every licence is refused, each with its own validation.
            Map<String, Object> results = new LinkedHashMap<>();
            for (int i = 0; i < ((List<?>) call.jsonBody().get("licenses")).size(); i++)
            {
                results.put(String.valueOf(i), INVALID_LICENCE);
            }
            call.json(400, Map.of("results", results));
        }
        else if (path.startsWith("applications/"))
        {
            application(call, path.substring("applications/".length()));
        }
        else if (path.equals("self-update"))
        {
            // The stand-in finishes an update, cleanup included, before it answers the install.
            call.json(200, Map.of("cleanupNeeded", false));
        }
        else if (path.startsWith("notifications/"))
        {
            // Notifications come from plugin licences, and the stand-in stores none.
            throw new HostException(404, "No such notification");
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * A user asks for a plugin to be installed, or withdraws their request; or every request of
     * it is dismissed.
     */
    private void request(Call call, String path) throws Exception
    {
        if (path.endsWith("/dismissal"))
        {
            marketplace.requests.remove(path.substring(0, path.length() - "/dismissal".length()));
        }
        else if (call.method.equals("POST"))
        {
            requestPlugin(call.user, path, (String) call.jsonBody().get("message"));
        }
        else if (marketplace.requests.containsKey(path))
        {
            marketplace.requests.get(path).remove(call.user);
            marketplace.requests.values().removeIf(Map::isEmpty);
        }
        call.send(204, "text/plain", "");
    }

    void requestPlugin(String user, String key, String message)
    {
        marketplace.requests.computeIfAbsent(key, requested -> new LinkedHashMap<>()).put(user, new Marketplace.Request(message));
    }

    /**
     * Whether one of the host's modes is on, or turning it on or off.
     */
    private void mode(Call call, String mode) throws Exception
    {
        if (!call.method.equals("PUT"))
        {
            call.json(200, Map.of("enabled", modes.contains(mode)));
            return;
        }
        setMode(mode, (Boolean) call.jsonBody().get("enabled"));
        call.send(204, "text/plain", "");
    }

    void setMode(String mode, boolean enabled)
    {
        if (mode.equals("safe-mode"))
        {
            safeMode(enabled);
        }
        if (enabled)
        {
            modes.add(mode);
        }
        else
        {
            modes.remove(mode);
        }
    }

    /**
     * Whether the user may act on plugins: unless another user's cancellable task is running.
     */
    boolean mayAct(String user)
    {
        return cancellableTaskOwner == null || cancellableTaskOwner.equals(user);
    }

    void setEnabled(String user, Plugin plugin, boolean enabled)
    {
        if (plugin.enabled != enabled)
        {
            plugin.enabled = enabled;
            audit(user, enabled ? "upm.auditLog.enable.plugin.success" : "upm.auditLog.disable.plugin.success", plugin.name, plugin.key);
        }
    }

    @SuppressWarnings("unchecked")
    private void plugin(Call call, String root, String path) throws Exception
    {
        String key = path.split("/")[0];
        Plugin plugin = plugins.get(key);
        if (path.equals(key + "/license"))
        {
            throw call.method.equals("PUT") ? new HostException(400, "invalid licence") : new HostException(404, key + " has no licence");
        }
        if (plugin == null)
        {
            throw new HostException(404, "No plugin " + key);
        }
        if (path.equals(key + "/role-users"))
        {
            if (call.method.equals("PUT"))
            {
                roleUsers.put(key, new ArrayList<>((List<String>) call.jsonBody().get("users")));
                call.send(204, "text/plain", "");
                return;
            }
            call.json(200, Map.of("users", roleUsers.getOrDefault(key, List.of())));
            return;
        }
        if (path.equals(key + "/request-update"))
        {
            if (call.method.equals("POST"))
            {
                updateRequests.computeIfAbsent(key, requested -> new LinkedHashMap<>()).put(call.user, (String) call.jsonBody().get("message"));
            }
            else if (updateRequests.containsKey(key))
            {
                updateRequests.get(key).remove(call.user);
                updateRequests.values().removeIf(Map::isEmpty);
            }
            call.send(204, "text/plain", "");
            return;
        }
        if (call.method.equals("DELETE"))
        {
            uninstall(call.user, plugin);
            call.send(204, "text/plain", "");
            return;
        }
        if (call.method.equals("PUT"))
        {
            setEnabled(call.user, plugin, (Boolean) call.jsonBody().get("enabled"));
        }
        call.json(200, Map.of("key", plugin.key, "name", plugin.name, "version", plugin.version, "enabled", plugin.enabled,
            "links", Map.of("self", call.baseUrl() + root + plugin.key)));
    }

    /**
     * An install is a task; the stand-in finishes it before it answers.
     */
    private void install(Call call, String root) throws Exception
    {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("done", true);
        try
        {
            task.put("message", "Installed " + install(call.user, artifact(call)));
            task.put("status", 200);
        }
        catch (HostException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            task.put("status", 400);
            task.put("message", e.toString());
        }
        tasks.add(task);
        call.exchange.getResponseHeaders().set("Location", call.baseUrl() + root + "tasks/" + tasks.size());
        call.json(202, task);
    }

    /**
     * Installs the plugins of the artifact as the user's install; answers their keys.
     */
    List<String> install(String user, byte[] artifact) throws Exception
    {
        List<String> keys = new ArrayList<>();
        for (Plugin plugin : install(artifact, true))
        {
            audit(user, "upm.auditLog.install.plugin.success", plugin.name, plugin.key);
            keys.add(plugin.key);
        }
        return keys;
    }

    /**
     * An uploaded artifact, or one named by its URI or by its file name in the test plugins'
     * directory (with an install token).
     */
    private byte[] artifact(Call call) throws Exception
    {
        if (!call.isJson())
        {
            return call.body();
        }
        Map<String, Object> body = call.jsonBody();
        if (body.get("filePath") != null)
        {
            if (!installTokens.remove(body.get("token")))
            {
                throw new HostException(403, "Invalid install token");
            }
            return Files.readAllBytes(new File(TestPlugins.directory(), new File((String) body.get("filePath")).getName()).toPath());
        }
        if (body.get("pluginKey") != null)
        {
            return marketplaceArtifact((String) body.get("pluginKey"), (String) body.get("version"));
        }
        try (InputStream in = new URI((String) body.get("pluginUri")).toURL().openStream())
        {
            return in.readAllBytes();
        }
    }

    /**
     * Whether the host's build is in the version's range.
     */
    private static boolean compatible(MpacOverrides.FakeVersion version)
    {
        return compatible(version, BUILD_NUMBER);
    }

    /**
     * Whether the build is in the version's range.
     */
    static boolean compatible(MpacOverrides.FakeVersion version, long build)
    {
        return (version.minAppBuildNumber == null || build >= version.minAppBuildNumber)
            && (version.maxAppBuildNumber == null || build <= version.maxAppBuildNumber);
    }

    /**
     * The jar of the given version of the plugin's listing, else of its latest version that suits
     * the host: a test plugin's own jar with that version, unless the version gives its descriptor.
     */
    byte[] marketplaceArtifact(String key, String versionName) throws Exception
    {
        MpacOverrides.FakePlugin listing = marketplace.listing(key);
        if (listing == null)
        {
            throw new IOException("The marketplace has no listing for " + key);
        }
        MpacOverrides.FakeVersion version = null;
        for (MpacOverrides.FakeVersion candidate : listing.versions)
        {
            if (versionName != null ? candidate.version.equals(versionName) : compatible(candidate))
            {
                version = candidate;
            }
        }
        if (version == null)
        {
            throw new IOException("The marketplace has no version of " + key + " to install");
        }
        for (TestPlugins testPlugin : TestPlugins.values())
        {
            if (version.pluginXml == null && testPlugin.getKey().equals(key))
            {
                try (InputStream jar = Files.newInputStream(testPlugin.getFile().toPath()))
                {
                    return PluginAugmentor.modifyPluginVersion(jar, version.version).readAllBytes();
                }
            }
        }
        String pluginXml = version.pluginXml != null ? version.pluginXml : buildPluginXml(key).version(version.version).build();
        return Files.readAllBytes(new PluginJarBuilder(pluginXml).buildJarFile().toPath());
    }

    /**
     * The installed plugins; with updates, what the marketplace data says should be done with
     * each, and, for a sysadmin, a link to request an update of an incompatible one.
     */
    private void installedPlugins(Call call) throws IOException
    {
        boolean withUpdates = String.valueOf(call.exchange.getRequestURI().getQuery()).contains("updates=true");
        List<Map<String, Object>> installed = new ArrayList<>();
        for (Plugin plugin : plugins.values())
        {
            MpacOverrides.FakePlugin listing = marketplace.listing(plugin.key);
            MpacOverrides.FakeVersion version = listing == null ? null : version(listing, plugin);
            Map<String, Object> representation = new LinkedHashMap<>();
            representation.put("key", plugin.key);
            representation.put("postInstallUrl", absolute(call, plugin.infoParams.get("post.install.url")));
            representation.put("postUpdateUrl", absolute(call, plugin.infoParams.get("post.update.url")));
            representation.put("dataCenterCompatible", version != null && version.dataCenterCompatible);
            representation.put("statusDataCenterCompatible", version != null && version.statusDataCenterCompatible);
            String action = withUpdates && listing != null ? primaryAction(plugin, version) : null;
            representation.put("primaryAction", action == null ? null : Map.of("name", action));
            representation.put("links", action != null && action.startsWith("incompatible") && SYSADMINS.contains(call.user)
                ? Map.of("request-update", call.baseUrl() + UPM_REST + plugin.key + "/request-update") : Map.of());
            installed.add(representation);
        }
        call.json(200, Map.of("plugins", installed));
    }

    /**
     * On a Data Center host, a version the marketplace does not approve for Data Center must be
     * replaced; otherwise, outside dev mode, a version not made for the host's build must be. Else
     * a newer version that suits the host is an update.
     */
    private String primaryAction(Plugin plugin, MpacOverrides.FakeVersion installed)
    {
        boolean requested = updateRequests.containsKey(plugin.key);
        if (modes.contains("data-center-override") && (installed == null || !installed.statusDataCenterCompatible))
        {
            return requested ? "incompatible_data_center_requested_update"
                : installed != null && installed.dataCenterCompatible ? "incompatible_legacy_data_center_compatible"
                : "incompatible_data_center_without_update";
        }
        MpacOverrides.FakeVersion update = update(plugin);
        if (installed != null && !compatible(installed) && !modes.contains("dev-mode"))
        {
            return update != null ? (update.paymentModel == PaymentModel.PAID_VIA_ATLASSIAN ? "incompatible_with_paid_update" : "incompatible_with_update")
                : requested ? "incompatible_requested_update" : "incompatible_without_update";
        }
        return update != null ? "updatable" : null;
    }

    /**
     * The latest version of the plugin's listing, after the installed one, that suits the host.
     */
    MpacOverrides.FakeVersion update(Plugin plugin)
    {
        MpacOverrides.FakePlugin listing = marketplace.listing(plugin.key);
        MpacOverrides.FakeVersion update = null;
        for (int i = listing == null ? 0 : listing.versions.indexOf(version(listing, plugin)) + 1; listing != null && i < listing.versions.size(); i++)
        {
            update = compatible(listing.versions.get(i)) ? listing.versions.get(i) : update;
        }
        return update;
    }

    static MpacOverrides.FakeVersion version(MpacOverrides.FakePlugin listing, Plugin plugin)
    {
        return listing.versions.stream().filter(candidate -> candidate.version.equals(plugin.version)).findFirst().orElse(null);
    }

    private static String absolute(Call call, String url)
    {
        return url != null && url.startsWith("/") ? call.baseUrl() + url : url;
    }

    /**
     * The system bundle and the installed plugins' bundles.
     */
    List<Map<String, Object>> bundles()
    {
        List<Map<String, Object>> bundles = new ArrayList<>();
        bundles.add(Map.of("id", 0L, "symbolicName", "system.bundle", "name", "System Bundle"));
        for (Plugin plugin : plugins.values())
        {
            bundles.add(Map.of("id", plugin.bundleId, "symbolicName", plugin.key, "name", plugin.bundleName));
        }
        return bundles;
    }

    private void bundles(Call call, String path) throws IOException, HostException
    {
        List<Map<String, Object>> bundles = bundles();
        if (path.equals("bundles"))
        {
            call.json(200, Map.of("entries", bundles));
            return;
        }
        long id = Long.parseLong(path.substring("bundles/".length()));
        call.json(200, bundles.stream().filter(bundle -> bundle.get("id").equals(id)).findFirst()
            .orElseThrow(() -> new HostException(404, "No bundle " + id)));
    }

    /**
     * The audit log as an Atom feed, with the number of its entries in a totalEntries element.
     */
    private String feed(Call call) throws Exception
    {
        Feed feed = new Feed("atom_1.0");
        feed.setId(call.baseUrl() + call.path);
        feed.setTitle("Audit log");
        feed.setUpdated(new Date());
        List<Entry> entries = new ArrayList<>();
        for (AuditEntry logged : auditEntries())
        {
            Entry entry = new Entry();
            entry.setTitle(logged.text());
            entry.setUpdated(logged.date);
            Person author = new Person();
            author.setName(USERS.get(logged.user));
            entry.setAuthors(List.of(author));
            entries.add(entry);
        }
        feed.setEntries(entries);
        feed.setForeignMarkup(List.of(new Element("totalEntries").setText(String.valueOf(entries.size()))));
        return new WireFeedOutput().outputString(feed);
    }

    static final class AuditEntry
    {
        final Date date;
        final String user;
        final String i18nKey;
        final Object[] params;

        AuditEntry(Date date, String user, String i18nKey, Object[] params)
        {
            this.date = date;
            this.user = user;
            this.i18nKey = i18nKey;
            this.params = params;
        }

        String text()
        {
            return MessageFormat.format(AUDIT_MESSAGES.getOrDefault(i18nKey, i18nKey), params);
        }
    }

    /**
     * An answer other than success, with its status.
     */
    private static final class HostException extends Exception
    {
        final int status;

        HostException(int status, String message)
        {
            super(message);
            this.status = status;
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
