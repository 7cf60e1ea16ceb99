package com.atlassian.upm.test;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationRepresentation;
import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.notification.NotificationType;
import com.atlassian.upm.osgi.rest.representations.BundleSummaryRepresentation;
import com.atlassian.upm.osgi.rest.representations.CollectionRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginCollectionRepresentation;
import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.io.WireFeedInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import static com.atlassian.upm.test.RestTester.InstallParams.forPluginKey;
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
    public static final long LONGEST_TIMEOUT = 300_000;

    private static final String UPM_REST = "/rest/plugins/1.0/";
    private static final String PIP_REST = "/rest/plugins/installer/1.0/";
    private static final String FAKE_MPAC_OVERRIDES = "/rest/fakempac/1.0/overrides";
    private static final String FAKE_MAC_LICENSES = "/rest/fakemac/1.0/licenses";

    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setVisibility(JsonMethod.FIELD, Visibility.ANY);
    private final Client client;
    private final TestUser user;

    public RestTester(TestUser user)
    {
        this.user = user;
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

    public PluginRepresentation getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public PluginRepresentation getPlugin(String key)
    {
        return getPlugin(key, PluginRepresentation.class);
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

    public boolean isPluginInstalled(String key)
    {
        return getPlugin(key, ClientResponse.class).getStatus() == 200;
    }

    public InstalledMarketplacePluginRepresentation getInstalledPlugin(TestPlugins plugin)
    {
        return getInstalledPlugin(plugin.getKey());
    }

    public InstalledMarketplacePluginRepresentation getInstalledPlugin(String key)
    {
        for (InstalledMarketplacePluginRepresentation plugin : getInstalledMarketplacePluginCollection(false).getPlugins())
        {
            if (plugin.getKey().equals(key))
            {
                return plugin;
            }
        }
        throw new AssertionError(key + " is not installed");
    }

    /**
     * The installed plugins; with updates, what the marketplace offers for them too.
     */
    public InstalledMarketplacePluginCollectionRepresentation getInstalledMarketplacePluginCollection(boolean withUpdates)
    {
        return upm("installed-marketplace?updates=" + withUpdates).get(InstalledMarketplacePluginCollectionRepresentation.class);
    }

    /**
     * Null when the plugin has no licence.
     */
    public PluginLicenseRepresentation getPluginLicense(TestPlugins plugin)
    {
        ClientResponse response = upm(plugin.getKey() + "/license").get(ClientResponse.class);
        return response.getStatus() == 404 ? null : response.getEntity(PluginLicenseRepresentation.class);
    }

    public ClientResponse getApplicationResponse(ApplicationKey key)
    {
        return upm("applications/" + key).get(ClientResponse.class);
    }

    public ApplicationRepresentation getApplication(ApplicationKey key)
    {
        return upm("applications/" + key).get(ApplicationRepresentation.class);
    }

    public ClientResponse getApplicationLicenseResponse(ApplicationKey key)
    {
        return upm("applications/" + key + "/license").get(ClientResponse.class);
    }

    public ApplicationLicenseRepresentation getApplicationLicense(ApplicationKey key)
    {
        return upm("applications/" + key + "/license").get(ApplicationLicenseRepresentation.class);
    }

    public long getUpmBundleId()
    {
        for (BundleSummaryRepresentation bundle : getBundles().getEntries())
        {
            if (TestPlugins.UPM.getKey().equals(bundle.getSymbolicName()))
            {
                return bundle.getId();
            }
        }
        throw new AssertionError("The plugin manager has no bundle");
    }

    /**
     * The plugin manager's bundle id, asked for again while the plugin manager is restarting.
     */
    public long getUpmBundleIdWithRetries() throws InterruptedException
    {
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                return getUpmBundleId();
            }
            catch (RuntimeException | AssertionError e)
            {
                if (attempt == 10)
                {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * True until a self-update of the plugin manager has finished.
     */
    public boolean isSelfUpdateCleanupNeeded()
    {
        return upm("self-update").get(JsonNode.class).get("cleanupNeeded").asBoolean();
    }

    /**
     * Whether this user has the plugin manager send them emails, as set in the user settings
     * dialog.
     */
    public boolean isEmailNotificationsEnabled()
    {
        return upm("user-settings").get(JsonNode.class).get("emailNotificationsEnabled").asBoolean();
    }

    /**
     * Hits the servlet LICENSE_CHECKER sets up.
     */
    public ClientResponse accessTestLicenseCheckerServlet()
    {
        return resource("/plugins/servlet" + TestPlugins.LICENSE_CHECKER_SERVLET).get(ClientResponse.class);
    }

    /**
     * This user's key, which is the username on the hosts the suite runs against.
     */
    public Option<String> getUserKey()
    {
        return Option.some(user.getCredentials().get().username);
    }

    public ClientResponse getNotification(String userKey, NotificationType type, TestPlugins plugin)
    {
        return upm("notifications/" + userKey + "/" + type + "/" + plugin.getKey()).get(ClientResponse.class);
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
     * Runs a task whose changes are kept.
     */
    public void openChanges(UnsafeTestTask task) throws Exception
    {
        task.run(new StateChangingOperations());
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
        if (params.fileContent != null)
        {
            return installer.type(MediaType.APPLICATION_OCTET_STREAM_TYPE).post(ClientResponse.class, params.fileContent);
        }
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
        Map<String, String> listing = new HashMap<>();
        listing.put("pluginKey", params.key);
        listing.put("version", params.version);
        return installer.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, listing);
    }

    private void installAndWait(InstallParams params) throws Exception
    {
        ClientResponse response = startInstall(params);
        if (response.getStatus() != 202)
        {
            throw new AsynchronousTaskException(response.getStatus(), response.getEntity(String.class));
        }
        waitForCompletion(response, String.class, params.timeout);
    }

    /**
     * Turns one of the host's modes, such as safe mode, on or off.
     */
    private void setMode(String mode, boolean enabled)
    {
        assertEquals(204, upm(mode).type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, Map.of("enabled", enabled)).getStatus());
    }

    /**
     * @throws AssertionError naming what was refused, unless the response has the status
     */
    private static void assertAccepted(ClientResponse response, int status, String what)
    {
        if (response.getStatus() != status)
        {
            throw new AssertionError(what + " was refused: " + response.getStatus() + " " + response.getEntity(String.class));
        }
    }

    private ClientResponse putPluginLicense(String key, String license)
    {
        return upm(key + "/license").type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, Map.of("rawLicense", license));
    }

    private ClientResponse putHostLicense(String license)
    {
        return upm("host-license").type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, Collections.singletonMap("rawLicense", license));
    }

    private void installApplicationNow(TestApplication application) throws Exception
    {
        String primaryPluginKey = application.getPrimaryPluginKey().get();
        installAndWait(forPluginKey(primaryPluginKey).withUriString(application.buildArtifact().toURI().toString()));
        assertTrue(application.getKey() + " was not installed", isPluginInstalled(primaryPluginKey));
    }

    private void uninstallApplicationNow(TestApplication application)
    {
        assertEquals(204, upm("applications/" + application.getKey()).delete(ClientResponse.class).getStatus());
    }

    private ClientResponse putApplicationLicense(ApplicationKey key, String license)
    {
        return upm("applications/" + key + "/license").type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, Map.of("rawLicense", license));
    }

    private void restoreApplicationLicense(ApplicationKey key, String license)
    {
        ClientResponse response = license == null
            ? upm("applications/" + key + "/license").delete(ClientResponse.class)
            : putApplicationLicense(key, license);
        assertTrue("Could not restore the licence of " + key, response.getStatus() < 300);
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
        private InputStream fileContent;
        private String version;
        private long timeout = DEFAULT_INSTALL_TIMEOUT;
        private boolean pip;
        private boolean badToken;

        private InstallParams(String key)
        {
            this.key = key;
        }

        /**
         * Installs the plugin's listing from the marketplace, unless an artifact is given.
         */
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

        /**
         * Uploads this artifact.
         */
        /**
         * Uploads the file.
         */
        public InstallParams withFile(File file)
        {
            try
            {
                return withFileContent(new FileInputStream(file));
            }
            catch (FileNotFoundException e)
            {
                throw new UncheckedIOException(e);
            }
        }

        public InstallParams withFileContent(InputStream fileContent)
        {
            this.fileContent = fileContent;
            return this;
        }

        /**
         * Installs this version of the plugin's listing rather than the latest that suits the host.
         */
        public InstallParams withVersion(String version)
        {
            this.version = version;
            return this;
        }

        public InstallParams withTimeout(long timeout)
        {
            this.timeout = timeout;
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

        public void installPluginsAndVerify(TestPlugins... plugins) throws Exception
        {
            for (TestPlugins plugin : plugins)
            {
                installAndVerify(forTestPlugin(plugin));
            }
        }

        /**
         * Installs these marketplace listings.
         */
        public void installPluginsAndVerify(String... keys) throws Exception
        {
            for (String key : keys)
            {
                installAndVerify(forPluginKey(key));
            }
        }

        public void installPluginsAndVerifyPip(TestPlugins... plugins) throws Exception
        {
            for (TestPlugins plugin : plugins)
            {
                installAndVerify(forTestPlugin(plugin).withPip(true));
            }
        }

        private void installAndVerify(InstallParams params) throws Exception
        {
            installPluginAndWaitForCompletion(params);
            assertTrue(params.key + " was not installed", isPluginInstalled(params.key));
        }

        public void enablePlugin(TestPlugins plugin)
        {
            enablePlugin(plugin.getKey());
        }

        public void disablePlugin(TestPlugins plugin)
        {
            disablePlugin(plugin.getKey());
        }

        public void enablePlugin(String key)
        {
            setEnabledAndVerify(UPM_REST, key, true);
        }

        public void disablePlugin(String key)
        {
            setEnabledAndVerify(UPM_REST, key, false);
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
            if (getPlugin(key).isEnabled() != enabled)
            {
                undo.push(() -> setEnabled(UPM_REST, key, !enabled));
            }
            setEnabled(root, key, enabled);
            assertEquals(enabled, getPlugin(key).isEnabled());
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
         * Undone by removing the licence.
         *
         * @throws AssertionError if the host refuses the licence
         */
        public void setLicense(TestPlugins plugin, String license)
        {
            forceSetLicense(plugin.getKey(), license);
        }

        /**
         * Sets the licence of the key, whether or not a plugin of that key is installed; undone by
         * removing it.
         *
         * @throws AssertionError if the host refuses the licence
         */
        public void forceSetLicense(String key, String license)
        {
            assertAccepted(putPluginLicense(key, license), 200, "The licence of " + key);
            undo.push(() -> forceRemoveLicense(key));
        }

        /**
         * Removes the licence of the key, whether or not a plugin of that key is installed. Not
         * undone: tests remove the licences their pages got.
         */
        public void forceRemoveLicense(String key)
        {
            upm(key + "/license").delete(ClientResponse.class);
        }

        /**
         * Undone by putting back the licence the host had before.
         *
         * @throws AssertionError if the host refuses the licence
         */
        public void setHostLicense(String license)
        {
            String previous = upm("host-license").get(JsonNode.class).path("rawLicense").getTextValue();
            assertAccepted(putHostLicense(license), 200, "The host licence");
            undo.push(() -> putHostLicense(previous));
        }

        /**
         * Turns the purchased-apps page on or off; undone by putting back the setting before.
         */
        public void setPurchasedAddonsFeature(boolean enabled)
        {
            changeMode("purchased-addons", enabled);
        }

        /**
         * Turns off, or on again, the host's connection to the marketplace; undone by putting back
         * the setting before.
         */
        public void setPacDisabled(boolean disabled)
        {
            changeMode("pac-disabled", disabled);
        }

        /**
         * Sets the role-based test plugin's licence, then adds the users to its role; the role's
         * users are undone by putting back the ones before.
         *
         * @throws AssertionError if the host refuses the licence
         */
        public void setLicenseAndAddRoleBasedPluginUsers(String license, String... users)
        {
            setLicense(TestPlugins.LICENSE_CHECKER_ROLE_BASED, license);
            List<String> previous = new ArrayList<>();
            upm(TestPlugins.LICENSE_CHECKER_ROLE_BASED.getKey() + "/role-users").get(JsonNode.class).get("users").forEach(user -> previous.add(user.asText()));
            List<String> added = new ArrayList<>(previous);
            added.addAll(Arrays.asList(users));
            putRoleUsers(added);
            undo.push(() -> putRoleUsers(previous));
        }

        private void putRoleUsers(List<String> users)
        {
            assertEquals(204, upm(TestPlugins.LICENSE_CHECKER_ROLE_BASED.getKey() + "/role-users").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, Map.of("users", users)).getStatus());
        }

        /**
         * Starts a task of this user's that runs until it is cancelled; undone by cancelling it.
         */
        public void createCancellableTask()
        {
            assertEquals(204, upm("cancellable-task").post(ClientResponse.class).getStatus());
            undo.push(() -> upm("cancellable-task").delete());
        }

        /**
         * Safe mode disables the user-installed plugins but the applications' ones; undone by
         * leaving it, which enables them again.
         */
        public void enterSafeMode()
        {
            setMode("safe-mode", true);
            undo.push(() -> setMode("safe-mode", false));
        }

        /**
         * Installs the application's plugins; undone by uninstalling the application.
         */
        public void installApplication(TestApplication application) throws Exception
        {
            installApplicationNow(application);
            undo.push(() -> uninstallApplicationNow(application));
        }

        /**
         * Uninstalls the application's plugins; undone by installing the application again.
         */
        public void uninstallApplication(TestApplication application)
        {
            uninstallApplicationNow(application);
            undo.push(() -> installApplicationNow(application));
        }

        /**
         * Undone by putting back the licence the application had before.
         */
        public ClientResponse setApplicationLicense(ApplicationKey key, String license)
        {
            String previous = getApplicationLicense(key).getRawLicense();
            ClientResponse response = putApplicationLicense(key, license);
            if (response.getStatus() == 200)
            {
                undo.push(() -> restoreApplicationLicense(key, previous));
            }
            return response;
        }

        /**
         * @throws AssertionError if the host refuses the licence
         */
        public void setApplicationLicenseAndVerify(ApplicationKey key, String license)
        {
            assertAccepted(setApplicationLicense(key, license), 200, "The licence of " + key);
        }

        /**
         * Undone by putting back the licence the application had.
         */
        public ClientResponse removeApplicationLicense(ApplicationKey key)
        {
            String previous = getApplicationLicense(key).getRawLicense();
            ClientResponse response = upm("applications/" + key + "/license").delete(ClientResponse.class);
            undo.push(() -> restoreApplicationLicense(key, previous));
            return response;
        }

        /**
         * Sets licences for the applications they are for; undone by putting back the licences
         * the host's applications had before.
         */
        public ClientResponse setMultipleApplicationLicenses(String... licenses)
        {
            Map<ApplicationKey, String> previous = new HashMap<>();
            for (TestApplication application : TestApplication.values())
            {
                if (getApplicationResponse(application.getKey()).getStatus() == 200)
                {
                    previous.put(application.getKey(), getApplicationLicense(application.getKey()).getRawLicense());
                }
            }
            ClientResponse response = upm("applications/licenses").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, Map.of("licenses", licenses));
            if (response.getStatus() == 200)
            {
                previous.forEach((key, license) -> undo.push(() -> restoreApplicationLicense(key, license)));
            }
            return response;
        }

        /**
         * Undone by putting back the mode the host was in.
         */
        public void setIsDevMode(boolean devMode)
        {
            changeMode("dev-mode", devMode);
        }

        /**
         * Turns off, or on again, the users' requests of plugins; undone by putting back the
         * setting before.
         */
        public void setPluginRequestsDisablement(boolean disabled)
        {
            changeMode("plugin-requests-disablement", disabled);
        }

        private void changeMode(String mode, boolean enabled)
        {
            boolean previous = upm(mode).get(JsonNode.class).get("enabled").asBoolean();
            setMode(mode, enabled);
            undo.push(() -> setMode(mode, previous));
        }

        /**
         * Sets the host's support entitlement number; undone by putting back the one before.
         */
        public void setSen(String sen)
        {
            String previous = upm("sen").get(JsonNode.class).path("sen").getTextValue();
            putSen(sen);
            undo.push(() -> putSen(previous));
        }

        private void putSen(String sen)
        {
            assertEquals(204, upm("sen").type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, Collections.singletonMap("sen", sen)).getStatus());
        }

        /**
         * Asks, as this user, for the plugin to be installed; undone by withdrawing the request.
         */
        public void addPluginRequest(TestPlugins plugin, String message)
        {
            assertEquals(204, upm("requests/" + plugin.getKey()).type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, Map.of("message", message)).getStatus());
            undo.push(() -> upm("requests/" + plugin.getKey()).delete());
        }

        /**
         * Dismisses every user's request of the plugin. Not undone: tests dismiss the requests
         * their pages made, which were not recorded.
         */
        public void dismissPluginRequest(TestPlugins plugin)
        {
            assertEquals(204, upm("requests/" + plugin.getKey() + "/dismissal").post(ClientResponse.class).getStatus());
        }

        /**
         * Uninstalls the plugin if it is installed. Not undone: tests uninstall what their pages
         * installed, which was not recorded.
         */
        public void uninstallPluginAndVerify(TestPlugins plugin)
        {
            uninstallPluginAndVerify(plugin.getKey());
        }

        public void uninstallPluginAndVerify(String key)
        {
            if (isPluginInstalled(key))
            {
                uninstall(UPM_REST, key);
            }
            assertFalse(key + " is still installed", isPluginInstalled(key));
        }

        /**
         * Uninstalls the test plugin if it is installed; undone by installing it again.
         */
        public void ensureNotInstalled(TestPlugins plugin)
        {
            if (isPluginInstalled(plugin))
            {
                uninstallPluginAndVerify(plugin);
                undo.push(() -> installAndWait(forTestPlugin(plugin)));
            }
        }

        /**
         * Undone by putting back the licence the plugin had, if any.
         */
        public void removeLicense(TestPlugins plugin)
        {
            PluginLicenseRepresentation previous = isPluginInstalled(plugin) ? getPluginLicense(plugin) : null;
            upm(plugin.getKey() + "/license").delete(ClientResponse.class);
            if (previous != null)
            {
                undo.push(() -> putPluginLicense(plugin.getKey(), previous.getRawLicense()));
            }
        }

        /**
         * Asks, as this user, for an update of the plugin; undone by withdrawing the request.
         */
        public void requestPluginUpdate(String key, String message)
        {
            assertEquals(204, upm(key + "/request-update").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, Map.of("message", message)).getStatus());
            undo.push(() -> upm(key + "/request-update").delete());
        }

        /**
         * Makes the host a Data Center one: with this host licence, or, where the host refuses it,
         * with its Data Center override. Undone by putting back the licence or the override.
         */
        public void setDataCenterHostLicenseOrUseDataCenterOverride(String license)
        {
            String previous = upm("host-license").get(JsonNode.class).path("rawLicense").getTextValue();
            if (putHostLicense(license).getStatus() == 200)
            {
                undo.push(() -> putHostLicense(previous));
            }
            else
            {
                setMode("data-center-override", true);
                undo.push(() -> setMode("data-center-override", false));
            }
        }

        /**
         * Forgets the changes made so far, so they are not undone.
         */
        public void clearUndoState()
        {
            undo.clear();
        }

        /**
         * Replaces the fake marketplace's overrides; undone by putting back the ones before.
         */
        public void setFakeMpacOverrides(MpacOverrides overrides)
        {
            String previous = resource(FAKE_MPAC_OVERRIDES).get(String.class);
            putFakeMpacOverrides(overrides);
            undo.push(() -> putFakeMpacOverrides(previous));
        }

        private void putFakeMpacOverrides(Object overrides)
        {
            assertEquals(204, resource(FAKE_MPAC_OVERRIDES).type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, overrides).getStatus());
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

        /**
         * Replaces the audit log's entries with one by this user for each of these message keys.
         */
        public void fillAuditLogEntries(List<String> i18nKeys)
        {
            resource(UPM_REST + "audit/feed").type(MediaType.APPLICATION_JSON_TYPE).put(Map.of("i18nKeys", i18nKeys));
        }

        public void clearMarketplaceCache()
        {
            upm("marketplace-cache").delete();
        }

        /**
         * Clears the licences the fake licence service holds as purchased.
         */
        public void clearFakeMacLicenses()
        {
            assertEquals(204, resource(FAKE_MAC_LICENSES).delete(ClientResponse.class).getStatus());
        }

        /**
         * Has the fake licence service hold the licence as purchased for the plugin, by the
         * customer.
         *
         * @throws AssertionError if the service refuses the licence
         */
        public void addFakeMacLicense(String key, String license, boolean evaluation, String customer)
        {
            assertAccepted(resource(FAKE_MAC_LICENSES).type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, Map.of("pluginKey", key, "rawLicense", license, "evaluation", evaluation, "customer", customer)),
                204, "The licence of " + key + " given to the fake licence service");
        }
    }

    private interface Undo
    {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface UnsafeTestTask
    {
        void run(StateChangingOperations ops) throws Exception;
    }

    @FunctionalInterface
    public interface NonUndoableTestTask
    {
        void run(NonUndoableStateChangingOperations ops) throws Exception;
    }
}
