/*
 * Installs the fake application and a user plugin with modules, then enters safe mode, all once
 * per class through a rule. The tests check that the application's primary plugin, its first
 * application plugin and its first utility plugin stay enabled in safe mode, while the user plugin
 * is disabled.
 */
package it.com.tormevex.upm.integrationtests.application.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.google.common.collect.Iterables;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@TestGroups(value = "jira*", reason = "Only Jira supports applications")
public class ApplicationInstalledBeforeEnteringSafeModeIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule installApplicationAndEnterSafeMode = setupRule(asSysadmin, new UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.installApplication(TestApplication.FAKE_APPLICATION);
            ops.installPluginsAndVerify(TestPlugins.USER_INSTALLED_WITH_MODULES);
            // Safe mode is entered last so that both installs happen before it, and the tests see
            // how safe mode treats each of them.
            ops.enterSafeMode();
        }
    });

    @Test
    public void userInstalledApplicationHasPrimaryPluginEnabled()
    {
        assertTrue(asSysadmin.tester.getPlugin(TestApplication.FAKE_APPLICATION.getPrimaryPluginKey().get()).isEnabled());
    }

    @Test
    public void userInstalledApplicationHasApplicationPluginEnabled()
    {
        // Iterables.get throws IndexOutOfBoundsException if the fake application lists no
        // application plugins, which fails the test before any enablement check.
        assertTrue(asSysadmin.tester.getPlugin(Iterables.get(TestApplication.FAKE_APPLICATION.getApplicationPluginKeys(), 0)).isEnabled());
    }

    @Test
    public void userInstalledApplicationHasUtilityPluginEnabled()
    {
        // Only the first utility plugin key is checked; any others are not.
        assertTrue(asSysadmin.tester.getPlugin(Iterables.get(TestApplication.FAKE_APPLICATION.getUtilityPluginKeys(), 0)).isEnabled());
    }

    @Test
    public void userInstalledPluginIsDisabled()
    {
        assertFalse(asSysadmin.tester.getPlugin(TestPlugins.USER_INSTALLED_WITH_MODULES).isEnabled());
    }
}
