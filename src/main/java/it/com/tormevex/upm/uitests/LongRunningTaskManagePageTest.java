/*
 * Checks that while a cancellable long-running task exists, a second administrator who did not
 * start it cannot upload, update, uninstall, disable, enter safe mode or disable a module. Before
 * every test a rule has the system administrator create the task, and the page is opened as
 * OTHER_REGULAR_ADMIN, so each check looks from the non-author's side. Some tests first install a
 * plugin or add fake marketplace versions, so the action would otherwise be on offer.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.CANNOT_DISABLE_MODULE;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestPlugins.NOT_RELOADABLE;
import static com.atlassian.upm.test.TestUser.OTHER_REGULAR_ADMIN;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.junit.Assert.assertFalse;

public class LongRunningTaskManagePageTest extends UpmUiTestBase
{
    /**
     * A per-test rule rather than a class rule, so the cancellable task is created again before
     * each test.
     */
    @Rule
    public TestRule setupTask = setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(StateChangingOperations ops) throws Exception {
            ops.createCancellableTask();
        }
    });
    
    /**
     * Opening the page as OTHER_REGULAR_ADMIN means the viewer is not the administrator who
     * created the task.
     */
    private static PageState<PluginManager> testPage = pageState(PluginManager.class).asUser(OTHER_REGULAR_ADMIN);
    
    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void assertThatUploadPluginActionNotAvailableForNonTaskAuthor() throws Exception {
        // Waits until the upload button is hidden before checking, so the check does not run ahead
        // of the page hiding it.
        testPage.getPage().waitForUploadButtonToHide();
        assertFalse(testPage.getPage().canUploadPlugin());
    }

    @Test
    public void assertThatUpdateAllActionNotAvailableForNonTaskAuthor() throws Exception {
        assertFalse(testPage.getPage().isUpdateAllButtonPresent());
    }

    @Test
    public void assertThatUpdatePluginActionNotAvailableForNonTaskAuthor() throws Exception {
        // Installs the plugin and gives it fake versions 1.0 and 1.1, so a newer version exists.
        // Only the running task should then keep the update from being offered.
        asSysadmin.ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forTestPlugin(CANNOT_DISABLE_MODULE));
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides().plugins(
                fakePlugin(CANNOT_DISABLE_MODULE).versions("1.0", "1.1")));

        assertFalse(testPage.getPage().getPlugin(CANNOT_DISABLE_MODULE).openPluginDetails().canBeUpdated());
    }
    
    @Test
    public void assertThatEnableSafeModeActionNotAvailableForNonTaskAuthor() throws Exception {
        assertFalse(testPage.getPage().canEnableSafeMode());
    }
    
    @Test
    public void assertThatUninstallPluginActionNotAvailableForNonTaskAuthor() throws Exception {
        // INSTALLABLE is installed first so there is a user-installed plugin whose uninstall
        // button can be checked.
        asSysadmin.ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forTestPlugin(INSTALLABLE));
        assertFalse(testPage.getPage().navigateToAndExpandExistingPlugin(INSTALLABLE).openPluginDetails().isButtonEnabled(PluginAction.UNINSTALL));
    }
    
    @Test
    public void assertThatDisablePluginActionNotAvailableForNonTaskAuthor() throws Exception {
        assertFalse(testPage.getPage().navigateToAndExpandExistingPlugin(LICENSE_CHECKER).openPluginDetails().isButtonEnabled(PluginAction.DISABLE));
    }

    @Test
    public void assertThatDisablePluginModuleActionNotAvailableForNonTaskAuthor() throws Exception {
        // NOT_RELOADABLE is listed in the SYSTEM category, so the page parameters switch there
        // first. Its "notreloadable" module is expected to show no disable button.
        testPage.changePageParams(ManageExistingCategory.SYSTEM);
        assertFalse(testPage.getPage().getPlugin(NOT_RELOADABLE).openPluginDetails().openModuleManager().getModule("notreloadable").isDisableButtonVisible());
    }
}
