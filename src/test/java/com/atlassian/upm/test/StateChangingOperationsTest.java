package com.atlassian.upm.test;

import com.atlassian.upm.core.rest.representations.PluginRepresentation;
import com.tormevex.upm.host.HostStandIn;
import com.tormevex.upm.jobs.Jobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.upm.test.RestTester.InstallParams.forTestPlugin;
import static com.atlassian.upm.test.TestApplication.FAKE_APPLICATION;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.OBR;
import static com.atlassian.upm.test.TestPlugins.OBR_DEP;
import static com.atlassian.upm.test.TestPlugins.USER_INSTALLED_WITH_MODULES;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What each operation records, and how restoreState replays it, against a host stand-in.
 */
public class StateChangingOperationsTest
{
    private static HostStandIn host;
    private final RestTester tester = new RestTester(TestUser.SYSADMIN);
    private final RestTester.StateChangingOperations ops = tester.new StateChangingOperations();

    @BeforeClass
    public static void startHost() throws Exception
    {
        host = Jobs.startHost("jira");
    }

    @AfterClass
    public static void stopHost()
    {
        Jobs.stopHost(host);
    }

    @Test
    public void installsAreUndoneOnlyForPluginsThatWereNotInstalled() throws Exception
    {
        ops.installPluginAndWaitForCompletion(forTestPlugin(INSTALLABLE));
        // BUNDLED is installed from the start, so installing it again records nothing and restore
        // leaves it installed.
        ops.installPluginAndWaitForCompletion(forTestPlugin(BUNDLED));

        ops.restoreState();

        assertFalse(tester.isPluginInstalled(INSTALLABLE));
        assertTrue(tester.isPluginInstalled(BUNDLED));
    }

    @Test
    public void enablementIsUndoneOnlyWhereItChanged() throws Exception
    {
        // Enabling an already enabled plugin records no change; disabling it records one, which
        // restore undoes by enabling it.
        ops.enablePluginAndVerifyPip(BUNDLED);
        ops.restoreState();
        assertTrue(enabled(BUNDLED));

        ops.disablePluginAndVerifyPip(BUNDLED);
        ops.restoreState();
        assertTrue(enabled(BUNDLED));
    }

    @Test
    public void restoreReplaysTheLatestChangeFirst() throws Exception
    {
        ops.installPluginsAndVerifyPip(INSTALLABLE);
        ops.uninstallPluginAndVerifyPip(INSTALLABLE);
        ops.uninstallPluginAndVerifyPip(BUNDLED);

        // Undo runs latest first: BUNDLED is reinstalled, INSTALLABLE's uninstall is undone by
        // reinstalling it, and then its install is undone by uninstalling it, leaving it absent as
        // before.
        ops.restoreState();

        assertFalse(tester.isPluginInstalled(INSTALLABLE));
        assertTrue(tester.isPluginInstalled(BUNDLED));
    }

    /**
     * A test uninstalls what its page installed, which must stay uninstalled; a plugin it makes
     * sure is not installed comes back.
     */
    @Test
    public void cleanupUninstallsAreKeptButEnsuredUninstallsAreUndone() throws Exception
    {
        RestTester.StateChangingOperations installs = tester.new StateChangingOperations();
        installs.installPluginsAndVerify(INSTALLABLE);
        // Clearing its undo state keeps this install in place, standing for a plugin that a page
        // installed.
        installs.clearUndoState();

        ops.uninstallPluginAndVerify(INSTALLABLE);
        ops.ensureNotInstalled(BUNDLED);
        // OBR was never installed, so this records nothing and restore leaves it absent.
        ops.ensureNotInstalled(OBR);
        assertFalse(tester.isPluginInstalled(BUNDLED));

        ops.restoreState();
        assertFalse(tester.isPluginInstalled(INSTALLABLE));
        assertTrue(tester.isPluginInstalled(BUNDLED));
        assertFalse(tester.isPluginInstalled(OBR));
    }

    @Test
    public void additionalPluginsAreUninstalledOnlyWhenAsked() throws Exception
    {
        ops.installPluginsAndVerifyPip(OBR);
        ops.restoreState();
        // Without the request, the OBR_DEP jar installed with OBR stays after restore.
        assertTrue(tester.isPluginInstalled(OBR_DEP));

        ops.installPluginsAndVerifyPip(OBR);
        ops.shouldUninstallAdditionalPluginOnExit(OBR_DEP.getKey());
        ops.restoreState();
        assertFalse(tester.isPluginInstalled(OBR));
        assertFalse(tester.isPluginInstalled(OBR_DEP));
    }

    @Test
    public void leavingSafeModeEnablesOnlyWhatEnteringItDisabled() throws Exception
    {
        RestTester.StateChangingOperations installs = tester.new StateChangingOperations();
        installs.installPluginsAndVerify(INSTALLABLE, USER_INSTALLED_WITH_MODULES);
        // USER_INSTALLED_WITH_MODULES is already disabled when safe mode starts, so leaving safe
        // mode must not enable it.
        installs.disablePlugin(USER_INSTALLED_WITH_MODULES.getKey());

        ops.enterSafeMode();
        assertFalse(enabled(INSTALLABLE));
        // In safe mode INSTALLABLE is disabled while BUNDLED stays enabled.
        assertTrue(enabled(BUNDLED));

        ops.restoreState();
        assertTrue(enabled(INSTALLABLE));
        assertFalse(enabled(USER_INSTALLED_WITH_MODULES));
        installs.restoreState();
    }

    @Test
    public void applicationInstallsAndUninstallsAreUndoneByTheirOpposites() throws Exception
    {
        // Takes whichever utility plugin key the collection yields first; any one of them shows
        // whether the application is present.
        String utilityPluginKey = FAKE_APPLICATION.getUtilityPluginKeys().iterator().next();
        ops.installApplication(FAKE_APPLICATION);
        assertTrue(tester.isPluginInstalled(utilityPluginKey));
        ops.restoreState();
        assertFalse(tester.isPluginInstalled(utilityPluginKey));

        RestTester.StateChangingOperations installs = tester.new StateChangingOperations();
        // Installed through separate ops, so ops records only the uninstall, which restore undoes
        // by installing again; installs.restoreState then removes the application.
        installs.installApplication(FAKE_APPLICATION);
        ops.uninstallApplication(FAKE_APPLICATION);
        assertFalse(tester.isPluginInstalled(utilityPluginKey));
        ops.restoreState();
        assertTrue(tester.isPluginInstalled(utilityPluginKey));
        installs.restoreState();
    }

    private boolean enabled(TestPlugins plugin)
    {
        // Reads the plugin from the host on each call, so it sees the state after restore.
        return tester.getPlugin(plugin.getKey(), PluginRepresentation.class).isEnabled();
    }
}
