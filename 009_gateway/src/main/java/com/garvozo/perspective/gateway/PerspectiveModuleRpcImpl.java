/*
 * Serves RPC calls from a Designer connection by turning them into work on the Perspective design
 * session for the connection's project. Each call reads the project name and other attributes from
 * the client request session and finds, or sometimes creates, the design session through
 * getSessions. Changes are then submitted to that session's queue instead of running on the
 * calling thread. The remaining methods return gateway-wide lists: locales, translations, themes,
 * icons, fonts, security levels and identity provider metadata.
 */
package com.garvozo.perspective.gateway;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectScriptManager;
import com.garvozo.perspective.common.PerspectiveDesignSessionRpc;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.fonts.PerspectiveFont;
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
import java.util.Optional;

import javax.annotation.Nonnull;

public class PerspectiveModuleRpcImpl implements PerspectiveModuleRpc, PerspectiveDesignSessionRpc {

    /**
     * Both references are fixed per instance, and every method reads its attributes from this same
     * request session.
     */
    private final GatewayContext gatewayContext;
    private final ClientReqSession session;

    PerspectiveModuleRpcImpl(
        @Nonnull GatewayContext gatewayContext,
        @Nonnull ClientReqSession session
    ) {
        this.gatewayContext = gatewayContext;
        this.session = session;
    }

    @Override
    public void designerStartup() {
        // In this method the local InternalSession declared below shadows the request-session
        // field. After that line, "session" means the Perspective session.
        String projectName = (String) session.getAttribute("projectName");

        InternalSession session = getSessions().getOrCreateSession(projectName);
        // Startup is queued only when the session is not already running, so a second startup call
        // while it runs does not queue another startup.
        if (!session.isRunning()) {
            session.queue().submit(session::startup);
        }
    }

    @Override
    public void designerShutdown() {
        // After this, designerTabClosed and designerSessionPropsChanged find no attribute and do
        // nothing.
        session.removeAttribute("perspective-session");
    }

    @Override
    public void designerTabClosed(String viewPath) {
        // Unlike designerStartup, this handler only looks up an existing project session and never
        // creates one. A missing attribute or project name makes the call do nothing.
        PerspectiveSessionCollection authSession = (PerspectiveSessionCollection) session.getAttribute("perspective-session");
        String projectName = (String) session.getAttribute("projectName");

        if (authSession != null && projectName != null) {
            authSession.findProjectSession(projectName)
                .ifPresent(projectSession ->
                    projectSession.queue().submit(() ->
                        projectSession.closePage(viewPath)));
        }
    }

    @Override
    public void designerSessionPropsChanged(ProjectResource resource) {
        // The config is built on the calling thread before the session lookup; only the update
        // itself runs on the session queue.
        SessionPropsConfig sessionProps = SessionPropsConfig.fromProjectResource(resource);

        PerspectiveSessionCollection authSession = (PerspectiveSessionCollection) session.getAttribute("perspective-session");
        String projectName = (String) session.getAttribute("projectName");

        if (authSession != null && projectName != null) {
            authSession.findProjectSession(projectName)
                .ifPresent(projectSession ->
                    projectSession.queue().submit(() ->
                        projectSession.updateSessionProps(sessionProps)));
        }
    }

    @Nonnull
    private PerspectiveSessionCollection getSessions() {
        // Every designer connection is looked up as Designer scope with an empty set of security
        // zones and a designer native device.
        PerspectiveContext context = GatewayHook.get(gatewayContext).getContext();
        SessionScope scope = SessionScope.Designer;

        String remoteHost = (String) session.getAttribute("remoteHost");
        String remoteAddr = (String) session.getAttribute("remoteAddr");
        // The request session is never null here, so the default locale is used only when the
        // request session reports no locale. The list always holds exactly one locale.
        List<Locale> locales = Collections.singletonList(
            Optional.of(session)
                .map(ClientReqSession::getLocale)
                .orElseGet(Locale::getDefault)
        );

        ImmutableCollection<String> securityZones = ImmutableSet.of();

        return Routes.getOrCreateSession(
            context,
            session,
            scope,
            remoteHost,
            remoteAddr,
            locales,
            securityZones,
            NativeDevice.forDesigner()
        );
    }

    @Override
    public void designerScriptsModified(List<ProjectResource> moduleLibraryScripts, ProjectResource legacyAppScripts) {
        String projectName = (String) session.getAttribute("projectName");

        // The cast inside the queued task assumes the Designer-scope lookup returns a
        // PerspectiveDesignSession.
        InternalSession sesh = getSessions().getOrCreateSession(projectName);
        // The steps run in order on the session queue. The design session is notified, the old
        // project script modules are cleared and the new module library is installed. Legacy app
        // scripts are added when given and when the manager supports them. Finally the change is
        // posted on both the event manager and the event bus, so listeners on either see it.
        sesh.queue().submit(() -> {
            ((PerspectiveDesignSession) sesh).notifyScriptsModified();

            ScriptManager manager = sesh.getScriptManager();
            manager.clearProjectScriptModules();

            ModuleLibrary.install(moduleLibraryScripts, manager);
            if (legacyAppScripts != null && manager instanceof ProjectScriptManager) {
                ((ProjectScriptManager) manager).installLegacyAppLibrary(legacyAppScripts);
            }

            sesh.getEventManager().post(new ScriptLibChangeEvent());
            sesh.getEventBus().post(new ScriptLibChangeEvent());
        });
    }

    @Override
    public void designerSaved() {
        String projectName = (String) session.getAttribute("projectName");

        // Uses findProjectSession, so a save when no project session exists is ignored instead of
        // creating one.
        getSessions().findProjectSession(projectName)
            .ifPresent(s -> s.queue().submit(() -> ((PerspectiveDesignSession) s).notifyDesignerSaved()));
    }

    @Override
    public void designerNamedQueriesModified(Map<String, NamedQuery> namedQueryMap) {
        String projectName = (String) session.getAttribute("projectName");

        // The session is found or created before the empty check. An empty map therefore still
        // ensures the session exists, but queues no work.
        PerspectiveDesignSession sesh = (PerspectiveDesignSession) getSessions().getOrCreateSession(projectName);
        if (namedQueryMap.isEmpty()) return;

        sesh.queue().submit(() -> sesh.onDesignerNamedQueriesChange(namedQueryMap));
    }

    @Override
    public List<Locale> getAllAvailableLocales() {
        return Arrays.asList(Locale.getAvailableLocales());
    }

    @Override
    public List<com.garvozo.ignition.common.i18n.translation.Translation> getAllAvailableTranslations() {
        // Loads the full localization package on each call and copies its translations into a new
        // list.
        return com.google.common.collect.Lists.newArrayList(IgnitionGateway.get().getLocalizationManager().loadFullPackage().getAllTranslations());
    }

    @Override
    public List<String> getAllAvailableThemes() {
        // Goes through getSessions and its getOrCreateSession lookup just to reach the Perspective
        // context; the icon and font methods below do the same.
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
        // Each configured security level is serialized with toJson and collected into a new
        // ArrayList.
        return gatewayContext.getSecurityLevelManager().getSecurityLevelsConfig()
                .stream()
                .map(SecurityLevelConfig::toJson)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    @Override
    public Map<String, IdpAdapterMeta> getAllAvailableIdpAdapters() {
        return IgnitionGateway.get().getIdpAdapterConfigService().getAllMeta();
    }

}
