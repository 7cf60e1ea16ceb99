/*
 * Checks enabling, disabling and uninstalling plugins through the pip variants of the ops helpers,
 * plus reading a plugin's representation through the pip endpoint. Success is mostly checked
 * inside the verifying helpers themselves.
 */
package it.com.tormevex.upm.integrationtests.pip;

import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response.Status;

import org.junit.Test;

import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class PipPluginResourceIntegrationTest extends UpmResourceTestBase {
    @Test
    public void enablePluginWithValidKeyReturnsOK() throws Exception {
        // Disables first so that the enable that follows is a real change of state.
        asSysadmin.ops.disablePluginAndVerifyPip(BUNDLED);
        asSysadmin.ops.enablePluginAndVerifyPip(BUNDLED);
    }

    @Test
    public void disablePluginWithValidKeyReturnsOK() throws Exception {
        asSysadmin.ops.disablePluginAndVerifyPip(BUNDLED);
    }

    @Test
    public void uninstallPluginThatCanBeUninstalled() throws Exception {
        // install the test plugin first
        asSysadmin.ops.installPluginAndWaitForCompletion(
                forTestPlugin(INSTALLABLE).withPip(true));

        // Relies on the install above having completed before the uninstall is sent.
        ClientResponse response = asSysadmin.ops.uninstallPluginAndVerifyPip(INSTALLABLE);
        // A successful uninstall answers 204 with no body.
        assertThat(response.getResponseStatus(), is(equalTo(Status.NO_CONTENT)));
    }

    @Test
    public void pluginCanBeAccessed() throws Exception {
        PluginRepresentation pluginRep = asSysadmin.tester.getPluginPip(BUNDLED.getKey(), PluginRepresentation.class);
        // The self link must point at the installer REST path followed by the plugin key.
        assertThat(pluginRep.getSelfLink().toASCIIString(), containsString("/rest/plugins/installer/1.0/" + BUNDLED.getKey()));
    }
}
