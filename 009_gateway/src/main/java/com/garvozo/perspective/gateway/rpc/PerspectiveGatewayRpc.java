/*
 * Handles the Perspective RPC calls that a designer client makes on the gateway. getSessions
 * builds the calling designer's session collection from the request's client session, with
 * designer scope, an empty set of security zones and a designer device. Most designer callbacks
 * then find or create the project's session and submit work to that session's queue instead of
 * running it on the RPC thread. The designerTabClosed and designerSessionPropsChanged calls read
 * the collection from the "perspective-session" attribute instead, so they never create one. The
 * getAllAvailable methods and getIdentityProvider return gateway-wide lists and lookups.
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Gateway implementation of the RPC calls that the Perspective module client can make.
 */
public class PerspectiveGatewayRpc implements PerspectiveModuleRpc {

    @Override
    public void designerStartup() {
        // The session is looked up or created by project name. Startup is queued only when the
        // session is not running, so a call on a session that is already running does nothing.
        InternalSession session = getSessions().getOrCreateSession(RpcDelegate.projectName());
        if (!session.isRunning()) {
            session.queue().submit(session::startup);
        }
    }

    @Override
    public void designerShutdown() {
        // Remove the session from the session. So that it is created anew next time with the latest project.
        RpcDelegate.session().removeAttribute("perspective-session");
    }

    @Override
    public void designerSaved() {
        // findProjectSession does not create a session, so a save with no project session is
        // dropped. The cast requires the found session to be a PerspectiveDesignSession.
        getSessions().findProjectSession(RpcDelegate.projectName())
            .ifPresent(s -> s.queue().submit(((PerspectiveDesignSession) s)::notifyDesignerSaved));
    }

    @Override
    public void designerTabClosed(String viewPath) {
        ClientReqSession session = RpcDelegate.session();
        // Both values come straight from session attributes. If either is missing, no page is
        // closed and no session is created.
        PerspectiveSessionCollection authSession = (PerspectiveSessionCollection) session.getAttribute("perspective-session");
        String projectName = (String) session.getAttribute("projectName");

        if (authSession != null && projectName != null) {
            authSession.findProjectSession(projectName).ifPresent(projectSession -> {
                projectSession.queue().submit(() -> projectSession.closePage(viewPath));
            });
        }
    }

    @Override
    public void designerSessionPropsChanged(Resource configResource) {
        ClientReqSession session = RpcDelegate.session();

        // The props are parsed on the RPC thread before the attribute checks, so parsing happens
        // even when no project session exists to receive them.
        SessionPropsConfig sessionProps = SessionPropsConfig.fromProjectResource(configResource);
        PerspectiveSessionCollection authSession = (PerspectiveSessionCollection) session.getAttribute("perspective-session");
        String projectName = (String) session.getAttribute("projectName");

        if (authSession != null && projectName != null) {
            authSession.findProjectSession(projectName).ifPresent(projectSession -> {
                projectSession.queue().submit(() -> projectSession.updateSessionProps(sessionProps));
            });
        }
    }

    @Override
    public void designerScriptsModified(
        List<Resource> moduleLibraryScripts,
        @Nullable Resource legacyAppScripts) {
        String projectName = RpcDelegate.projectName();
        // Unlike designerSaved, this call creates the project session if it does not exist yet.
        InternalSession sesh = getSessions().getOrCreateSession(projectName);

        // All of the reinstall steps run as one queued task, so they stay in order with the
        // session's other queued work and never interleave with it.
        sesh.queue().submit(() -> {
            ((PerspectiveDesignSession) sesh).notifyScriptsModified();

            ScriptManager manager = sesh.getScriptManager();
            // Existing project modules are cleared before the new ones are installed, so scripts
            // deleted in the designer do not remain in the manager.
            manager.clearProjectScriptModules();

            ModuleLibrary.install(moduleLibraryScripts, manager);

            //noinspection ConstantConditions
            if (legacyAppScripts != null && manager instanceof ProjectScriptManager psManager) {
                // The legacy library is installed only when a resource is passed and the manager
                // is a ProjectScriptManager. In any other case it is silently skipped.
                psManager.installLegacyAppLibrary(legacyAppScripts);
            }

            // since we don't have any other event sources like tag changes or timer scripts, we don't need any
            // selective propagation of library change events, we can just assume things have changed
            sesh.getEventManager().post(new ScriptLibChangeEvent());
        });
    }

    @Override
    public void designerNamedQueriesModified(Map<String, NamedQuery> changedQueries) {
        // The session is obtained, and created if needed, even when the map is empty. Only the
        // notification is skipped in that case.
        PerspectiveDesignSession sesh = (PerspectiveDesignSession) getSessions().getOrCreateSession(RpcDelegate.projectName());

        if (!changedQueries.isEmpty()) {
            sesh.queue().submit(() -> sesh.onDesignerNamedQueriesChange(changedQueries));
        }
    }

    @Override
    public List<Locale> getAllAvailableLocales() {
        // Arrays.asList wraps the array returned by the JVM, so the result is a fixed-size list.
        return Arrays.asList(Locale.getAvailableLocales());
    }

    @Override
    public List<Translation> getAllAvailableTranslations() {
        // The translations from the full package are copied into a new mutable ArrayList.
        return Lists.newArrayList(IgnitionGateway.get().getLocalizationManager().loadFullPackage().getAllTranslations());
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
        // Each security level config is converted with toJson and collected into a new ArrayList.
        // The raw List cast lets that list be returned as the declared type.
        return (List) RpcDelegate.getRequest()
            .getGatewayContext()
            .getSecurityLevelManager()
            .getSecurityLevelsConfig().stream()
            .map(SecurityLevelConfig::toJson)
            .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    /**
     * A provider without a "legacyId" attribute never matches. When several match, findFirst keeps
     * the first in stream order, and when none match the result is empty.
     */
    @Override
    public Optional<IdentityProviderMeta> getIdentityProvider(String identityProviderName) {
        // Identity providers are looked up by the name stored in their "legacyId" attribute
        return IgnitionGateway.get().getIdentityProviderManager().getIdentityProviders().stream()
            .map(ManagedIdentityProvider::resource)
            // Filter to the decoded resource that contains the legacy name
            .filter(decodedResource -> decodedResource.resource()
                .getAttribute("legacyId")
                .map(JsonElement::getAsString)
                .filter(attribute -> Objects.equals(attribute, identityProviderName))
                .isPresent())
            .map(decodedResource -> IdentityProviderMeta.of(
                decodedResource.name(),
                decodedResource.description(),
                decodedResource.<ExtensionPointConfig>config()
                    .type()))
            .findFirst();
    }

    /**
     * Gets or creates the {@link PerspectiveSessionCollection} for the calling designer, with its sessions
     * considered "Designer Sessions".
     */
    private @NonNull PerspectiveSessionCollection getSessions() {
        ClientReqSession session = RpcDelegate.session();
        // The Perspective context is taken from the GatewayHook for the gateway of the current
        // request.
        PerspectiveContext context = GatewayHook.get(RpcDelegate.getRequest().getGatewayContext()).getContext();
        // Both address values are read as plain attributes and are passed to Routes as they are,
        // including when they are null.
        String remoteHost = (String) session.getAttribute("remoteHost");
        String remoteAddr = (String) session.getAttribute("remoteAddr");

        // Optional.of expects a non-null session. If getLocale returns null, the list falls back
        // to Locale.getDefault(), giving a single entry such as [en_US] on a JVM whose default
        // locale is en_US.
        List<Locale> locales =
            Collections.singletonList(Optional.of(session)
                .map(ClientReqSession::getLocale)
                .orElseGet(Locale::getDefault));

        // Designer sessions are created with no security zones.
        final ImmutableCollection<String> securityZones = ImmutableSet.of();

        // Routes either returns the collection that already belongs to this client session or
        // creates one, with its sessions scoped as Designer and tied to the designer native
        // device.
        return Routes.getOrCreateSession(
            context,
            session,
            SessionScope.Designer,
            remoteHost,
            remoteAddr,
            locales,
            securityZones,
            NativeDevice.forDesigner());
    }

}
