package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

@TestGroups(
        value = { "jira*", "confluence*", "bitbucket*"},
        reason = "Data Center products only"
)
public class IncompatibleDataCenterInstalledMarketplacePluginCollectionResourceIntegrationTest
        extends InstalledMarketplacePluginCollectionResourceIntegrationTestBase
{

    private static final String compatiblePlugin = "compatible-datacenter";
    private static final String incompatiblePlugin = "incompatible-datacenter";
    private static final String legacyCompatiblePlugin = "legacy-compatible-datacenter";
    private static final String newCompatiblePlugin = "new-compatible-datacenter";

    @ClassRule
    public static TestRule setupAndInstallPlugins = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            ops.setDataCenterHostLicenseOrUseDataCenterOverride(
                    "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            "" +
                            ""
            );
            ops.setIsDevMode(false);
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                    .plugins(
                            MpacOverrides.fakePlugin(compatiblePlugin)
                                    .versions(
                                            MpacOverrides.fakeVersion("1.0")
                                                    .pluginXml(PluginXmlBuilder.buildPluginXml(compatiblePlugin)
                                                            .infoParam("atlassian-data-center-compatible", "true")
                                                            .infoParam("atlassian-data-center-status", "compatible")
                                                    )
                                                    .dataCenterCompatible(true)
                                                    .statusDataCenterCompatible(true)
                                    ),
                            MpacOverrides.fakePlugin(incompatiblePlugin)
                                    .versions(
                                            MpacOverrides.fakeVersion("1.0")
                                                    .pluginXml(PluginXmlBuilder.buildPluginXml(incompatiblePlugin))
                                                    .dataCenterCompatible(false)
                                                    .statusDataCenterCompatible(false)
                                    ),
                            MpacOverrides.fakePlugin(legacyCompatiblePlugin)
                                    .versions(
                                            MpacOverrides.fakeVersion("1.0")
                                                    .pluginXml(PluginXmlBuilder.buildPluginXml(legacyCompatiblePlugin)
                                                            .infoParam("atlassian-data-center-compatible", "true")
                                                    )
                                                    .dataCenterCompatible(true)
                                                    .statusDataCenterCompatible(false)
                                    ),
                            MpacOverrides.fakePlugin(newCompatiblePlugin)
                                    .versions(
                                            MpacOverrides.fakeVersion("1.0")
                                                    .pluginXml(PluginXmlBuilder.buildPluginXml(newCompatiblePlugin)
                                                            .infoParam("atlassian-data-center-status", "compatible")
                                                    )
                                                    .dataCenterCompatible(false)
                                                    .statusDataCenterCompatible(true)
                                    )
                    )
            );
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(compatiblePlugin));
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(incompatiblePlugin));
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(legacyCompatiblePlugin));
            ops.installPluginAndWaitForCompletion(RestTester.InstallParams.forPluginKey(newCompatiblePlugin));
            UpmResourceTestBase.asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
            {
                public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
                {
                    ops.clearMarketplaceCache();
                }
            });
        }
    });

    @Test
    public void pluginWithOnlyLegacyDataCenterFlagHasCorrectPrimaryAction() throws Exception
    {
        Assert.assertTrue(getInstalledPluginRep(legacyCompatiblePlugin, true).isDataCenterCompatible());
        Assert.assertFalse(getInstalledPluginRep(legacyCompatiblePlugin, true).isStatusDataCenterCompatible());
        MatcherAssert.assertThat(getInstalledPluginRep(legacyCompatiblePlugin, true).getPrimaryAction(),
                primaryActionName.is("incompatible_legacy_data_center_compatible"));
    }

    @Test
    public void pluginWithOnlyLegacyDataCenterFlagHasCorrectPrimaryActionWhenUpdateRequested() throws Exception
    {
        asSysadmin.ops.requestPluginUpdate(legacyCompatiblePlugin, "");
        MatcherAssert.assertThat(getInstalledPluginRep(legacyCompatiblePlugin, true).getPrimaryAction(),
                primaryActionName.is("incompatible_data_center_requested_update"));
    }

    @Test
    public void pluginWithNewCompatibleDataCenterFlagHasCorrectPrimaryAction() throws Exception
    {
        Assert.assertFalse(getInstalledPluginRep(newCompatiblePlugin, true).isDataCenterCompatible());
        Assert.assertTrue(getInstalledPluginRep(newCompatiblePlugin, true).isStatusDataCenterCompatible());
        MatcherAssert.assertThat(getInstalledPluginRep(newCompatiblePlugin, true).getPrimaryAction(), Matchers.nullValue());
    }

    @Test
    public void incompatiblePluginHasPrimaryAction() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePlugin, true).getPrimaryAction(),
                primaryActionName.is("incompatible_data_center_without_update"));
    }

    @Test
    public void compatiblePluginHasNoPrimaryAction() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(compatiblePlugin, true).getPrimaryAction(), Matchers.nullValue());
    }

    @Test
    public void incompatiblePluginHasRequestUpdateLinkForSysadmin() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePlugin, true).getLinks(), Matchers.hasKey("request-update"));
    }

    @Test
    public void incompatiblePluginHasNoRequestUpdateLinkForRegularAdmin() throws Exception
    {
        MatcherAssert.assertThat(getInstalledPluginRep(incompatiblePlugin, true, asRegularAdmin).getLinks(),
                Matchers.not(Matchers.hasKey("request-update")));
    }

}
