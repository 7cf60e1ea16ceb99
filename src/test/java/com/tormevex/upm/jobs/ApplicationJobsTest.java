/*
 * Pins, for each application and licence integration test class, how many tests run under the jira
 * group and which ones fail. Jobs.assertOutcome starts a host for the group, runs the class
 * through TestGroupsRunner and stops the host. It then checks that the failed tests are exactly
 * the names given and that each trace mentions an invalid licence or missing licence text.
 */
package com.tormevex.upm.jobs;

import it.com.tormevex.upm.integrationtests.application.rest.resources.ApplicationActionsInSafeModeIntegrationTest;
import it.com.tormevex.upm.integrationtests.application.rest.resources.ApplicationInstalledBeforeEnteringSafeModeIntegrationTest;
import it.com.tormevex.upm.integrationtests.application.rest.resources.ApplicationLicenseResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.application.rest.resources.ApplicationResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.application.rest.resources.MultipleApplicationLicenseResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.license.RoleBasedPricingLicenseInAllProductsIntegrationTest;

import org.junit.Test;

import static com.tormevex.upm.jobs.Jobs.assertOutcome;

/**
 * The jobs on applications, safe mode and licences.
 */
public class ApplicationJobsTest
{
    @Test
    public void applicationActionsInSafeMode() throws Exception
    {
        // No names follow the count, so both tests must pass; any failure breaks the set
        // comparison.
        assertOutcome(ApplicationActionsInSafeModeIntegrationTest.class, "jira", 2);
    }

    @Test
    public void applicationInstalledBeforeEnteringSafeMode() throws Exception
    {
        assertOutcome(ApplicationInstalledBeforeEnteringSafeModeIntegrationTest.class, "jira", 4);
    }

    @Test
    public void applicationLicenseResource() throws Exception
    {
        // The run count includes failures: of 8 tests, the 6 named must fail on a licence message
        // and the other 2 must pass.
        assertOutcome(ApplicationLicenseResourceIntegrationTest.class, "jira", 8,
            "getLicensedApplicationReturnsOk", "licensedApplicationHasExpectedProperties", "updatingLicenseReturnsLicenseDetails",
            "updatingLicenseForWrongApplicationReturnsError", "removingLicenseReturnsNoContent",
            "removingLicenseResultsInUnlicensedApplication");
    }

    @Test
    public void applicationResource() throws Exception
    {
        assertOutcome(ApplicationResourceIntegrationTest.class, "jira", 10,
            "jiraCoreIsLicensed", "jiraCoreApplicationAccessReturnsCorrectValuesWhenLicensedWithUnlimitedCount",
            "jiraCoreApplicationAccessReturnsCorrectValuesWhenLicensedWithLimitedCount");
    }

    @Test
    public void multipleApplicationLicenseResource() throws Exception
    {
        // All 3 tests run, and every one of them must fail on a licence message.
        assertOutcome(MultipleApplicationLicenseResourceIntegrationTest.class, "jira", 3,
            "multipleJiraDcLicensesWithValidationError", "multipleJiraDcLicensesWithSuccessfulSet",
            "multipleJiraServerLicensesAddedDcResultsInIncompatible");
    }

    /**
     * The class rule sets the licence the tests read, so the class stops before its tests.
     */
    @Test
    public void roleBasedPricingLicenseInAllProducts() throws Exception
    {
        // A failure raised before any test has no method name, so assertOutcome keys it by the
        // class name, and the run count is 0.
        assertOutcome(RoleBasedPricingLicenseInAllProductsIntegrationTest.class, "jira", 0,
            RoleBasedPricingLicenseInAllProductsIntegrationTest.class.getName());
    }
}
