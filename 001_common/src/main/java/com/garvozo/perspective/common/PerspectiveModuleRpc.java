/*
 * Declares the module's remote calls. The void designer* methods report designer events: modified
 * scripts, named queries or session props, a closed tab, and startup or shutdown. The getters list
 * the available locales, translations, themes, icons, fonts, security levels and identity-provider
 * adapters.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.perspective.common.fonts.PerspectiveFont;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public interface PerspectiveModuleRpc {

    /**
     * Only propsResource is marked nullable.
     */
    void designerScriptsModified(List<ProjectResource> scriptResources, @Nullable ProjectResource propsResource);

    void designerNamedQueriesModified(Map<String, NamedQuery> designer);

    void designerTabClosed(String tabId);

    void designerStartup();
    void designerShutdown();
    void designerSessionPropsChanged(ProjectResource res);

    List<Locale> getAllAvailableLocales();
    List<com.garvozo.ignition.common.i18n.translation.Translation> getAllAvailableTranslations();
    List<String> getAllAvailableThemes();
    Map<String, List<String>> getAllAvailableIcons();
    List<PerspectiveFont> getAllAvailableFonts();
    List<String> getAllAvailableSecurityLevels();

    Map<String, IdpAdapterMeta> getAllAvailableIdpAdapters();
}
