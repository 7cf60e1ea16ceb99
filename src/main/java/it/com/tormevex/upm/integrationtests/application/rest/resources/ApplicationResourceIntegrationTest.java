/*
 * Checks the application REST resource for Jira. Jira Software and Jira Core are found while an
 * unknown key returns NOT_FOUND, and Jira Core reports its license and access details before and
 * after a license is set. The plugin lists of both applications must also match expectations. Each
 * licensed case first sets a Jira Core license through the verifying setter, then reads the whole
 * application representation and asserts on one part of it.
 */
package it.com.tormevex.upm.integrationtests.application.rest.resources;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.application.rest.representations.ApplicationPluginRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationRepresentation;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

import org.junit.Test;

import static com.atlassian.upm.test.TestApplication.JIRA_CORE;
import static com.atlassian.upm.test.TestApplication.JIRA_SOFTWARE;
import static com.atlassian.upm.test.application.ApplicationMatchers.appPlugin;
import static com.atlassian.upm.test.application.ApplicationMatchers.applicationWithPlugins;
import static com.atlassian.upm.test.application.ApplicationMatchers.applicationWithoutPlugins;
import static com.atlassian.upm.test.application.ApplicationMatchers.licensedApplication;
import static com.atlassian.upm.test.application.ApplicationMatchers.licensedApplicationAccess;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplication;
import static com.atlassian.upm.test.application.ApplicationMatchers.unlicensedApplicationAccess;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

@TestGroups(value = "jira*", reason = "Only Jira supports applications")
public class ApplicationResourceIntegrationTest extends UpmResourceTestBase
{
    @Test
    public void jiraSoftwareApplicationExists() throws Exception
    {
        ClientResponse response = asSysadmin.tester.getApplicationResponse(JIRA_SOFTWARE.getKey());
        assertThat(response.getResponseStatus(), is(Response.Status.OK));
    }

    @Test
    public void jiraCoreApplicationExists() throws Exception
    {
        ClientResponse response = asSysadmin.tester.getApplicationResponse(JIRA_CORE.getKey());
        assertThat(response.getResponseStatus(), is(Response.Status.OK));
    }

    @Test
    public void fakeApplicationDoesNotExist() throws Exception
    {
        // A key with no matching application, for which the resource must answer NOT_FOUND.
        ClientResponse response = asSysadmin.tester.getApplicationResponse(ApplicationKey.valueOf("fakeapplication"));
        assertThat(response.getResponseStatus(), is(Response.Status.NOT_FOUND));
    }

    @Test
    public void jiraCoreIsUnlicensed() throws Exception
    {
        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_CORE.getKey());

        // Only the license part of the application representation is compared here.
        assertThat(app.getLicense(), is(unlicensedApplication()));
    }

    @Test
    public void jiraCoreIsLicensed() throws Exception
    {
        String licenseKey = JIRA_CORE.getNonEvalTimebombLicense();
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), licenseKey);

        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_CORE.getKey());

        assertThat(app.getLicense(), is(licensedApplication(licenseKey)));
    }

    @Test
    public void jiraCoreApplicationAccessReturnsCorrectValuesWhenUnlicensed() throws Exception
    {
        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_CORE.getKey());

        // Access details are checked with no license set, against the unlicensed access matcher.
        assertThat(app.getAccessDetails(), is(unlicensedApplicationAccess()));
    }

    @Test
    public void jiraCoreApplicationAccessReturnsCorrectValuesWhenLicensedWithUnlimitedCount() throws Exception
    {
        // The evaluation license is the case that the test name calls unlimited.
        String licenseKey = JIRA_CORE.getEvalTimebombLicense();
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), licenseKey);

        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_CORE.getKey());

        // Expected access values are (0, -1) here and (0, 10) with the non-evaluation license in
        // the next test; the two cases differ only in the second value.
        assertThat(app.getAccessDetails(), is(licensedApplicationAccess(0, -1)));
    }

    @Test
    public void jiraCoreApplicationAccessReturnsCorrectValuesWhenLicensedWithLimitedCount() throws Exception
    {
        String licenseKey = JIRA_CORE.getNonEvalTimebombLicense();
        asSysadmin.ops.setApplicationLicenseAndVerify(JIRA_CORE.getKey(), licenseKey);

        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_CORE.getKey());

        assertThat(app.getAccessDetails(), is(licensedApplicationAccess(0, 10)));
    }

    @Test
    public void jiraSoftwareApplicationHasPlugins() throws Exception
    {
        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_SOFTWARE.getKey());
        // Jira Software is expected to list a primary plugin and an application plugin, each
        // matched by type and plugin key.
        assertThat(app, is(applicationWithPlugins(
                appPlugin(ApplicationPluginRepresentation.ApplicationPluginType.PRIMARY, "com.atlassian.jira.jira-software-application"),
                appPlugin(ApplicationPluginRepresentation.ApplicationPluginType.APPLICATION, "com.pyxis.greenhopper.jira"))));
    }

    @Test
    public void jiraCoreApplicationDoesNotHavePlugins() throws Exception
    {
        ApplicationRepresentation app = asSysadmin.tester.getApplication(JIRA_CORE.getKey());
        // Jira Core is expected to come back with no plugins, in contrast to Jira Software above.
        assertThat(app, is(applicationWithoutPlugins()));
    }
}
