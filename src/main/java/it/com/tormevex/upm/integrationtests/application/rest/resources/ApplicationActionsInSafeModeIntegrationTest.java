/*
 * Puts the product into safe mode once per class and checks that the fake application can still be
 * installed and uninstalled there, judged by whether its primary plugin is installed. Before each
 * test the primary plugin key is read and must be present.
 */
package it.com.tormevex.upm.integrationtests.application.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmResourceTestBase;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs only in test groups matching jira*.
 */
@TestGroups(value = "jira*", reason = "Only Jira supports applications")
public class ApplicationActionsInSafeModeIntegrationTest extends UpmResourceTestBase
{
    @ClassRule
    public static TestRule enterSafeMode = setupRule(asSysadmin, new UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.enterSafeMode();
        }
    });

    private String primaryPluginKey;

    @Before
    public void setPrimaryPluginKey()
    {
        // getOrElse(null) turns an absent key into null, so assertNotNull stops the test before
        // any install happens.
        primaryPluginKey = TestApplication.FAKE_APPLICATION.getPrimaryPluginKey().getOrElse(null);
        assertNotNull(primaryPluginKey);
    }

    @Test
    public void applicationCanBeInstalledWhileInSafeMode() throws Exception
    {
        asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);

        assertTrue(asSysadmin.tester.isPluginInstalled(primaryPluginKey));
    }

    @Test
    public void applicationCanBeUninstalledWhileInSafeMode() throws Exception
    {
        // Asserting presence first means the later assertFalse shows that the uninstall removed
        // the plugin, not that it was never installed.
        asSysadmin.ops.installApplication(TestApplication.FAKE_APPLICATION);
        assertTrue(asSysadmin.tester.isPluginInstalled(primaryPluginKey));

        asSysadmin.ops.uninstallApplication(TestApplication.FAKE_APPLICATION);
        assertFalse(asSysadmin.tester.isPluginInstalled(primaryPluginKey));
    }
}
