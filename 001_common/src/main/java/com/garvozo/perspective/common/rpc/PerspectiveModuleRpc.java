/*
 * Declares a remote call interface, tagged with package id "rpc", through which designer events
 * are reported and the available locales, translations, themes, icons, fonts, security levels and
 * identity provider metadata are fetched. Event methods return nothing, while lookups return
 * lists, maps or an Optional. All calls share the SERIALIZER constant.
 */
package com.garvozo.perspective.common.rpc;

import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.fonts.PerspectiveFont;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

@SuppressWarnings("unused")
@RpcInterface(packageId = "rpc")
public interface PerspectiveModuleRpc {

    /**
     * Implicitly public static final; starting from the Perspective-compatible Gson's own builder
     * gives the serializer that Gson's configuration for the types these calls carry.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder(PerspectiveModule.createPerspectiveCompatibleGson().newBuilder()).build();

    /**
     * The marked resource may be null, while the updated list is always given.
     */
    void designerScriptsModified(
            List<Resource> updated,
            @Nullable Resource marked
    );

    void designerNamedQueriesModified(Map<String, NamedQuery> modified);

    void designerTabClosed(String resourcePath);

    void designerStartup();

    void designerShutdown();

    void designerSaved();

    void designerSessionPropsChanged(Resource resource);

    List<Locale> getAllAvailableLocales();

    List<Translation> getAllAvailableTranslations();

    List<String> getAllAvailableThemes();

    Map<String, List<String>> getAllAvailableIcons();

    List<PerspectiveFont> getAllAvailableFonts();

    List<String> getAllAvailableSecurityLevels();

    @Deprecated(since = "8.3.0")
    Optional<IdentityProviderMeta> getIdentityProvider(String name);

}
