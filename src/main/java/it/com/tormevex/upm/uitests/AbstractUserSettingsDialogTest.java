package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.UserSettingsDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The user settings dialog, opened from the marketplace page as the page's user. Subclasses
 * choose the user.
 */
public abstract class AbstractUserSettingsDialogTest extends UpmUiTestBase
{
    /**
     * REST calls as the page's user.
     */
    public abstract RestTesterState getRestTester();

    protected abstract PageState<PluginMarketplace> getMarketplacePageState();

    @Test
    public void assertThatUserSettingsDialogShowsTheUsersSetting() throws Exception
    {
        UserSettingsDialog dialog = getMarketplacePageState().getPage().openUserSettingsDialog();
        assertEquals(getRestTester().tester.isEmailNotificationsEnabled(), dialog.isEmailNotificationsEnabled());
    }

    @Test
    public void assertThatSettingSavedInUserSettingsDialogIsTheUsersSetting() throws Exception
    {
        boolean before = getRestTester().tester.isEmailNotificationsEnabled();
        try
        {
            getMarketplacePageState().getPage().openUserSettingsDialog().setEmailNotificationsEnabled(!before).save();
            assertEquals(!before, getRestTester().tester.isEmailNotificationsEnabled());
        }
        finally
        {
            // The dialog's change is not recorded, so it is put back here.
            getMarketplacePageState().getPage().openUserSettingsDialog().setEmailNotificationsEnabled(before).save();
        }
    }
}
