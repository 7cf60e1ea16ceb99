/*
 * Integration tests for installing plugins with the pip option through the REST API, run as a
 * system administrator. Each install is described with the InstallParams builder and
 * withPip(true). It is sent either by a helper that waits for the asynchronous task to finish or
 * by one that returns the initial accepted response for inspection. Failures of the task surface
 * as AsynchronousTaskException carrying the HTTP status. Most tests first check that the plugin is
 * absent, so a plugin left over from another test fails the test early.
 */
package it.com.tormevex.upm.integrationtests.pip;

import com.atlassian.upm.test.AsynchronousTaskException;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.junit.Test;

import static com.atlassian.upm.test.RestTester.InstallParams.forPluginKey;
import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.OBR;
import static com.atlassian.upm.test.TestPlugins.OBR_DEP;
import static com.atlassian.upm.test.TestPlugins.OSGI_BUNDLE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PipPluginCollectionResourceIntegrationTest extends UpmResourceTestBase {
    @Test
    public void installPluginWithInvalidUriReturnsBadRequest() throws Exception {
        try {
            // The URI string is not a valid URL, so the install must fail; the 400 arrives through
            // the exception rather than as a return value.
            asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey("dummy.plugin.key")
                    .withUriString("bad url")
                    .withPip(true));

            // Reached only if no exception was thrown, which turns an unexpected success into a
            // test failure.
            fail("Expected error response");
        } catch (AsynchronousTaskException e) {
            assertThat(e.getStatusCode(), is(Response.Status.BAD_REQUEST.getStatusCode()));
        }
    }

    @Test
    public void installPluginWithPluginInstallerPlugin() throws Exception {
        checkNotInstalled(INSTALLABLE);

        ClientResponse acceptedResponse = asSysadmin.ops.installPluginAndReturnAcceptedResponse(
                forTestPlugin(INSTALLABLE)
                .withPip(true)
        );

        // Check that the location header returned by the PLI is for the PLI (i.e., does not say the PluginInstaller was used)
        assertThat(acceptedResponse.getLocation().toASCIIString(), containsString("/rest/plugins/installer/1.0/"));

        // Waits for the install to finish, so the plugin is fully installed before the test ends.
        asSysadmin.tester.waitForCompletion(acceptedResponse, String.class, RestTester.DEFAULT_INSTALL_TIMEOUT);
    }

    @Test
    public void installPluginWithValidJarUri() throws Exception {
        checkNotInstalled(INSTALLABLE);

        // Installed via a JAR URI
        asSysadmin.ops.installPluginsAndVerifyPip(INSTALLABLE);

        // Fetching the plugin by key and getting 200 confirms that it is now installed.
        ClientResponse getResponse = asSysadmin.tester.getPlugin(INSTALLABLE.getKey(), ClientResponse.class);
        assertThat(getResponse.getResponseStatus(), is(equalTo(Status.OK)));
    }

    @Test
    public void installPluginWithValidJarUriAndCheckInitialResponse() throws Exception {
        checkNotInstalled(INSTALLABLE);

        // The install request returns its first response before the install finishes, so the 202
        // status can be checked; waitForCompletion below then lets the task end.
        ClientResponse acceptedResponse = asSysadmin.ops.installPluginAndReturnAcceptedResponse(
                forTestPlugin(INSTALLABLE)
                .withPip(true)
        );

        // Check initial response
        assertThat(acceptedResponse.getResponseStatus(), is(equalTo(Status.ACCEPTED)));

        asSysadmin.tester.waitForCompletion(acceptedResponse, String.class, RestTester.DEFAULT_INSTALL_TIMEOUT);
    }

    @Test
    public void installPluginWithValidObrUri() throws Exception {
        // An OBR install pulls in a dependency plugin, so both must be absent beforehand.
        checkNotInstalled(OBR);
        checkNotInstalled(OBR_DEP);

        // Installed via an OBR URI
        asSysadmin.ops.installPluginsAndVerifyPip(OBR);
        // The dependency was installed as a side effect rather than requested, so it is registered
        // here for removal when the test exits.
        asSysadmin.ops.shouldUninstallAdditionalPluginOnExit(OBR_DEP.getKey());

        assertTrue(asSysadmin.tester.isPluginInstalled(OBR));
        // Checks that the dependency was installed along with the main plugin.
        assertTrue(asSysadmin.tester.isPluginInstalled(OBR_DEP));
    }

    @Test
    public void installBundle() throws Exception {
        checkNotInstalled(OSGI_BUNDLE);

        asSysadmin.ops.installPluginsAndVerifyPip(OSGI_BUNDLE);

        ClientResponse getResponse = asSysadmin.tester.getPlugin(OSGI_BUNDLE.getKey(), ClientResponse.class);
        assertThat(getResponse.getResponseStatus(), is(equalTo(Status.OK)));
    }

    @Test
    public void installPluginFromFileSystem() throws Exception {
        checkNotInstalled(INSTALLABLE);

        // withFilePath names a JAR file in place of a URI.
        asSysadmin.ops.installPluginAndWaitForCompletion(
                forTestPlugin(INSTALLABLE)
                        .withFilePath("atlassian-universal-plugin-manager-test-plugin-v2-installable.jar")
                        .withPip(true));

        assertTrue(asSysadmin.tester.isPluginInstalled(INSTALLABLE));
    }

    @Test
    public void installPluginFromFileSystemFailsAndReturnsForbiddenWhenNoTokenIsIncluded() throws Exception {
        try {
            asSysadmin.ops.installPluginAndWaitForCompletion(
                    forTestPlugin(INSTALLABLE)
                            .withFilePath("atlassian-universal-plugin-manager-test-plugin-v2-installable.jar")
                            .withPip(true)
                            .withBadToken(true));

            fail("expected AsynchronousTaskException");
        } catch (AsynchronousTaskException e) {
            // Without a valid token the file-system install must fail with 403.
            assertThat(e.getStatusCode(), is(equalTo(Status.FORBIDDEN.getStatusCode())));
        }
    }

    @Test
    public void pipInstallationGetsIncludedInUpmAuditLog() throws Exception {
        asSysadmin.tester.getAuditLogFeed();

        // Remove all prior audit log entries
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask() {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception {
                // The purge makes the count below reflect only this install.
                ops.purgeAuditLogFeed();
            }
        });

        asSysadmin.ops.installPluginsAndVerifyPip(INSTALLABLE);

        Feed feed = asSysadmin.tester.getAuditLogFeed();
        assertThat(feed.getEntries().size(), is(equalTo(1)));
        // The title of the single entry must name the action, the plugin name and its key.
        assertThat(((Entry) feed.getEntries().get(0)).getTitle(), allOf(
                containsString("Installed app"),
                containsString(INSTALLABLE.getName()),
                containsString(INSTALLABLE.getKey())));
    }
}
