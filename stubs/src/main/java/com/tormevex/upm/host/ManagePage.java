/*
 * Host stand-in (see HostStandIn): the manage page (Pages serves it), the host's installed
 * plugins of a category, with the actions on them, which another user's cancellable task hides
 * while it runs; their details, modules and licences, and the pricing of those paid for by the
 * users in a role. The licence service posts a licence back here, and the host refuses it, as
 * every licence. Plain HTML: a button posts a form, and a dialog is a part of the page that the
 * answer shows.
 */
package com.tormevex.upm.host;

import com.atlassian.upm.pageobjects.PluginAction;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tormevex.upm.host.Pages.PAGES;
import static com.tormevex.upm.host.Pages.encode;
import static com.tormevex.upm.host.Pages.escape;
import static com.tormevex.upm.host.Pages.hidden;
import static com.tormevex.upm.host.Pages.page;

final class ManagePage
{
    private final HostStandIn host;

    ManagePage(HostStandIn host)
    {
        this.host = host;
    }

    /**
     * The plugins of the category: by default the user-installed ones; "system", the others;
     * "paid-via-atlassian", those paid for through the marketplace. Opened at a plugin, the
     * category it is in, with its details open.
     */
    void serve(Call call, Map<String, String> params) throws Exception
    {
        if (call.method.equals("POST"))
        {
            act(call, params);
            return;
        }
        Plugin opened = host.plugins.get(params.getOrDefault("plugin", ""));
        String category = opened == null ? params.getOrDefault("category", "") : opened.userInstalled ? "" : "system";
        boolean mayAct = host.mayAct(call.user);
        StringBuilder body = new StringBuilder();
        if (mayAct)
        {
            body.append("<form method=\"post\">").append(hidden("category", category))
                .append("<input id=\"upm-upload-uri\" name=\"uri\"> <button id=\"upm-upload\" name=\"action\" value=\"upload\">Upload app</button>");
            if (host.plugins.values().stream().anyMatch(plugin -> host.update(plugin) != null))
            {
                body.append(" <button id=\"upm-update-all\" name=\"action\" value=\"update-all\">Update all</button>");
            }
            if (!host.modes.contains("safe-mode"))
            {
                body.append(" <button id=\"upm-safe-mode-enable\" name=\"action\" value=\"safe-mode\">Enter safe mode</button>");
            }
            body.append("</form>\n");
        }
        body.append("<div id=\"upm-plugins\">\n");
        for (Plugin plugin : host.plugins.values())
        {
            boolean paid = plugin.isLicensingEnabled();
            if (category.equals("system") ? !plugin.userInstalled : category.equals("paid-via-atlassian") ? paid : plugin.userInstalled)
            {
                row(body, plugin, paid, mayAct, plugin == opened, category);
            }
        }
        body.append("</div>\n");
        Plugin acted = host.plugins.get(params.getOrDefault("acted", ""));
        if (params.containsKey("refused"))
        {
            body.append("<div id=\"upm-plugin-status-dialog\" class=\"upm-error\"><p id=\"upm-plugin-status-text\">The license for ")
                .append(escape(params.get("refused"))).append(" was refused: invalid licence</p>\n<a id=\"upm-plugin-status-close\" href=\"")
                .append(PAGES).append("manage\">Close</a></div>\n");
        }
        else if (acted != null && params.getOrDefault("dialog", "").equals("eval-redirect"))
        {
            body.append(LicenceService.evalRedirectDialog(acted.key, acted.name));
        }
        else if (acted != null && params.getOrDefault("dialog", "").equals("pricing"))
        {
            pricing(body, acted, category);
        }
        call.send(200, "text/html", page("Manage apps", body.toString()));
    }

    /**
     * A plugin's row: its name, whether it is disabled, and its details: its buttons, its licence
     * if it is paid for through the marketplace (it never has one: every licence is refused), and
     * its modules.
     */
    private void row(StringBuilder body, Plugin plugin, boolean paid, boolean mayAct, boolean open, String category)
    {
        String form = "<form method=\"post\">" + hidden("key", plugin.key) + hidden("category", category);
        body.append("<div class=\"upm-plugin\" data-key=\"").append(escape(plugin.key)).append("\"><h4 class=\"upm-plugin-name\">")
            .append(escape(plugin.name)).append("</h4>\n").append(plugin.enabled ? "" : "<span class=\"upm-plugin-disabled\">Disabled</span>\n")
            .append("<details class=\"upm-plugin-details\"").append(open ? " open" : "").append("><summary>Details</summary>\n<p>Version: ")
            .append(escape(plugin.version)).append("</p>\n");
        if (mayAct)
        {
            body.append(form).append(host.update(plugin) == null ? "" : "<button class=\"upm-update\" name=\"action\" value=\"update\">Update</button> ")
                .append(plugin.enabled ? button(PluginAction.DISABLE, "Disable") : "<button name=\"action\" value=\"enable\">Enable</button>")
                .append(plugin.userInstalled ? " " + button(PluginAction.UNINSTALL, "Uninstall") : "").append("</form>\n");
        }
        if (paid)
        {
            int roleUsers = host.roleUsers.getOrDefault(plugin.key, List.of()).size();
            body.append("<div class=\"upm-license-details\"><p class=\"upm-license-info\">Unlicensed</p><p class=\"upm-license-status\">No license")
                .append(Marketplace.roleBased(plugin.key) ? ", " + roleUsers + (roleUsers == 1 ? " agent" : " agents") : "").append("</p></div>\n")
                .append("<p class=\"upm-plugin-action\">Buy a license for ").append(escape(plugin.name)).append(".</p>\n");
        }
        if (paid && Marketplace.roleBased(plugin.key))
        {
            body.append("<form method=\"get\">").append(hidden("category", category)).append(hidden("acted", plugin.key))
                .append(hidden("dialog", "pricing")).append("<button class=\"upm-rbp-buy\">Buy now</button></form>\n");
        }
        body.append("<details class=\"upm-modules\"><summary>Modules</summary>\n");
        for (String module : plugin.modules)
        {
            body.append("<div data-module-key=\"").append(escape(module)).append("\">").append(escape(module));
            if (mayAct && !plugin.disabledModules.contains(module))
            {
                body.append(" ").append(form).append(hidden("module", module))
                    .append("<button class=\"upm-module-disable\" name=\"action\" value=\"disable-module\">Disable</button></form>");
            }
            body.append("</div>\n");
        }
        body.append("</details>\n</details></div>\n");
    }

    private static String button(PluginAction action, String label)
    {
        return "<button class=\"" + action.getButtonClass() + "\" name=\"action\" value=\"" + action + "\">" + label + "</button>";
    }

    /**
     * The pricing of a plugin paid for by the users in a role, by tiers of users: a tier is bought
     * from the licence service, or a trial started, which the plugin has not had.
     */
    private static void pricing(StringBuilder body, Plugin plugin, String category)
    {
        body.append("<div id=\"upm-rbp-dialog\"><p>Pricing of ").append(escape(plugin.name)).append("</p>\n")
            .append("<p id=\"upm-rbp-evaluation\">Try it free before you buy.</p>\n<table>\n");
        List<Integer> tiers = new ArrayList<>(Marketplace.TIERS.keySet());
        Marketplace.TIERS.forEach((users, price) -> body.append("<tr><td>").append(users).append(" agents</td><td>$").append(price).append("</td></tr>\n"));
        if (Marketplace.contactForMore(plugin.key))
        {
            body.append("<tr><td>More than ").append(tiers.get(tiers.size() - 1)).append(" agents</td><td>Contact us</td></tr>\n");
        }
        body.append("</table>\n<form method=\"get\" action=\"").append(LicenceService.PATH).append("\">").append(hidden("key", plugin.key))
            .append("<select id=\"upm-rbp-tiers\" name=\"users\">");
        tiers.forEach(users -> body.append("<option value=\"").append(users).append("\">").append(users).append(" agents</option>"));
        body.append("</select> <button id=\"upm-rbp-buy-now\">Buy now</button></form>\n<form method=\"get\">").append(hidden("category", category))
            .append(hidden("acted", plugin.key)).append(hidden("dialog", "eval-redirect"))
            .append("<button id=\"upm-rbp-start-trial\">Start free trial</button></form></div>\n");
    }

    /**
     * What a button on the page does; or, with a licence posted back from the licence service,
     * the licence's refusal.
     */
    private void act(Call call, Map<String, String> params) throws Exception
    {
        String action = params.getOrDefault("action", "");
        if (params.containsKey("license"))
        {
            call.redirect(PAGES + "manage?refused=" + encode(params.getOrDefault("key", "")));
            return;
        }
        if (!host.mayAct(call.user))
        {
            call.send(403, "text/plain", "Another user's task is running");
            return;
        }
        Plugin plugin = host.plugins.get(params.getOrDefault("key", ""));
        switch (action)
        {
            case "upload":
                try (InputStream in = new URI(params.get("uri")).toURL().openStream())
                {
                    host.install(call.user, in.readAllBytes());
                }
                break;
            case "update-all":
                for (Plugin updatable : new ArrayList<>(host.plugins.values()))
                {
                    if (host.update(updatable) != null)
                    {
                        host.install(call.user, host.marketplaceArtifact(updatable.key, null));
                    }
                }
                break;
            case "safe-mode":
                host.setMode("safe-mode", true);
                break;
            case "update":
                host.install(call.user, host.marketplaceArtifact(plugin.key, null));
                break;
            case "enable":
            case "DISABLE":
                host.setEnabled(call.user, plugin, action.equals("enable"));
                break;
            case "UNINSTALL":
                host.uninstall(call.user, plugin);
                break;
            default:
                plugin.disabledModules.add(params.get("module"));
        }
        call.redirect(PAGES + "manage?category=" + encode(params.getOrDefault("category", "")));
    }
}
