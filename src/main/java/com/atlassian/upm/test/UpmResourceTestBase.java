package com.atlassian.upm.test;

import com.atlassian.integrationtesting.runner.TestGroupsRunner;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;

import static org.junit.Assert.assertFalse;

/**
 * The base of the suite's test classes: they run under the product group named by the
 * {@code testGroup} system property and act on the host as these users. What a test changes
 * through their {@code ops} is undone after it.
 */
@RunWith(TestGroupsRunner.class)
public abstract class UpmResourceTestBase
{
    protected static final RestTesterState asSysadmin = new RestTesterState(TestUser.SYSADMIN);
    protected static final RestTesterState asRegularAdmin = new RestTesterState(TestUser.REGULAR_ADMIN);
    protected static final RestTesterState asNonAdmin = new RestTesterState(TestUser.NON_ADMIN);
    protected static final RestTesterState asOtherRegularAdmin = new RestTesterState(TestUser.OTHER_REGULAR_ADMIN);

    @Rule
    public final TestRule restoreStateAfterEachTest = (base, description) -> new Statement()
    {
        @Override
        public void evaluate() throws Throwable
        {
            try
            {
                base.evaluate();
            }
            finally
            {
                for (RestTesterState state : new RestTesterState[] {asSysadmin, asRegularAdmin, asNonAdmin, asOtherRegularAdmin})
                {
                    state.ops.restoreState();
                }
            }
        }
    };

    protected static void checkNotInstalled(TestPlugins plugin)
    {
        assertFalse(plugin.getKey() + " is installed before the test", asSysadmin.tester.isPluginInstalled(plugin));
    }
}
