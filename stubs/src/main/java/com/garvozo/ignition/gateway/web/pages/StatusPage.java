// Stand-in for the host platform's gateway status pages (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * The gateway's status section: at /web/status the overview, listing the entries of the modules' overview
 * contributors; at /web/status/{category}.{name} the panel of that status tab of a module.
 */
public class StatusPage extends AuthenticatedPage {

    public StatusPage(PageParameters parameters) {
        this(parameters, AbstractGatewayModuleHook::getStatusPanels);
    }

    protected StatusPage(PageParameters parameters, Function<AbstractGatewayModuleHook, List<? extends INamedTab>> tabs) {
        super(parameters);
        GatewayContext context = ((IgnitionWebApp) getApplication()).getContext();
        String name = parameters.get("tab").toOptionalString();
        List<ConnectionsEntry> entries = new ArrayList<>();
        if (name == null) {
            context.getModuleManager().getModules().forEach(module -> module.getHook().getStatusOverviewContributor()
                .ifPresent(contributor -> contributor.getConnectionsEntries(context).forEach(entries::add)));
            add(new Label("title", "Status"), new WebMarkupContainer("panel").setVisible(false));
        } else {
            INamedTab tab = context.getModuleManager().getModules().stream()
                .flatMap(module -> tabs.apply(module.getHook()).stream())
                .filter(t -> name.equals(t.getCategoryName() + "." + t.getName()))
                .findFirst()
                .orElseThrow(() -> new AbortWithHttpErrorCodeException(404));
            add(new Label("title", BundleUtil.i18n(tab.getTitleKey())), tab.getPanel("panel"));
        }
        add(new ListView<>("entries", entries) {
            @Override
            protected void populateItem(ListItem<ConnectionsEntry> item) {
                ConnectionsEntry entry = item.getModelObject();
                item.add(new WebMarkupContainer("icon").add(AttributeModifier.replace("src", entry.getIcon())),
                    new ExternalLink("link", entry.getLink(), entry.getTitle()),
                    new Label("lines", String.join(", ", entry.getLines())));
            }
        });
    }
}
