/*
 * Updates the plugin manager once, before any test runs, to a copy of its own jar with a bumped
 * version. The tests then check that a licensing test plugin is still enabled and serving, that an
 * expired-evaluation license notification can be fetched, and that no self-update cleanup is
 * pending. A shared reset probes the license checker test servlet and, on any status other than
 * 200, toggles that plugin enable, disable, enable and asserts that the servlet recovers. The
 * reset runs before the update and after every test, so each test starts with a serving license
 * checker while the update stays in effect for the whole class.
 */
package it.com.tormevex.upm.integrationtests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import java.io.FileInputStream;

import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.upm.notification.NotificationType.EXPIRED_EVALUATION_PLUGIN_LICENSE;
import static com.atlassian.upm.test.PluginAugmentor.modifyPluginVersion;
import static com.atlassian.upm.test.PluginVersion.bumpVersion;
import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static com.atlassian.upm.test.TestPlugins.UPM;
import static com.atlassian.upm.test.UpmJars.getUpmJar;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SelfUpdateIntegrationTest extends UpmResourceTestBase
{
    @BeforeClass
    public static void setupAndRunUpdate() throws Exception
    {
        // Repairing first keeps a license checker that earlier runs left non-serving from being
        // blamed on the update.
        resetDependentPluginsIfNecessary();
        // Runs once per class, so all tests share one post-update state; the per-test reset does
        // not reinstall the old version.
        runSelfUpdate();
    }

    @After
    public void cleanup() throws Exception
    {
        // Only the license checker plugin is repaired here; any other state a test changes is left
        // as it is.
        resetDependentPluginsIfNecessary();
    }
    
    @Test
    public void pluginThatUsesLicensingIsStillEnabledAfterSelfUpdate() throws Exception
    {
        // If after-update workarounds have been done correctly, then after the update, this plugin is enabled.
        assertTrue("After self-update, license checker plugin was disabled",
                asSysadmin.tester.getPlugin(TestPlugins.LICENSE_CHECKER).isEnabled());

        // Also, that the switched-off plugin is actually functioning and was not left in a false-positive
        // state of being enabled in the host app but not being initialized. The test plugin will have set up
        // a servlet that we can hit for this purpose.
        assertThat("After self-update, license checker plugin appeared enabled but was non-functional",
                asSysadmin.tester.accessTestLicenseCheckerServlet().getStatus(), equalTo(200));
    }
    

    /**
     * Skipped in any test group whose name matches refapp*.
     */
    @Test @TestGroups(excludes = "refapp*", reason="licensing logic doesn't work in Refapp")
    public void licenseEventListenerStillWorksAfterSelfUpdate() throws Exception
    {
        // Installs a fixed license string for the license checker plugin; the test expects this to
        // yield the expired-evaluation notification fetched below.
        asSysadmin.ops.setLicense(TestPlugins.LICENSE_CHECKER,
                "AAABDg0ODAoPeNp1j09Lw0AQxe/7KRa8CSnZpQEt7KE1QcW2CTWpUrxM4zQuJrth/0Tz7Y2JBRGEu\ncz78d7Mu8g90g30NLyiLFoMwxnN4pzykHHS1r6Sys4uZ1vfHNGkpxU0R6132GiHywqVs4JHJEZbG\ntk6qZXI0TpayxKVRXrShk4h9BU7rHWLxpJzWGGHTUTkxiB8e2NwKDhjPAjnAYtI0kHtRyKc8fjrH\nSid7HBSNyCVQwWqxOSzlaYfY2JvRufLIiSpqUBJOyUtXQ3WSlDkEU2H5j4Wq9vrPHgu9vPg4XC4C\n1YheyLrqcFAC/Wu9Ic6K//c+KF53+IWmoEl+2SdZsmOZN6Ub2Dxb7svkL2BJzAsAhRk6uqAyRjK5\nAJk4gKWcVuZiE5n+gIUZm6NHTRZQgPz4DEFlSYW7MX1lAA=X02dp");
        
        // Looks up the notification by the current user's key, the notification type and the
        // plugin; get() assumes the user key is present.
        ClientResponse response = asSysadmin.tester.getNotification(asSysadmin.tester.getUserKey().get(),
                                             EXPIRED_EVALUATION_PLUGIN_LICENSE,
                                             TestPlugins.LICENSE_CHECKER);
        assertThat(response.getResponseStatus(), is(Response.Status.OK));
    }
    
    @Test
    public void cleanupOccursAfterUpmSelfUpdate() throws Exception
    {
        assertFalse(asSysadmin.tester.isSelfUpdateCleanupNeeded()); 
    }
    
    public static void resetDependentPluginsIfNecessary() throws Exception
    {
        // Any status other than 200 triggers the repair, not only error statuses.
        if (asSysadmin.tester.accessTestLicenseCheckerServlet().getStatus() != 200)
        {
            fixPluginEnablementState(TestPlugins.LICENSE_CHECKER.getKey());
            // If toggling does not bring the servlet back, this assertion fails the class setup or
            // the teardown.
            assertThat(asSysadmin.tester.accessTestLicenseCheckerServlet().getStatus(), equalTo(200));
        }        
    }
    
    private static void fixPluginEnablementState(final String pluginKey) throws Exception
    {
        // Toggle the dependent plugin out and in again
        asSysadmin.tester.openChanges(new UnsafeTestTask(){
            public void run(StateChangingOperations ops) throws Exception
            {
                // Enabling first gives a known enabled state, so the disable and the final enable
                // are real transitions whatever state the plugin started in.
                ops.enablePlugin(pluginKey);
                ops.disablePlugin(pluginKey);
                ops.enablePlugin(pluginKey);
            }
        });
    }
    
    private static void runSelfUpdate() throws Exception
    {
        // Read before the task runs, so it holds the bundle ID of the version being replaced.
        final long oldBundleId = asSysadmin.tester.getUpmBundleId();
        
        asSysadmin.tester.openChanges(new UnsafeTestTask(){
            public void run(StateChangingOperations ops) throws Exception
            {
                String version = asSysadmin.tester.getPlugin(UPM).getVersion();
                // Bumping the version of the running plugin makes the installed jar carry a
                // version string derived from the one it replaces.
                String newVersion = bumpVersion(version);
                                
                // The jar bytes come from getUpmJar with their version rewritten to newVersion,
                // and the install may wait up to the tester's longest timeout.
                ops.installPluginAndWaitForCompletion(forTestPlugin(UPM)
                        .withFileContent(modifyPluginVersion(new FileInputStream(getUpmJar()), newVersion))
                        .withTimeout(RestTester.LONGEST_TIMEOUT));
                
                // now the bundle ID should have changed indicating a successful update
                long newBundleId = asSysadmin.tester.getUpmBundleIdWithRetries();
                // A changed bundle ID is the only success check for the update in this method.
                assertThat("UPM bundle ID should change indicating a successful update", newBundleId, not(equalTo(oldBundleId)));
            }
        });
    }
}
