/*
 * Builds the HTML index page for a Perspective client by loading an HTML template and replacing
 * marker comments in it with generated stylesheet links, icon tags and script blocks.
 * buildClientIndexPage is the entry point. It picks the unsupported-browser or normal template
 * from the user agent, then fills the template using the small create and get helpers. The last
 * replacement inserts a script that sets window globals before rendering the client's React root.
 * There is no mutable state: every helper is static and reads gateway settings through GatewayHook
 * and IgnitionGateway each time it is called.
 */
package com.garvozo.perspective.gateway.comm;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cobranding.BrandDimension;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.cobranding.CoBrandingResource;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.assets.icons.IconManagerImpl;
import com.garvozo.perspective.gateway.messages.json.RedundancyStatus;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

class RoutesUtils {

    /**
     * Appended to the client script whether or not asset digests exist, so it always sits right
     * before the render call (see getAssetDigestsContent).
     */
    static final String BEFORE_RENDER_COMMENT = "<!-- before render -->\n";

    // A marker in the index.html page that is replaced with the style class stylesheet link
    static final String STYLE_CLASSES_AND_STYLESHEET_MARKER = "<!-- STYLE CLASSES AND STYLESHEET MARKER -->";

    /**
     * Replaced with the stylesheet link from createThemeMarkup for the project's default theme.
     */
    static final String THEME_STYLE_MARKER = "<!-- THEME STYLE MARKER -->";

    /**
     * Replaced with the co-branding stylesheet link, or with nothing when co-branding is off or
     * the edition does not support it.
     */
    static final String CO_BRANDING_STYLE_MARKER = "<!-- CO BRANDING STYLES MARKER -->";

    static final String SYMBOL_STYLE_MARKER = "<!-- SYMBOL STYLES MARKER -->";

    /**
     * Replaced with favicon, app-icon and tile tags on compatible editions, but only with default
     * favicon and app-icon links otherwise, so those editions get no tile meta tags.
     */
    static final String ICON_LINK_MARKER = "<!-- ICON LINK MARKER -->";

    /**
     * A plain token rather than an HTML comment; every occurrence becomes "co-branding-logo" or
     * "standard-logo".
     */
    static final String FOOTER_IMAGE = "__LOGO__";

    /**
     * Replaced last with the whole client script block built in buildClientIndexPage.
     */
    static final String DYNAMIC_MARKER = "<!-- DYNAMIC MARKER -->";

    static final String REACT_DEV_TOOL_SCRIPT =
        """
        <!-- react dev tools -->
        <script src="http://localhost:8097"></script>
        """;

    /**
     * Used when co-branding is off, the edition is incompatible, or no co-branded favicon exists.
     */
    static final String DEFAULT_FAVICON_LINKS =
        """
        <link rel="icon" type="image/png" href="/res/perspective/images/favicon-196x196.png" sizes="196x196" />
        <link rel="icon" type="image/png" href="/res/perspective/images/favicon-96x96.png" sizes="96x96" />
        <link rel="icon" type="image/png" href="/res/perspective/images/favicon-32x32.png" sizes="32x32" />
        <link rel="icon" type="image/png" href="/res/perspective/images/favicon-16x16.png" sizes="16x16" />
        <link rel="icon" type="image/png" href="/res/perspective/images/favicon-128.png" sizes="128x128" />
        """;

    /**
     * The first %s is the sizes value and the second is the file name. getIconLinks passes the
     * favicon BrandDimension and "favicon", which gives href /data/co-branding/favicon.png.
     */
    static final String FAVICON_LINK_TEMPLATE = "<link rel=\"icon\" type=\"image/png\" sizes=\"%s\" href=\"/data/co-branding/%s.png\"/>\n";

    static final String DEFAULT_APP_ICON_LINKS =
        """
        <link rel="apple-touch-icon-precomposed" sizes="57x57" href="/res/perspective/images/apple-touch-icon-57x57.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="114x114" href="/res/perspective/images/apple-touch-icon-114x114.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="72x72" href="/res/perspective/images/apple-touch-icon-72x72.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="144x144" href="/res/perspective/images/apple-touch-icon-144x144.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="60x60"href="/res/perspective/images/apple-touch-icon-60x60.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="120x120" href="/res/perspective/images/apple-touch-icon-120x120.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="76x76" href="/res/perspective/images/apple-touch-icon-76x76.png"/>
        <link rel="apple-touch-icon-precomposed" sizes="152x152" href="/res/perspective/images/apple-touch-icon-152x152.png"/>
        """;

    /**
     * Takes a single sizes argument, and the href is always /data/co-branding/app.png; %n ends the
     * tag with the platform line separator.
     */
    static final String APP_ICON_LINKS_TEMPLATE = "<link rel=\"apple-touch-icon-precomposed\" sizes=\"%s\" type=\"image/png\" href=\"/data/co-branding/app.png\"/>%n";

    static final String DEFAULT_TILE_LINKS =
        """
            <meta name="msapplication-TileColor" content="#003E69"/>
            <meta name="msapplication-TileImage" content="/res/perspective/images/mstile-144x144.png"/>
            <meta name="msapplication-square70x70logo" content="/res/perspective/images/mstile-70x70.png"/>
            <meta name="msapplication-square150x150logo" content="/res/perspective/images/mstile-150x150.png"/>
            <meta name="msapplication-wide310x150logo" content="/res/perspective/images/mstile-310x150.png" />
            <meta name="msapplication-square310x310logo" content="/res/perspective/images/mstile-310x310.png"/>
            """;

    /**
     * Points every tile image at the co-branded favicon. getIconLinks uses it only when
     * co-branding is enabled and a favicon is set.
     */
    static final String TILE_ICON_LINKS =
        """
            <meta name="msapplication-TileColor" content="#003E69"/>
            <meta name="msapplication-TileImage" content="/data/co-branding/favicon.png"/>
            <meta name="msapplication-square70x70logo" content="/data/co-branding/favicon.png"/>
            <meta name="msapplication-square150x150logo" content="/data/co-branding/favicon.png"/>
            <meta name="msapplication-wide310x150logo" content="/data/co-branding/favicon.png"/>
            <meta name="msapplication-square310x310logo" content="/data/co-branding/favicon.png"/>
            """;

    /**
     * Inserted by buildClientIndexPage only when GatewayHook reports the client cache as disabled.
     */
    static final String DISABLE_WORKER_MARKUP =
        """
            <script>window.__disableServiceWorker=true;</script>
            """;

    /**
     * Private so that callers use the class only through its static members.
     */
    private RoutesUtils() {
    }

    /**
     * Emits a JavaScript array literal with one object per QualityCode constant, joined by commas
     * inside brackets. For example, a code 5 named X yields "[{code: 5, name: 'X'}]".
     * buildClientIndexPage writes its qualityCodes argument verbatim into window.__qualityCodes.
     */
    static String wellKnownQualityCodes() {
        return Arrays.stream(QualityCode.values())
                .map(qc -> String.format("{code: %d, name: '%s'}", qc.getCode(), qc.getName()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Standard editions report "standard"; any other edition reports its enum constant name in
     * lower case. The value becomes the platformEdition client prop.
     */
    static String getPlatformEdition() {
        if (PlatformEdition.isStandard()) {
            return "standard";
        } else {
            return PlatformEdition.get().name().toLowerCase();
        }
    }

    /**
     * Same as the full overload with empty additionalMarkup, so the script block starts with just
     * a newline.
     */
    static String buildClientIndexPage(
            PerspectiveContext context,
            PerspectiveProject perspectiveProject,
            String userAgent,
            String qualityCodes
    ) {
        return buildClientIndexPage(context, perspectiveProject, userAgent, qualityCodes, "");
    }

    static String buildClientIndexPage(
            PerspectiveContext context,
            PerspectiveProject perspectiveProject,
            String userAgent,
            String qualityCodes,
            String additionalMarkup
    ) {
        // Redundancy timeouts come from GatewayHook on every call, so changed settings show up on
        // the next page load.
        Gson gson = context.getSharedGson();
        String projectName = perspectiveProject.projectConfig.name;

        String redundancyMarkup = getRedundancyMarkup(
                context, GatewayHook.getMaxIdleTimeMs(), GatewayHook.getIdleTimeIntervalMs(), GatewayHook.getHelloResponseTimeoutMs()
        );

        String disabledServiceWorkerMarkup;
        if (!GatewayHook.isClientCacheEnabled()) {
            disabledServiceWorkerMarkup = DISABLE_WORKER_MARKUP;
        } else {
            disabledServiceWorkerMarkup = "";
        }

        String clientHtml;
        // matches() requires the whole user-agent string to fit the pattern. Both templates then
        // go through the same replacements, and String.replace leaves text unchanged where a
        // marker is absent.
        if (ClientHtmlLoader.UNSUPPORTED_BROWSER.matcher(userAgent).matches()) {
            // The cast requires the context to be a GatewayHook.PerspectiveGatewayContext; any
            // other implementation throws ClassCastException here.
            clientHtml = ((GatewayHook.PerspectiveGatewayContext) context).getClientHtmlLoader().unsupportedHtml();
        } else {
            clientHtml = ((GatewayHook.PerspectiveGatewayContext) context).getClientHtmlLoader().clientHtml();
        }

        // Stays false on editions without co-branding support, so the client is told co-branding
        // is off there.
        boolean coBrandingEnabled = false;
        if (CoBrandingManager.isEditionCompatible()) {
            coBrandingEnabled = IgnitionGateway.get().getCoBrandingManager().getResource().enabled();
        }

        // Serialized with the shared Gson and passed as the props object to
        // PerspectiveClient.Client in the render call.
        JsonObject initialComponentProps = new JsonObject();
        initialComponentProps.addProperty("projectName", perspectiveProject.projectConfig.name);
        initialComponentProps.addProperty("projectTitle", perspectiveProject.projectConfig.title);
        initialComponentProps.addProperty("platformEdition", getPlatformEdition());
        initialComponentProps.addProperty("coBrandingEnabled", coBrandingEnabled);

        String assetDigestsContent = getAssetDigestsContent(context);

        // The order matters: extra markup, then redundancy and idle settings, then the
        // service-worker flag, and then quality codes and asset digests. All of these globals are
        // set before createRoot renders, so the client sees them on its first render.
        String clientJsMarkup =
                additionalMarkup + "\n" +
                redundancyMarkup + "\n" +
                disabledServiceWorkerMarkup + "\n" +
                "<!-- load the client -->\n" +
                "<script>" +
                "window.__qualityCodes = " + qualityCodes + ";\n" +
                assetDigestsContent +
                "ReactDOM.createRoot(document.getElementById('app-container'))" +
                ".render(React.createElement(PerspectiveClient.Client, " + gson.toJson(initialComponentProps) + ", null));" +
                "</script>";

        String styleHash = perspectiveProject.getStyleHash();
        // The project name and style hash form the URL path. For example, project "Demo" with hash
        // "ab12" gives /data/perspective/style-classes/Demo/ab12/style.css.
        String styleClassMarkup = RoutesUtils.createStyleClassesMarkup(projectName, styleHash);

        // Use the project's default theme
        String theme = perspectiveProject.projectConfig.sessionProps.getDefaultTheme();
        // Theme "light" gives /data/perspective/themes/light.css.
        String themeMarkup = RoutesUtils.createThemeMarkup(theme);

        String symbolStyleHash = perspectiveProject.getSymbolStylesHash();
        // The symbol stylesheet path also includes the theme, so the URL differs per theme as well
        // as per project and hash.
        String symbolStyleClassMarkup =
                RoutesUtils.createSymbolMarkup(projectName, theme, symbolStyleHash);

        // co-branding markup is only applied on editions that support it
        if (CoBrandingManager.isEditionCompatible()) {
            // getIconLinks dereferences this resource without a null check, whereas
            // createCoBrandingLink tolerates null.
            CoBrandingResource coBranding = IgnitionGateway.get().getCoBrandingManager().getResource();
            String coBrandingMarkup = createCoBrandingLink(coBranding);
            clientHtml = clientHtml.replace(CO_BRANDING_STYLE_MARKER, coBrandingMarkup)
                    .replace(ICON_LINK_MARKER, RoutesUtils.getIconLinks(coBranding))
                    .replace(FOOTER_IMAGE, coBrandingEnabled ? "co-branding-logo" : "standard-logo");
        } else {
            clientHtml = clientHtml.replace(CO_BRANDING_STYLE_MARKER, "")
                    .replace(ICON_LINK_MARKER, DEFAULT_FAVICON_LINKS + DEFAULT_APP_ICON_LINKS)
                    .replace(FOOTER_IMAGE, "standard-logo");
        }

        // DYNAMIC_MARKER is replaced last, so any marker text inside the inserted script block,
        // including additionalMarkup, is not expanded again.
        return clientHtml
                .replace(STYLE_CLASSES_AND_STYLESHEET_MARKER, styleClassMarkup)
                .replace(THEME_STYLE_MARKER, themeMarkup)
                .replace(SYMBOL_STYLE_MARKER, symbolStyleClassMarkup)
                .replace(DYNAMIC_MARKER, clientJsMarkup);
    }

    static String getAssetDigestsContent(
            PerspectiveContext context
    ) {
        // The AtomicReference serves as a mutable holder, because the lambdas can only capture
        // effectively final locals. Exactly one branch of ifPresentOrElse sets it, so the result
        // is never null.
        AtomicReference<String> content = new AtomicReference<>();
        ((IconManagerImpl) context.getIconManager()).digests()
                .ifPresentOrElse(
                        digestJson ->
                                content.set(
                                        "window.__assetDigests = " + digestJson + ";\n" + BEFORE_RENDER_COMMENT
                                ),
                        () -> content.set(BEFORE_RENDER_COMMENT)
                );
        return content.get();
    }

    static String createStyleClassesMarkup(
            String projectName,
            String styleHash
    ) {
        return String.format(
                "<link rel=\"stylesheet\" href=\"/data/perspective/style-classes/%s/%s/style.css\" />",
                projectName,
                styleHash
        );
    }

    static String createThemeMarkup(
            String theme
    ) {
        return String.format(
                "<link rel=\"stylesheet\" href=\"/data/perspective/themes/%s.css\" />",
                theme
        );
    }

    static String createCoBrandingLink(
            CoBrandingResource coBrandingResource
    ) {
        // A null or disabled resource yields an empty string, which removes the marker from the
        // page.
        return coBrandingResource != null && coBrandingResource.enabled() ?
                "<link rel=\"stylesheet\" href=\"/data/co-branding/co-branding.css\"/>" : "";
    }

    static String createSymbolMarkup(
            String projectName,
            String theme,
            String symbolStyleHash
    ) {
        return String.format(
                "<link rel=\"stylesheet\" href=\"/data/perspective/symbol-style-classes/%s/%s/%s/symbols.css\" />",
                projectName,
                theme,
                symbolStyleHash
        );
    }

    /**
     * Returns the idle-timeout script followed by the redundancy-status script. For example,
     * maxIdleTimeMs 30000 writes window.__wsMaxIdleTimeMs=30000. The status is stored as JSON
     * under the localStorage key "redundancy.status".
     */
    static String getRedundancyMarkup(
            PerspectiveContext context,
            long maxIdleTimeMs,
            long idleTimeIntervalMs,
            long helloTimeoutMs
    ) {
        String statusMarkup = String.format(
                "<script>localStorage.setItem(\"redundancy.status\", JSON.stringify(%s));</script>",
                new RedundancyStatus(context.getGatewayContext().getRedundancyManager()).toJson()
        );

        String idleMarkup = """
                <script>window.__wsMaxIdleTimeMs=%s;
                 window.__wsIdleTimeIntervalMs=%s;
                 window.__helloResponseTimeoutMs=%s;</script>
                """.formatted(maxIdleTimeMs, idleTimeIntervalMs, helloTimeoutMs);

        return idleMarkup + statusMarkup;
    }

    /**
     * Favicon and tile tags share one condition (enabled and favicon set), while the app icon
     * checks appIcon on its own. For example, enabled with a favicon but no app icon yields a
     * co-branded favicon link, the default app icons and co-branded tiles, in that order.
     */
    static String getIconLinks(
            CoBrandingResource coBranding
    ) {
        String faviconLinks;

        if (coBranding.enabled() && coBranding.favicon() != null) {
            // The BrandDimension is formatted through its toString to fill the sizes attribute.
            faviconLinks = String.format(FAVICON_LINK_TEMPLATE, coBranding.getFaviconBrandDimension(), "favicon");
        } else {
            faviconLinks = DEFAULT_FAVICON_LINKS;
        }

        String tileLinks;
        // if co-branding is enabled, we have these images, otherwise use the default tile links
        if (coBranding.enabled() && coBranding.favicon() != null) {
            tileLinks = TILE_ICON_LINKS;
        } else {
            tileLinks = DEFAULT_TILE_LINKS;
        }

        String appIconLinks = DEFAULT_APP_ICON_LINKS;
        if (coBranding.enabled() && coBranding.appIcon() != null) {
            BrandDimension iconSize = coBranding.getAppIconBrandDimension();
            // Only the sizes attribute varies; the image path is fixed by the template.
            appIconLinks = String.format(APP_ICON_LINKS_TEMPLATE, iconSize);
        }

        return faviconLinks + appIconLinks + tileLinks;
    }
}
