/*
 * Exercises the application license REST resource for Jira applications: reading the license of
 * unlicensed and licensed Jira Core, updating a license, and removing one. Reads go through the
 * tester and writes go through ops. The AndVerify setter is used where setting the license is only
 * setup, and the plain setter where its response is under test. An update returns OK with the new
 * license details when the key matches the application, and BAD_REQUEST with a validation message
 * when a Jira Core key is sent for Jira Software. Removal returns NO_CONTENT and leaves the
 * application reported as unlicensed.
 */
package it.com.tormevex.upm.integrationtests.application.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseUpdateResultRepresentation;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.junit.Test;

import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static com.atlassian.upm.test.application.ApplicationMatchers.hasErrorContainingText;
import static com.atlassian.upm.test.application.ApplicationMatchers.licensedApplication;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

@TestGroups(value = "jira*", reason = "Only Jira supports applications")
public class ApplicationLicenseResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void getUnlicensedApplicationReturnsOk() throws Exception
    {
        // No license is set in this test, so it reads Jira Core in whatever license state it
        // starts with.
        ClientResponse response = asSysadmin.tester.getApplicationLicenseResponse(JIRA_CORE.getKey());

        assertThat(response.getResponseStatus(), is(Response.Status.OK));
    }

    @Test
    public void getLicensedApplicationReturnsOk() throws Exception
    {
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), JIRA_CORE.getNonEvalTimebombLicense());

        ClientResponse response = asSysadmin.tester.getApplicationLicenseResponse(JIRA_CORE.getKey());

        assertThat(response.getResponseStatus(), is(Response.Status.OK));
    }

    @Test
    public void unlicensedApplicationHasExpectedProperties() throws Exception
    {
        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(JIRA_CORE.getKey());

        // Checks the body, not just the status, against the unlicensed-application matcher.
        assertThat(license, is(unlicensedApplication()));
    }

    @Test
    public void licensedApplicationHasExpectedProperties() throws Exception
    {
        String licenseKey = JIRA_CORE.getNonEvalTimebombLicense();
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), licenseKey);

        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(JIRA_CORE.getKey());

        // The matcher is built from the key just set, so the representation is checked against
        // that exact license.
        assertThat(license, is(licensedApplication(licenseKey)));
    }

    @Test
    public void updatingLicenseReturnsLicenseDetails() throws Exception
    {
        String licenseKey = JIRA_SOFTWARE.getNonEvalTimebombLicense();

        // The unverified setter returns the raw response, so its status and body can be checked
        // here.
        ClientResponse response = asSysadmin.ops.setApplicationLicense(JIRA_SOFTWARE.getKey(), licenseKey);

        assertThat(response.getResponseStatus(), is(Response.Status.OK));

        // The body is read as an update-result representation, whose license part must describe
        // the new key.
        ApplicationLicenseUpdateResultRepresentation licenseUpdateResult = response.getEntity(ApplicationLicenseUpdateResultRepresentation.class);
        assertThat(licenseUpdateResult.getLicense(), is(licensedApplication(licenseKey)));
    }

    @Test
    public void updatingLicenseForWrongApplicationReturnsError() throws Exception
    {
        String licenseKey = JIRA_CORE.getNonEvalTimebombLicense();

        // A Jira Core license sent for the Jira Software key is the mismatch that triggers the
        // error.
        ClientResponse response = asSysadmin.ops.setApplicationLicense(JIRA_SOFTWARE.getKey(), licenseKey);

        assertThat(response.getResponseStatus(), is(Response.Status.BAD_REQUEST));

        ApplicationLicenseUpdateResultRepresentation licenseUpdateResult = response.getEntity(ApplicationLicenseUpdateResultRepresentation.class);
        // Matches the validation error by contained text, so extra wording around that message
        // does not fail the test.
        assertThat(licenseUpdateResult.getValidation(), hasErrorContainingText("This license is not for the selected product"));
    }

    @Test
    public void removingLicenseReturnsNoContent() throws Exception
    {
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), JIRA_CORE.getNonEvalTimebombLicense());

        ClientResponse response = asSysadmin.ops.removeApplicationLicense(JIRA_CORE.getKey());

        assertThat(response.getResponseStatus(), is(Response.Status.NO_CONTENT));
    }

    @Test
    public void removingLicenseResultsInUnlicensedApplication() throws Exception
    {
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), JIRA_CORE.getNonEvalTimebombLicense());
        // The removal response is ignored here; the previous test checks its NO_CONTENT status.
        asSysadmin.ops.removeApplicationLicense(JIRA_CORE.getKey());

        ApplicationLicenseRepresentation license = asSysadmin.tester.getApplicationLicense(JIRA_CORE.getKey());
        assertThat(license, is(unlicensedApplication()));
    }
}
