/*
 * UI tests for the purchased add-ons page, run against a host whose state is prepared once per
 * class by two setup rules. The first rule enables the feature, sets a host license, installs one
 * plugin and licenses it, and licenses several more keys, one of which also gets a fake listing.
 * The second rule clears fake MAC licenses. The static testPage is supplied to each test by
 * pageRule. Tests then read plugin visibility, buttons and banner text, and some first change host
 * state through asSysadmin. The @After method resets login and fake MAC licenses so no test sees
 * another's additions.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PurchasedAddonsPage;
import com.atlassian.upm.pageobjects.Tracer;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PurchasedAddonsTest extends UpmUiTestBase
{
    private static final String MAC_USER = "admin";
    private static final String MAC_PASSWORD = "admin";
    /**
     * Key that is given a license below but no listing; tests expect it in the unknown add-ons
     * banner.
     */
    private static final String UNKNOWN_PLUGIN_KEY = "unknown.plugin";
    /**
     * Key given both a license and a fake listing below. The banner for incompatible apps is
     * checked for INCOMPATIBLE_PLUGIN_NAME, while the banner shown with the marketplace disabled
     * is checked for this raw key.
     */
    private static final String INCOMPATIBLE_PLUGIN_KEY = "incompatible.plugin";
    private static final String INCOMPATIBLE_PLUGIN_NAME = "My Incompatible Plugin";

    
    /**
     * Runs once for the class as sysadmin and builds all the licensed state the tests read. Only
     * TestPlugins.MARKETPLACE is installed here. Keys that this rule never installs are licensed
     * with forceSetLicense, which takes a plain key string.
     */
    @ClassRule
    public static TestRule setupPluginsAndLicenses = TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask()
    {
        @Override
        public void run(RestTester.StateChangingOperations ops) throws Exception
        {
            // Turns the purchased add-ons feature on so the page under test has content to show.
            ops.setPurchasedAddonsFeature(true);

            // This host license is the baseline for devLicenseNoticeDoesNotAppearWithFullLicense.
            // The two dev-license tests replace it with their own.
            ops.setHostLicense(
                "AAABuQ0ODAoPeNp1UsGO2jAQvfsrLPVWKShhs0iL5AOQtMt2CRGE3XbViwkTcGvsyGOzy983SoiaI\n"
                + "Pbgg5+f37x5M1+yg6NPTtHhiAbh+H40Dh9oGmV06Ach2fLjVuvBs8hBIcQ7YYVWLE6yeJWu5uuYF\n"
                + "AIPcIaWkZ1LYN8qLD7D7zGN4ARSl2BI4o5bMMtig2CQBX6r3OLT+vqscy4ne1AWmReQUrq9UDj4O\n"
                + "uC5FSdg1jgguVZFD0idyQ8cIeIW2DAIQs8fef4d6XhK+BHYbLlYbJJ59qt9iT9KYc71t/TusbXUl\n"
                + "V6DOYGZR2z6/SHzfm5eQu/H29ujN/WD19strOCoLVx6CMgfYXgvnKf5akJjZcGURmA/pLqzLnlWA\n"
                + "dKBym/w2rIz6bBSS/QOkH2Sayq5qhPtz7Ou0TA+s9T1f2P8uXG52Mr+/GcXsCe04KKqoHjVy1Xsa\n"
                + "Dke+hM2+n13JVkhPb3LazWajfqr9Lsi6zhh1fHufZ8szZ4rgbz2O7GSIwqu/tvtVpsZqHnX69O46\n"
                + "DLbZe9iEWBuRFkXygAtlY0xWmhDmwWmu9Y1Nnl2/8cnLl3js+ASgfwD7GFDWjAsAhRNxWNTBkfjg\n"
                + "wjoPFazLYlmQGoEiAIUZI5Al23lQLHe42ybOoA4VnG4wOU=X02l5");
            
            ops.installPluginsAndVerify(TestPlugins.MARKETPLACE);
            // Licensed right after installation at the line above. installedPluginHasManageButton
            // expects this entry to offer PluginAction.MANAGE.
            ops.setLicense(TestPlugins.MARKETPLACE,
                "AAABCA0ODAoPeNqVkctqwzAQRff5CkPXCpbjPggI2sSitLixnbihdDcVk0RUlo0exvn7us5eJPt7m\n"
                + "MOZu/rko0K4KE4j+rCM02X6GJVZHSUxTWYOrSOd8kepSZ+QBswvuk6BwPkHSO1QgxbIh06acwYOW\n"
                + "UIpJTQhCxpicylQW6zPHW6gQZbxPc+Lkm9D0NogONnqy53RjtCYxPchhPeg/ASxAyiLoe3GNz9oi\n"
                + "sOnRWMZCfqvW+1AuMl9uGLIx1iKDc//y7lomyva3Ny0BOM0mslptkPTo3nL2Oq9qsh3/lWRXfm6I\n"
                + "ov9UzBYYY6gpb0ke3EKrJWgg2e9ESeweMNXxiCyR+aMx9kfOQjf6TAtAhQILyvO1Gdy73gGRQeit\n"
                + "y/B7byLigIVAItBJj7E+g1RpL/nD2T/XrEcKOoHX02dh");
            // pluginWithEvalLicenseDoesNotAppear expects this plugin to stay off the list even
            // though it holds a license.
            ops.setLicense(TestPlugins.LICENSE_CHECKER,
                "AAABGw0ODAoPeNqVkMtuwjAQRff+CktdO4pDkFqkLEgTlao8IhpoxW5wh2CR2JEfafn70gQ27LqcO\n"
                + "7rnjOah9EgXcKbhI+XjSRhPohEtspJGIY9IhlYY2TqpVVKidbSWApVFetCGtrWvpKJf2GGtWzSWL\n"
                + "H2zR7M6bOxlShgnzwbhr5yBwyTiPGJhzPiYCN0E4GqwVoIKfNsEVzATRxQnNMxdbGwwBDdsCs1e6\n"
                + "zU22uG0QuV6R95B7XtL4ozHf7JBONnh0FyAVA4VKIH5TyvNuT+7GM3IylSgpB0s0xucvKPp0LxmS\n"
                + "fryVLLPzTZmb7vdjKUh/yDzwXrZbtRJ6W91S+7Y17Q8t7iEBpMs3+bzVZGvSeGNOILF++/9Apg+l\n"
                + "uMwLAIUc0E+egViYAWqF4AF1jNi7cevHCcCFGJA0kyNBhAoikvvs/nycNG7UurlX02ea");
            // INSTALLABLE is licensed but not installed by this rule.
            // uninstalledPluginHasInstallButton expects its entry to offer PluginAction.INSTALL.
            ops.forceSetLicense(TestPlugins.INSTALLABLE.getKey(),
                "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n"
                + "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n"
                + "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n"
                + "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n"
                + "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n"
                + "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");
            // Passes the same license text as the INSTALLABLE and incompatible calls; only the key
            // differs. With no listing behind it, this key should surface in the unknown add-ons
            // banner rather than as an entry.
            ops.forceSetLicense(UNKNOWN_PLUGIN_KEY,
                "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n"
                + "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n"
                + "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n"
                + "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n"
                + "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n"
                + "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");
            // an app whose only version needs a newer host build than any real one
            ops.setFakeMpacOverrides(MpacOverrides.mpacOverrides()
                .plugins(
                    MpacOverrides.fakePlugin(INCOMPATIBLE_PLUGIN_KEY)
                        .name(INCOMPATIBLE_PLUGIN_NAME)
                        .versions(
                            MpacOverrides.fakeVersion("1.0").minAppBuildNumber(999999999L)
                        )
                )
            );
            // Paired with the fake listing above, so the page can resolve this key to
            // INCOMPATIBLE_PLUGIN_NAME when it builds the incompatible banner.
            ops.forceSetLicense(INCOMPATIBLE_PLUGIN_KEY,
                "AAABHQ0ODAoPeNpdj1trwkAQhd/3Vyz0rRBJooIV9qGapZZaDRpt8W2Moy7dG3tJ9d83KoIUZh7mf\n"
                + "MM5nKfqGGmBNc0G7Qy76bCX03JZ0TzNeqRAXzthgzCaVegDlaJG7ZHujaNWxoPQdIcNSmPReTKLa\n"
                + "otuvl/59mJZSm4vvvPcuaMRqK0xC1Qm4OsBdfAs75OxQ7iEFBCQXZKTLE+yAeENyHglbA/S44Mh1\n"
                + "EE0yIKLSD5B6IAadI38ZIU7X33K7oTM3QG08DcLfgJlJdKxURb0mSz5jLWb9NOULNE16N4LNnp7q\n"
                + "ZLv1bqXfGw2k2SUZl9kemvd0pX+0eZX35WHtKilUCLg7s6qs8UZKGQFX/PpvOQLUkZXH8Hj/5p/x\n"
                + "saDFzAsAhQYDMFHgF4TybGxlKiwVLDfr+OO0wIUMmiwZH00W8V5iHHLP/Hdk7gegyw=X02ee");
        }
    });

    @ClassRule
    public static TestRule clearMacLicenses = TestRules.setupRule(asSysadmin, new RestTester.NonUndoableTestTask()
    {
        @Override
        public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
        {
            ops.clearFakeMacLicenses();
        }
    });

    /**
     * Static so one page state is shared across the class; pageRule hands it to each test.
     */
    private static PageState<PurchasedAddonsPage> testPage = PageState.pageState(PurchasedAddonsPage.class);

    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    /**
     * Drops the page's auth cookie so the next test does not inherit this login. It also clears
     * fake MAC licenses, such as the one updatingLicensesWithJwtAddsNewLicense adds. Without that
     * clear, updatingLicensesWithJwtWhenNoNewOnesAreAvailableShowsError could find a new license.
     */
    @After
    public void clearFakeMacLicensesAndLoginState() throws Exception {
        testPage.getPage().clearAuthCookie();
        asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
        {
            @Override
            public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
            {
                ops.clearFakeMacLicenses();
            }
        });
    }

    @Ignore
    @Test
    public void installedPluginWithNonEvalLicenseAppears() throws Exception
    {
        assertTrue(testPage.getPage().isPluginVisible(TestPlugins.MARKETPLACE));
    }

    @Test
    public void installedPluginHasManageButton() throws Exception
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.MANAGE));
    }

    @Test
    public void pluginWithEvalLicenseDoesNotAppear() throws Exception
    {
        assertFalse(testPage.getPage().isPluginVisible(TestPlugins.LICENSE_CHECKER));
    }

    @Test
    public void uninstalledPluginWithNonEvalLicenseAppears() throws Exception
    {
        assertTrue(testPage.getPage().isPluginVisible(TestPlugins.INSTALLABLE));
    }

    @Test
    public void uninstalledPluginHasInstallButton() throws Exception
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).hasButton(PluginAction.INSTALL));
    }

    /**
     * Checks both the banner wording and that UNKNOWN_PLUGIN_KEY itself is listed, since an
     * unlisted app has no name to show.
     */
    @Test
    public void unknownPluginAppearsInWarningMessage() throws Exception
    {
        assertThat(testPage.getPage().getUnknownAddonsMessage(), allOf(
            containsString("but don't have corresponding listings"),
            containsString(UNKNOWN_PLUGIN_KEY)
        ));
    }

    /**
     * Unlike the unknown banner, this one is matched on the display name from the fake listing,
     * not on the key.
     */
    @Test
    public void incompatiblePluginAppearsInWarningMessage() throws Exception
    {
        assertThat(testPage.getPage().getIncompatibleAddonsMessage(), allOf(
            containsString("they are incompatible"),
            containsString(INCOMPATIBLE_PLUGIN_NAME)
        ));
    }

    /**
     * No fake MAC license exists here, so checking purchases should end in a message.
     * waitForWarningOrError must come before reading it, or the text may not be rendered yet.
     */
    @Test
    public void updatingLicensesWithJwtWhenNoNewOnesAreAvailableShowsError() throws Exception
    {
        testPage.getPage().clickCheckPurchases();
        testPage.getPage().waitForWarningOrError();

        assertThat(testPage.getPage().getNoNewLicensesMessage(),
            containsString("already contains all your purchased licenses"));
    }

    /**
     * Adds a fake MAC license for a plugin absent from the setup rule, then expects a purchase
     * check to bring that plugin onto the list.
     */
    @Test
    public void updatingLicensesWithJwtAddsNewLicense() throws Exception
    {
        try
        {
            asSysadmin.tester.runUnsafely(new RestTester.NonUndoableTestTask()
            {
                @Override
                public void run(RestTester.NonUndoableStateChangingOperations ops) throws Exception
                {
                    ops.addFakeMacLicense(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL.getKey(),
                        "AAABLQ0ODAoPeNqVkM1uwjAQhO9+Cks9u4oNrRQkH6CJ2qr8iQaouC1hAQvHtmwnlLdvSoSEeutxd\n"
                        + "7Tzzc7DGnd0AheapJT3B+JpIHp0nhVUJFyQDEPplYvKGllgiFSrEk1AureeOl0flKE7bFBbhz6Qa\n"
                        + "V1t0c/2y9BOknHy4hF+jzOIKAXngiV9xp9J3oCur4rcgw5IYmvOOkPWCFaBP2F0GkpkZxWPzNlWV\n"
                        + "yZE0PoRyqgalNHXSCagTEQDpsT82yl/6VBpmrKW1uNk5g9gVOhgw6ghBAWGfKJv0L9ncvSaFuxru\n"
                        + "eqzj83mjY0Svv5fmtvTI6i21i6wshGHBzTx2sC4K6wFLc3J2LO5be7S1karSkXc3bTi4nAKFcosX\n"
                        + "+Xj2TxfkHntyyME/NvkDxy2mpQwLAIUNeLNcoOVfCV/kUkPBO1pFq4PCY4CFBNSTolwtTkC298Kb\n"
                        + "88j8vb7llC7X02f3",
                        false, "me");
                }
            });

            // The Tracer returned by the click is handed to waitForListToReload, so the wait is
            // tied to the reload this click starts.
            Tracer tracer = testPage.getPage().clickCheckPurchases();
            testPage.getPage().waitForListToReload(tracer);

            assertTrue(testPage.getPage().isPluginVisible(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL));
        }
        finally
        {
            // Runs even when the assertion fails, so the plugin's license does not remain for
            // later tests.
            asSysadmin.ops.forceRemoveLicense(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL.getKey());
        }
    }

    @Test
    public void checkButtonIsHiddenWhenMpacIsDisabled() throws Exception
    {
        // Disables the marketplace connection through the REST ops; the page is then expected to
        // hide the check-purchases button.
        asSysadmin.ops.setPacDisabled(true);
        assertFalse(testPage.getPage().isCheckPurchasesButtonVisible());
    }

    /**
     * With the marketplace connection disabled, every licensed key is reported as unknown.
     * Examples are the unknown key, the incompatible key (its name is no longer resolvable),
     * MARKETPLACE by name, and INSTALLABLE by key. The usual listing wording must be absent.
     */
    @Test
    public void alternateUnknownPluginsBannerAppearsWhenMpacIsDisabled() throws Exception
    {
        asSysadmin.ops.setPacDisabled(true);

        assertThat(testPage.getPage().getUnknownAddonsMessage(), allOf(
            not(containsString("but don't have corresponding listings")),
            containsString("Enable the connection to the Atlassian Marketplace to see app details or licenses " +
                    "from MyAtlassian."),
            containsString(UNKNOWN_PLUGIN_KEY),
            containsString(INCOMPATIBLE_PLUGIN_KEY),
            containsString(TestPlugins.MARKETPLACE.getName()),
            containsString(TestPlugins.INSTALLABLE.getKey())
        ));
    }

    /**
     * Relies on the host license set by the class setup rule.
     */
    @Test
    public void devLicenseNoticeDoesNotAppearWithFullLicense() throws Exception
    {
        assertFalse(testPage.getPage().isWarningNoticeVisible());
    }

    @Test
    public void devLicenseNoticeDoesAppearWithEvalLicense() throws Exception
    {
        asSysadmin.ops.setHostLicense(
            "AAACEw0ODAoPeNp1k1Fv2jAQx9/zKSztDSmQQB8GUqQBcVu6NkEhsK3rHhznAHeOHdkOLd9+biBTw\n"
            + "pjES8539//f745PT1Kgh4qj4Rj5o8nIm9x8RndPKRp6/tjJSJFJ2X9kFIQGnDPDpAhwlOJkmSxW2\n"
            + "NkyvYcjNBnpsYTg1sbwEV4mKIQDcFmCcqKqyEDF27UGpQPfc+ZSGEJNRAoICslBfyGGE60ZEX0qC\n"
            + "4dKse3bBHaAwKgKnGWl6J5oCImBYOj7I9fz7c9pKdfNQrzBj/ESJ80Lfi+ZOtZly9F9I4yfCONXl\n"
            + "VegDqAWYTC7G6fu9/Xmxv36/Hzvzjz/WwOkbeyVKdKZ/2GRTBEWBlSpmO5yqMdqJ1s7W16BoFfyG\n"
            + "mhzXmnbLZI56MC7WErdZVaH/ifadnhlh1RVlGW8u8T5Odhp1Ov1ojh1b+PEXSZxuJ6nizhy1ytsH\n"
            + "2wFWMY5yo7I7AGdm1lP1PpWqFTyFahBP/fGlC+TwWBnMbbBD/ipwoVTxa8+CiUS0qCcaaNYVhmwn\n"
            + "ZlGRiJqicjC3lLfsYu0YwtiEV6s2rqaJ3ia4tCd/fiweG3d2hC97yyUKvmWX8CwkQ6J86u9krX4L\n"
            + "eSbcGK1I4JpUtOdNhJOTcWGLs/2L/R/lduR5v/Vjp05bez0H1pDJwRNFStr5RS0QecMtJWWO692T\n"
            + "KC8sa5P59BuiA+EVyfj9fcfEO1wkDAsAhQww3NXHc8GTsEgtxoNr5TM4+eF+gIUAMTt296VO5V1k\n"
            + "/g0KlH5emYw730=X02p1");
        // Reloads so the page reflects the host license just set; the notice and button state are
        // read only after that.
        testPage.reload();

        assertTrue(testPage.getPage().isWarningNoticeVisible());
        assertFalse(testPage.getPage().isCheckPurchasesButtonVisible());
    }

    @Test
    public void devLicenseNoticeDoesAppearWithDevLicense() throws Exception
    {
        asSysadmin.ops.setHostLicense(
            "AAACIg0ODAoPeNp1k0GP2jAQhe/+FZZ6Q3IgLJVapEiFxN1lCwkKgbbb7cGYAbxN7Mh26PLvawJps\n"
                + "xVIySGZzJtv3nPezZTEj0zift9dw8Fg2Pfx/SzD/Z7/AW2F2cMRvKngIA1kxxKCCA6QqxI0iqtiD\n"
                + "TrZLg1oExAfhUpaxm3MCgi0ZXllmPzEbM6MEUx6XBVozYq1Ul7TOq4fp4qzfLQDaWsZruTWczriA\n"
                + "IHVFaB5pfmeGYiYhcCBDYjvk94damHVMyO6otNkTtOmQl9LoY91WyVzUQgLm4aSzpjIb2EuQB9AT\n"
                + "6JgfP8xI9+WqwH58vT0QMY9/2uzQ5vw6lopFMrCZS8fvQjN3jj5OElHz0P8z9B68ete16VGPnTIF\n"
                + "nSsNmCCXjP8euNVsnnOZG11m4luhBVKBjTOaDpPJwuKuK64WOe3DkCn04mTjHxOUjJPk2gZZpMkJ\n"
                + "ssFdYUg1OB83+D1Eds94IsCppI7bI1LrV6AW/xjb235POx2d87Rdgbd/NxB4Nzx08ORwlJZvBHGa\n"
                + "rGuLDhlYbBVmDtDVOGOoYdcrNKCZJK345/fPZxww5SOMhqR8fcT4o3wjWVm/ybeC7w7D0v5S6rfE\n"
                + "i1oHLibvO/1UKJ3TArDzu69sqLMAYeqKJk8otoGV/j/7P61tj2n+d/a7y42rNxyJ/0+isBwLcp6W\n"
                + "gbG4ssXeKucrXm1ExJvmozMOeK2ID24rc+wW5YbQH8AI2dqejAsAhR6rTmVFzA2Rp5nWLS3JyM+A\n"
                + "5BDrgIUYogU9hoaSx3PVQeS2sOtGCwzVeE=X02pl");

        assertTrue(testPage.getPage().isWarningNoticeVisible());
        assertFalse(testPage.getPage().isCheckPurchasesButtonVisible());
    }
}
