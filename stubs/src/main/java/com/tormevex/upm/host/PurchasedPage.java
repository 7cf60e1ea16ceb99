/*
 * Host stand-in (see HostStandIn): the purchased-apps page (Pages serves it) while the feature is
 * on. It lists the apps licensed on the host, which are none, since no licence is ever stored; so
 * it has none it can't list either, and no host licence to warn about. Its check for purchases
 * asks the licence service, which answers unpaid: there is no new licence. The check is hidden
 * while the connection to the marketplace is off. Plain HTML.
 */
package com.tormevex.upm.host;

import java.io.IOException;
import java.util.Map;

import static com.tormevex.upm.host.Pages.PAGES;
import static com.tormevex.upm.host.Pages.page;

final class PurchasedPage
{
    private final HostStandIn host;

    PurchasedPage(HostStandIn host)
    {
        this.host = host;
    }

    void serve(Call call, Map<String, String> params) throws IOException
    {
        if (!host.modes.contains("purchased-addons"))
        {
            call.send(404, "text/plain", "The purchased-apps page is turned off");
            return;
        }
        if (call.method.equals("POST"))
        {
            call.redirect(PAGES + "purchased-addons?checked=true");
            return;
        }
        StringBuilder body = new StringBuilder("<div id=\"upm-purchased-addons\"></div>\n");
        if (!host.modes.contains("pac-disabled"))
        {
            body.append("<form method=\"post\"><button id=\"upm-check-purchases\">Check for purchases</button></form>\n");
        }
        if (params.containsKey("checked"))
        {
            body.append("<p id=\"upm-no-new-licenses\" class=\"upm-warning\">Your host already contains all your purchased licenses.</p>\n");
        }
        call.send(200, "text/html", page("Purchased apps", body.toString()));
    }
}
