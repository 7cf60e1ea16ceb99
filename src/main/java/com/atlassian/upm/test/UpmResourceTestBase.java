package com.atlassian.upm.test;

import com.atlassian.integrationtesting.runner.TestGroupsRunner;

import org.junit.runner.RunWith;

/**
 * The base of the suite's test classes: they run under the product group named by the
 * {@code testGroup} system property and act on the host as these users.
 */
@RunWith(TestGroupsRunner.class)
public abstract class UpmResourceTestBase
{
    protected static final RestTesterState asSysadmin = new RestTesterState(TestUser.SYSADMIN);
    protected static final RestTesterState asRegularAdmin = new RestTesterState(TestUser.REGULAR_ADMIN);
    protected static final RestTesterState asNonAdmin = new RestTesterState(TestUser.NON_ADMIN);
    protected static final RestTesterState asOtherRegularAdmin = new RestTesterState(TestUser.OTHER_REGULAR_ADMIN);
}
