package com.atlassian.upm.test;

import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.osgi.rest.representations.BundleSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.CollectionRepresentation;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.io.WireFeedInput;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Talks to the host's REST API as one user, with basic authentication: the plugin manager's own
 * API and the plugin installer API (PIP).
 */
public class RestTester
{
    public static final long DEFAULT_INSTALL_TIMEOUT = 60_000;

    private static final String UPM_REST = "/rest/plugins/1.0/";
    private static final String PIP_REST = "/rest/plugins/installer/1.0/";

    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setVisibility(JsonMethod.FIELD, Visibility.ANY);
    private final Client client;

    public RestTester(TestUser user)
    {
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider(mapper));
        client = Client.create(config);
        TestUser.Credentials credentials = user.getCredentials().get();
        client.addFilter(new HTTPBasicAuthFilter(credentials.username, credentials.password));
    }

    public CollectionRepresentation<BundleSummaryRepresentation> getBundles()
    {
        return upm("bundles").get(new GenericType<CollectionRepresentation<BundleSummaryRepresentation>>() {});
    }

    public BundleSummaryRepresentation getBundle(long id)
    {
        return upm("bundles/" + id).get(BundleSummaryRepresentation.class);
    }

    public <T> T getPlugin(String key, Class<T> type)
    {
        return upm(key).get(type);
    }

    public <T> T getPluginPip(String key, Class<T> type)
    {
        return resource(PIP_REST + key).get(type);
    }

    public boolean isPluginInstalled(TestPlugins plugin)
    {
        return isPluginInstalled(plugin.getKey());
    }

    private boolean isPluginInstalled(String key)
    {
        return getPlugin(key, ClientResponse.class).getStatus() == 200;
    }

    public Feed getAuditLogFeed()
    {
        return feed(UPM_REST);
    }

    public Feed getAuditLogFeedPip()
    {
        return feed(PIP_REST);
    }

    private Feed feed(String root)
    {
        try
        {
            return (Feed) new WireFeedInput().build(new StringReader(resource(root + "audit/feed").get(String.class)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unreadable audit log feed", e);
        }
    }

    /**
     * Polls the task an accepted response points at until it is done, and returns its last state
     * as the given type.
     *
     * @throws AsynchronousTaskException if the task failed
     */
    public <T> T waitForCompletion(ClientResponse acceptedResponse, Class<T> type, long timeout) throws Exception
    {
        long deadline = System.currentTimeMillis() + timeout;
        WebResource.Builder task = client.resource(acceptedResponse.getLocation()).accept(MediaType.APPLICATION_JSON_TYPE);
        for (JsonNode state = mapper.readTree(task.get(String.class)); ; state = mapper.readTree(task.get(String.class)))
        {
            if (state.get("done").asBoolean())
            {
                if (state.get("status").asInt() >= 400)
                {
                    throw new AsynchronousTaskException(state.get("status").asInt(), state.get("message").asText());
                }
                return client.resource(acceptedResponse.getLocation()).accept(MediaType.APPLICATION_JSON_TYPE).get(type);
            }
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("Task " + acceptedResponse.getLocation() + " still running after " + timeout + " ms");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Runs a task whose changes can't be undone.
     */
    public void runUnsafely(NonUndoableTestTask task) throws Exception
    {
        task.run(new NonUndoableStateChangingOperations());
    }

    private ClientResponse startInstall(InstallParams params)
    {
        WebResource.Builder installer = resource(params.pip ? PIP_REST : UPM_REST);
        if (params.filePath != null)
        {
            String token = params.badToken ? "bad-token" : upm("install-token").get(JsonNode.class).get("token").asText();
            return installer.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, Map.of("filePath", params.filePath, "token", token));
        }
        if (params.uri != null || params.testPlugin != null)
        {
            String uri = params.uri != null ? params.uri : params.testPlugin.getFile().toURI().toString();
            return installer.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, Map.of("pluginUri", uri));
        }
        throw new IllegalArgumentException("Nothing to install " + params.key + " from");
    }

    private void installAndWait(InstallParams params) throws Exception
    {
        ClientResponse response = startInstall(params);
        if (response.getStatus() != 202)
        {
            throw new AsynchronousTaskException(response.getStatus(), response.getEntity(String.class));
        }
        waitForCompletion(response, String.class, DEFAULT_INSTALL_TIMEOUT);
    }

    private void setEnabled(String root, String key, boolean enabled)
    {
        assertEquals(200, resource(root + key).type(MediaType.APPLICATION_JSON_TYPE)
            .put(ClientResponse.class, Map.of("enabled", enabled)).getStatus());
    }

    private ClientResponse uninstall(String root, String key)
    {
        return resource(root + key).delete(ClientResponse.class);
    }

    private WebResource.Builder upm(String path)
    {
        return resource(UPM_REST + path);
    }

    private WebResource.Builder resource(String path)
    {
        return client.resource(ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + path)
            .accept(MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * What to install and how.
     */
    public static class InstallParams
    {
        private final String key;
        private TestPlugins testPlugin;
        private String uri;
        private String filePath;
        private boolean pip;
        private boolean badToken;

        private InstallParams(String key)
        {
            this.key = key;
        }

        public static InstallParams forPluginKey(String key)
        {
            return new InstallParams(key);
        }

        /**
         * Installs the test plugin's artifact from its URI.
         */
        public static InstallParams forTestPlugin(TestPlugins plugin)
        {
            InstallParams params = new InstallParams(plugin.getKey());
            params.testPlugin = plugin;
            return params;
        }

        public InstallParams withUriString(String uri)
        {
            this.uri = uri;
            return this;
        }

        /**
         * Installs the file of this name in the test plugins' directory, which the host shares.
         */
        public InstallParams withFilePath(String filePath)
        {
            this.filePath = filePath;
            return this;
        }

        public InstallParams withPip(boolean pip)
        {
            this.pip = pip;
            return this;
        }

        public InstallParams withBadToken(boolean badToken)
        {
            this.badToken = badToken;
            return this;
        }
    }

    /**
     * Changes to the host's state, each of which records how to undo itself; restoreState undoes
     * them, the latest first.
     */
    public class StateChangingOperations
    {
        private final Deque<Undo> undo = new ArrayDeque<>();

        /**
         * An install of a plugin that was not installed before is undone by uninstalling it.
         */
        public ClientResponse installPluginAndReturnAcceptedResponse(InstallParams params)
        {
            recordInstall(params);
            return startInstall(params);
        }

        /**
         * @throws AsynchronousTaskException if the install is refused or fails
         */
        public void installPluginAndWaitForCompletion(InstallParams params) throws Exception
        {
            recordInstall(params);
            installAndWait(params);
        }

        private void recordInstall(InstallParams params)
        {
            if (!isPluginInstalled(params.key))
            {
                shouldUninstallAdditionalPluginOnExit(params.key);
            }
        }

        public void installPluginsAndVerifyPip(TestPlugins... plugins) throws Exception
        {
            for (TestPlugins plugin : plugins)
            {
                installPluginAndWaitForCompletion(forTestPlugin(plugin).withPip(true));
                assertTrue(plugin.getKey() + " was not installed", isPluginInstalled(plugin));
            }
        }

        public void enablePluginAndVerifyPip(TestPlugins plugin)
        {
            setEnabledAndVerify(PIP_REST, plugin.getKey(), true);
        }

        public void disablePluginAndVerifyPip(TestPlugins plugin)
        {
            setEnabledAndVerify(PIP_REST, plugin.getKey(), false);
        }

        private void setEnabledAndVerify(String root, String key, boolean enabled)
        {
            if (getPlugin(key, PluginRepresentation.class).isEnabled() != enabled)
            {
                undo.push(() -> setEnabled(UPM_REST, key, !enabled));
            }
            setEnabled(root, key, enabled);
            assertEquals(enabled, getPlugin(key, PluginRepresentation.class).isEnabled());
        }

        /**
         * Undone by installing the test plugin's artifact again.
         */
        public ClientResponse uninstallPluginAndVerifyPip(TestPlugins plugin)
        {
            ClientResponse response = uninstall(PIP_REST, plugin.getKey());
            assertFalse(plugin.getKey() + " is still installed", isPluginInstalled(plugin));
            undo.push(() -> installAndWait(forTestPlugin(plugin)));
            return response;
        }

        /**
         * Uninstalls this plugin, if it is installed, when the state is restored.
         */
        public void shouldUninstallAdditionalPluginOnExit(String key)
        {
            undo.push(() -> {
                if (isPluginInstalled(key))
                {
                    uninstall(UPM_REST, key);
                }
            });
        }

        public void restoreState() throws Exception
        {
            while (!undo.isEmpty())
            {
                undo.pop().run();
            }
        }
    }

    /**
     * Changes to the host's state that can't be undone.
     */
    public class NonUndoableStateChangingOperations
    {
        public void purgeAuditLogFeed()
        {
            resource(UPM_REST + "audit/feed").delete();
        }

        public void purgeAuditLogFeedPip()
        {
            resource(PIP_REST + "audit/feed").delete();
        }
    }

    private interface Undo
    {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface NonUndoableTestTask
    {
        void run(NonUndoableStateChangingOperations ops) throws Exception;
    }
}
