/*
 * Integration tests for the endpoint that sets several application licenses in one request, plus
 * one single-application license update, all run as a system administrator through the shared ops
 * helper. Each test sends licenses, checks the HTTP status, then decodes the body: a
 * MultipleApplicationLicenseResponse for batch calls, an
 * ApplicationLicenseUpdateResultRepresentation for the single call. Error checks match message
 * substrings, so changes to the server's wording break these tests.
 */
package it.com.tormevex.upm.integrationtests.application.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseUpdateResultRepresentation;
import com.atlassian.upm.application.rest.resources.MultipleApplicationLicenseResponse;
import com.atlassian.upm.test.TestApplication;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.application.ApplicationMatchers;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.hamcrest.MatcherAssert;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Limits the whole class to the jira test group, so none of these tests run against other
 * products.
 */
@TestGroups(value = "jira", reason = "Only Jira 8.10+ supports SAL 4.2 which includes multiple applications APIs")
public class MultipleApplicationLicenseResourceIntegrationTest extends UpmResourceTestBase {
    @Test
    public void multipleJiraDcLicensesWithValidationError() throws Exception {
        // attempting to set two licenses for jira-servicedesk with validation errors on both licenses
        ClientResponse response =
                asSysadmin.ops.setMultipleApplicationLicenses(TestApplication.JIRA_SERVICE_DESK.getNonEvalDcTimebombLicense(),
                        TestApplication.JIRA_SERVICE_DESK.getNonEvalDcTimebombLicense());

        // A batch holding invalid licenses is expected to fail with 400, while the body still
        // carries a result for each application.
        assertThat(response.getStatus(), is(Response.Status.BAD_REQUEST.getStatusCode()));
        MultipleApplicationLicenseResponse multipleResponse = response.getEntity(MultipleApplicationLicenseResponse.class);
        // Results are keyed by application key string, and two submitted licenses should give two
        // entries.
        assertEquals(multipleResponse.getResults().size(), 2L);
        assertTrue(multipleResponse.hasErrors());
        // Only the first error of each entry is checked, and only by substring.
        assertTrue(multipleResponse.getResults().get(TestApplication.JIRA_SERVICE_DESK.getKey().toString())
                .getErrors().get(0).getMessage().contains("This license isn't compatible because it doesn't match your existing license type"));
        // The Jira Software entry must exist, or get() returns null and the chained call throws
        // instead of failing the assertion.
        assertTrue(multipleResponse.getResults().get(TestApplication.JIRA_SOFTWARE.getKey().toString())
                .getErrors().get(0).getMessage().contains("This license is not for the selected product"));
    }

    @Test
    public void multipleJiraDcLicensesWithSuccessfulSet() throws Exception {
        ClientResponse response =
                asSysadmin.ops.setMultipleApplicationLicenses(TestApplication.JIRA_SERVICE_DESK.getNonEvalDcTimebombLicense(),
                        TestApplication.JIRA_SOFTWARE.getNonEvalDcTimebombLicense());

        // With one matching Data Center license for each application, the batch returns 200 and
        // reports no errors.
        assertThat(response.getStatus(), is(Response.Status.OK.getStatusCode()));
        MultipleApplicationLicenseResponse multipleResponse = response.getEntity(MultipleApplicationLicenseResponse.class);
        assertFalse(multipleResponse.hasErrors());
    }

    @Test
    public void multipleJiraServerLicensesAddedDcResultsInIncompatible() throws Exception {
        // Given Server licenses for Jira Software and Jira Service Desk
        asSysadmin.ops.setApplicationLicenseAndVerify(TestApplication.JIRA_SOFTWARE.getKey(),
        TestApplication.JIRA_SOFTWARE.getNonEvalTimebombLicense());
        // Both Server licenses must be in place before the Data Center attempt, since the expected
        // error is about mismatching the existing license type.
        asSysadmin.ops.setApplicationLicenseAndVerify(TestApplication.JIRA_SERVICE_DESK.getKey(),
                TestApplication.JIRA_SERVICE_DESK.getNonEvalTimebombLicense());

        // The raw response is kept so its error status and body can be checked below.
        ClientResponse response = asSysadmin.ops.setApplicationLicense(TestApplication.JIRA_SOFTWARE.getKey(),
                TestApplication.JIRA_SOFTWARE.getNonEvalDcTimebombLicense());

        assertThat(response.getStatus(), is(Response.Status.BAD_REQUEST.getStatusCode()));

        // The full expected message, including its link markup, must be contained in one of the
        // validation errors.
        MatcherAssert.assertThat(response.getEntity(ApplicationLicenseUpdateResultRepresentation.class).getValidation(),
                ApplicationMatchers.hasErrorContainingText("This license isn't compatible because it doesn't match your existing license type (Server or Data Center). " +
                        "Enter a compatible license to continue. <a href=\"https://docs.atlassian.com/jira/jadm-docs-0810/License+compatibility\">Learn more</a>."));
    }
}
