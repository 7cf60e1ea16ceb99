/*
 * Host stand-in (see HostStandIn): the manage page (Pages serves it), the host's user-installed
 * plugins with their details; and where the licence service posts a licence back to the host,
 * which refuses it, as every licence. Plain HTML: a dialog is a part of the page that the answer
 * shows.
 */
package com.tormevex.upm.host;

import com.atlassian.upm.test.TestPlugins;

import java.io.IOException;
import java.util.Map;

import static com.tormevex.upm.host.Pages.PAGES;
import static com.tormevex.upm.host.Pages.encode;
import static com.tormevex.upm.host.Pages.escape;
import static com.tormevex.upm.host.Pages.page;

final class ManagePage
{
    private final HostStandIn host;

    ManagePage(HostStandIn host)
    {
        this.host = host;
    }

    void serve(Call call, Map<String, String> params) throws IOException
    {
        if (call.method.equals("POST"))
        {
            call.redirect(PAGES + "manage?refused=" + encode(params.getOrDefault("key", "")));
            return;
        }
        StringBuilder body = new StringBuilder("<div id=\"upm-plugins\">\n");
        for (Plugin plugin : host.plugins.values())
        {
            if (plugin.userInstalled)
            {
                row(body, plugin);
            }
        }
        body.append("</div>\n");
        if (params.containsKey("refused"))
        {
            body.append("<div id=\"upm-plugin-status-dialog\" class=\"upm-error\"><p id=\"upm-plugin-status-text\">The license for ")
                .append(escape(params.get("refused"))).append(" was refused: invalid licence</p>\n<a id=\"upm-plugin-status-close\" href=\"")
                .append(PAGES).append("manage\">Close</a></div>\n");
        }
        call.send(200, "text/html", page("Manage apps", body.toString()));
    }

    /**
     * A plugin's row: its name, whether it is disabled, and its details, with its licence if it
     * is one paid for through the marketplace (it never has one: every licence is refused).
     */
    private void row(StringBuilder body, Plugin plugin)
    {
        body.append("<div class=\"upm-plugin\" data-key=\"").append(escape(plugin.key)).append("\"><h4 class=\"upm-plugin-name\">")
            .append(escape(plugin.name)).append("</h4>\n").append(plugin.enabled ? "" : "<span class=\"upm-plugin-disabled\">Disabled</span>\n")
            .append("<details class=\"upm-plugin-details\"><summary>Details</summary>\n<p>Version: ").append(escape(plugin.version)).append("</p>\n");
        if ("true".equals(plugin.infoParams.get(TestPlugins.LICENSING_ENABLED)))
        {
            body.append("<div class=\"upm-license-details\"><p class=\"upm-license-info\">Unlicensed</p></div>\n");
        }
        body.append("</details></div>\n");
    }
}
