/*
 * Answers Perspective designer RPC calls. Lifecycle and change notifications go to the requesting
 * designer's project session, and lookup calls return locales, translations, themes, icons, fonts,
 * security levels and identity provider metadata. Many calls reach sessions through getSessions,
 * which gets or creates a designer-scoped session collection from the request's client session
 * attributes. Session work such as startup, closing pages and updates is submitted to that
 * session's queue instead of running on the RPC thread.
 */
package com.garvozo.perspective.gateway.rpc;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.ManagedIdentityProvider;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.project.ProjectScriptManager;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.fonts.PerspectiveFont;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.comm.Routes;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.NativeDevice;
import com.garvozo.perspective.gateway.session.PerspectiveDesignSession;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

public class PerspectiveGatewayRpc implements PerspectiveModuleRpc {


    @Override
    public void designerStartup() {
        InternalSession sesh = getSessions().getOrCreateSession(RpcDelegate.projectName());
        // Startup is queued only when the session is not already running, so a repeated startup
        // call for a running session does nothing.
        if (!sesh.isRunning()) {
            sesh.queue().submit(sesh::startup);
        }
    }

    @Override
    public void designerShutdown() {
        // Drops the session collection stored under this key on the client session; the tab-closed
        // and props-changed handlers read the same attribute and do nothing once it is gone.
        RpcDelegate.session().removeAttribute("perspective-session");
    }

    @Override
    public void designerSaved() {
        // Nothing happens when the project has no session yet; otherwise the session is cast to
        // the designer session type and the save notice is queued.
        getSessions().findProjectSession(RpcDelegate.projectName()).ifPresent(s -> s.queue().submit(((PerspectiveDesignSession) s)::notifyDesignerSaved));
    }

    @Override
    public void designerTabClosed(String viewPath) {
        ClientReqSession session = RpcDelegate.session();
        PerspectiveSessionCollection authSession = (PerspectiveSessionCollection) session.getAttribute("perspective-session");
        String projectName = (String) session.getAttribute("projectName");
        // Reads the stored collection directly instead of calling getSessions, so closing a tab
        // never creates a session; a missing collection or project name makes the call a no-op.
        if (authSession != null && projectName != null) {
            authSession.findProjectSession(projectName).ifPresent(projectSession ->
                projectSession.queue().submit(() -> projectSession.closePage(viewPath))
            );
        }
    }

    @Override
    public void designerSessionPropsChanged(Resource resource) {
        ClientReqSession session = RpcDelegate.session();

        // The resource is parsed on the calling thread even when no session exists; only the
        // update itself is queued.
        SessionPropsConfig sessionProps = SessionPropsConfig.fromProjectResource(resource);

        PerspectiveSessionCollection authSession = (PerspectiveSessionCollection) session.getAttribute("perspective-session");
        String projectName = (String) session.getAttribute("projectName");

        if (authSession != null && projectName != null) {
            authSession.findProjectSession(projectName).ifPresent(projectSession -> {
                projectSession.queue().submit(() -> projectSession.updateSessionProps(sessionProps));
            });
        }
    }

    @Override
    public void designerScriptsModified(List<Resource> moduleLibraryScripts, @Nullable Resource legacyAppScripts) {
        String projectName = RpcDelegate.projectName();

        InternalSession sesh = getSessions().getOrCreateSession(projectName);
        // All steps run in one queued task, so the script manager is rebuilt in order with the
        // session's other work, and the change event is posted only after the new modules are
        // installed.
        sesh.queue().submit(() -> {
            ((PerspectiveDesignSession) sesh).notifyScriptsModified();
            ScriptManager manager = sesh.getScriptManager();

            // don't delete the gateway library scripts...
            manager.clearProjectScriptModules();
            ModuleLibrary.install(moduleLibraryScripts, manager);
            // Legacy app scripts are installed only when the manager is a project script manager;
            // with any other manager they are skipped.
            if (legacyAppScripts != null && manager instanceof ProjectScriptManager psManager) {
                psManager.installLegacyAppLibrary(legacyAppScripts);
            }

            sesh.getEventManager().post(new ScriptLibChangeEvent());
        });
    }

    @Override
    public void designerNamedQueriesModified(Map<String, NamedQuery> namedQueryMap) {
        PerspectiveDesignSession sesh = (PerspectiveDesignSession) getSessions().getOrCreateSession(RpcDelegate.projectName());
        // An empty map queues nothing, but the session is still created above if it did not exist.
        if (!namedQueryMap.isEmpty()) {
            sesh.queue().submit(() -> sesh.onDesignerNamedQueriesChange(namedQueryMap));
        }
    }


    @Override
    public List<Locale> getAllAvailableLocales() {
        // Every locale the JVM offers, as a fixed-size list view over the array.
        return Arrays.asList(Locale.getAvailableLocales());
    }

    @Override
    public List<Translation> getAllAvailableTranslations() {
        // Copied into a new mutable list from the full localization package.
        return Lists.newArrayList(
            IgnitionGateway.get().getLocalizationManager().loadFullPackage().getAllTranslations());
    }

    @Override
    public List<String> getAllAvailableThemes() {
        return getSessions().getContext().getThemeManager().getThemesList();
    }

    @Override
    public Map<String, List<String>> getAllAvailableIcons() {
        return getSessions().getContext().getIconManager().getLibraries();
    }

    @Override
    public List<PerspectiveFont> getAllAvailableFonts() {
        return getSessions().getContext().getFontManager().getFonts();
    }

    @Override
    public List<String> getAllAvailableSecurityLevels() {
        // Each configured level is turned into its JSON form and collected into a new ArrayList.
        return (List) RpcDelegate.getRequest().getGatewayContext().getSecurityLevelManager()
                .getSecurityLevelsConfig().stream()
                .map(SecurityLevelConfig::toJson)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    @Override
    public Optional<IdentityProviderMeta> getIdentityProvider(String id) {
        // Finds the first provider whose resource has a legacyId attribute with a string value
        // equal to id; providers without that attribute are skipped, and a null id matches
        // nothing. The match is reported with its name, its description and the type from its
        // extension-point config, or as an empty Optional when nothing matches.
        return IgnitionGateway.get().getIdentityProviderManager().getIdentityProviders().stream()
            .map(ManagedIdentityProvider::resource)
            .filter(decodedResource -> decodedResource.resource().getAttribute("legacyId").map(JsonElement::getAsString).filter(attribute -> Objects.equals(attribute, id)).isPresent())
            .map(decodedResource -> IdentityProviderMeta.of(decodedResource.name(), decodedResource.description(), ((ExtensionPointConfig) decodedResource.config()).type()))
            .findFirst();
    }

    /**
     * Builds the designer-scoped session collection for the current request from the remote host
     * and address stored on the client session, a single locale, no security zones and the
     * designer native device.
     */
    private @Nonnull PerspectiveSessionCollection getSessions() {
        ClientReqSession session = RpcDelegate.session();
        PerspectiveContext context = GatewayHook.get(RpcDelegate.getRequest().getGatewayContext()).getContext();

        String remoteHost = (String) session.getAttribute("remoteHost");
        String remoteAddr = (String) session.getAttribute("remoteAddr");
        // Uses the client session's locale and falls back to the JVM default when that locale is
        // null.
        List<Locale> locales = Collections.singletonList(Optional.of(session).map(ClientReqSession::getLocale).orElseGet(Locale::getDefault));
        // Designer sessions get an empty set of security zones.
        ImmutableCollection<String> securityZones = ImmutableSet.of();
        return Routes.getOrCreateSession(context, session, SessionScope.Designer, remoteHost, remoteAddr, locales, securityZones, NativeDevice.forDesigner());
    }


}
