/*
 * Declares the Perspective module's system properties as typed SystemProp constants. Each is built
 * by a SystemProp factory from a primary key, a second key (null for the designer timeouts), a
 * resource-bundle description key and a default value; the two development flags use a
 * three-argument form with no description key. The static block registers the "perspective"
 * bundle, and because Java runs static initializers in textual order, that happens before any
 * constant below is created. get() hands a fixed subset of these constants to callers as one list.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProp;

import java.util.List;

public class SystemProps {

    static {
        // Registers the bundle named "perspective", located relative to this class under the base
        // name "perspective-common". It must stay above the field initializers, because any lookup
        // of the description keys during construction depends on the bundle already being present.
        BundleUtil.get().addBundle(
            "perspective",
            SystemProps.class,
            "perspective-common"
        );
    }

    /**
     * Defaults to false, so client logging stays off unless one of the two keys sets it.
     */
    public static final SystemProp<Boolean> ENABLE_CLIENT_LOGGING =
        SystemProp.forBoolean(
            "ignition.perspective.enableClientLogging",
            "perspective.enable-client-logging",
            "perspective.props.desc.enableClientLogging",
            false
        );

    public static final SystemProp<Boolean> DISABLE_PER_MESSAGE_DEFLATE_EXT =
        SystemProp.forBoolean(
            "ignition.perspective.disablePerMessageDeflateExtension",
            "perspective.ws.disablePermessageDeflateExtension",
            "perspective.props.desc.disablePerMessageDeflateExtension",
            false
        );

    /**
     * The default is null, so there is no built-in directory; callers must handle an absent value.
     */
    public static final SystemProp<String> JX_BROWSER_USER_DIR =
        SystemProp.forString(
            "ignition.perspective.jxBrowser.userDataDir",
            "ignition.jxBrowser.userDataDir.perspective",
            "perspective.props.desc.jxBrowser.userDataDir",
            null
        );

    /**
     * Passes null as the second key, so only the primary key can set this value; it defaults to
     * 60.
     */
    public static final SystemProp<Integer> DESIGNER_SAVE_TIMEOUT =
        SystemProp.forInteger(
            "ignition.perspective.designerSaveTimeout",
            null,
            "perspective.props.desc.designerSaveTimeout",
            60);

    /**
     * Same single-key form as the save timeout, defaulting to 60000.
     */
    public static final SystemProp<Integer> DESIGNER_RPC_TIMEOUT =
        SystemProp.forInteger(
            "ignition.perspective.designerRpcTimeout",
            null,
            "perspective.props.desc.designerRpcTimeout",
            60000);

    //region Client caching, timeout and browser logging properties

    public static final SystemProp<String> CLEAR_CACHE_ON_PANEL_LOAD =
        SystemProp.forString(
            "ignition.perspective.clearCacheOnPanelLoad",
            "perspective.browser.cache.clearOnPanelLoad",
            "perspective.props.desc.clearCacheOnPanelLoad",
            null
        );

    /**
     * Defaults to false, so client caching is on unless explicitly disabled.
     */
    public static final SystemProp<Boolean> DISABLE_CLIENT_CACHING =
        SystemProp.forBoolean(
            "ignition.perspective.disableClientCaching",
            "perspective.gateway.disableClientCaching",
            "perspective.props.desc.disableClientCaching",
            false
        );

    public static final SystemProp<String> USER_CACHE_CONTROL =
        SystemProp.forString(
            "ignition.perspective.cacheControl",
            "perspective.gateway.cacheControl",
            "perspective.props.desc.cacheControl",
            null
        );

    /**
     * Defaults to 15000; held as a Long, unlike the Integer designer timeouts.
     */
    public static final SystemProp<Long> SESSION_TIMEOUT =
        SystemProp.forLong(
            "ignition.perspective.sessionTimeout",
            "perspective.session-timeout",
            "perspective.props.desc.sessionTimeout",
            15000L
        );

    /**
     * Defaults to 60, far smaller than the session default, so the two values should not be
     * assumed to share a unit.
     */
    public static final SystemProp<Long> PAGE_TIMEOUT =
        SystemProp.forLong(
            "ignition.perspective.pageTimeout",
            "perspective.page-timeout",
            "perspective.props.desc.pageTimeout",
            60L
        );

    public static final SystemProp<String> LOG_BROWSER_TO_DISK =
        SystemProp.forString(
            "ignition.perspective.logBrowserToDisk",
            "perspective.browser.logToDisk",
            "perspective.props.desc.logBrowserToDisk",
            null
        );

    //endregion

    //region En/disabled by default

    public static final SystemProp<Boolean> BINDING_DEPENDENCY_ORDERING_ENABLED =
        SystemProp.forBoolean(
            "ignition.perspective.enableBindingDependencyOrdering",
            "perspective.binding-dependency-ordering.enabled",
            "perspective.props.desc.enableBindingDependencyOrdering",
            true
        );

    //endregion

    //region Gateway Connection Properties

    public static final SystemProp<Integer> WEBSOCKET_MAX_MESSAGE_SIZE =
        SystemProp.forInteger(
            "ignition.perspective.websocketMaxMessageSize",
            "perspective.websocket.max-message-size",
            "perspective.props.desc.websocketMaxMessageSize",
            2048
        );

    /**
     * The default is the product 5 * 60 * 1000, which is 300000; the final factor is a long
     * literal, so the result is a long.
     */
    public static final SystemProp<Long> WEBSOCKET_IDLE_TIMEOUT =
        SystemProp.forLong(
            "ignition.perspective.websocketIdleTimeout",
            "perspective.websocket.idle-timeout-ms",
            "perspective.props.desc.websocketIdleTimeout",
            5 * 60 * 1000L
        );

    /**
     * Defaults to 25.
     */
    public static final SystemProp<Integer> FETCH_CONCURRENCY =
        SystemProp.forInteger(
            "ignition.perspective.fetchConcurrency",
            "perspective.fetch-concurrency",
            "perspective.props.desc.fetchConcurrency",
            25
        );

    /**
     * Defaults to 5000.
     */
    public static final SystemProp<Integer> FETCH_TIMEOUT =
        SystemProp.forInteger(
            "ignition.perspective.fetchTimeout",
            "perspective.fetch-timeout",
            "perspective.props.desc.fetchTimeout",
            5000
        );

    /**
     * Defaults to 120000. The idle-check interval below defaults to 30000, which is a quarter of
     * this value.
     */
    public static final SystemProp<Long> CLIENT_MAX_IDLE_TIME =
        SystemProp.forLong(
            "ignition.perspective.clientSocketMaxIdleTime",
            "perspective.client.websocketChannel.maxIdleTimeMs",
            "perspective.props.desc.clientSocketMaxIdleTime",
            120000L
        );

    /**
     * Defaults to 30000 and is paired with CLIENT_MAX_IDLE_TIME; changing one without the other
     * alters how many checks fall within the idle limit.
     */
    public static final SystemProp<Long> CLIENT_IDLE_CHECK_INTERVAL =
        SystemProp.forLong(
            "ignition.perspective.clientSocketCheckInterval",
            "perspective.client.websocketChannel.idleCheckIntervalMs",
            "perspective.props.desc.clientSocketCheckInterval",
            30000L
        );

    /**
     * Defaults to 10000.
     */
    public static final SystemProp<Long> CLIENT_HELLO_RESP_TIMEOUT =
        SystemProp.forLong(
            "ignition.perspective.clientHelloResponseTimeout",
            "perspective.client.connection.helloResponseTimeoutMs",
            "perspective.props.desc.clientHelloResponseTimeout",
            10000L
        );

    //endregion

    //region Gateway config paths

    /**
     * Resource path for themes. Only used in development.
     */
    public static final SystemProp<String> DEV_THEME_RES_PATH =
        SystemProp.forString(
            "ignition.perspective.dev.themeResourcePath",
            "res.path.com.garvozo.perspective.themes",
            null
        );

    //endregion

    /**
     * Enables React debugging. Only used in development.
     */
    public static final SystemProp<Boolean> DEV_REACT_DEBUG_ENABLED =
        SystemProp.forBoolean(
            "ignition.perspective.dev.enableReactDebug",
            "ignitionJsDebug",
            null);

    /**
     * The private constructor prevents instantiation, since the class only holds static constants.
     */
    private SystemProps() { }

    /**
     * Returns 14 of the 21 constants, in declaration order. The designer timeouts, the three
     * client socket and connection settings and both development flags are not included, so adding
     * a new property here is a separate step from declaring it.
     */
    public static List<SystemProp<?>> get() {
        // List.of builds an unmodifiable list and rejects null elements. That is not a problem
        // here, because every field is already initialized by the time get() can run.
        return List.of(
            ENABLE_CLIENT_LOGGING,
            DISABLE_PER_MESSAGE_DEFLATE_EXT,
            JX_BROWSER_USER_DIR,
            CLEAR_CACHE_ON_PANEL_LOAD,
            DISABLE_CLIENT_CACHING,
            USER_CACHE_CONTROL,
            SESSION_TIMEOUT,
            PAGE_TIMEOUT,
            LOG_BROWSER_TO_DISK,
            BINDING_DEPENDENCY_ORDERING_ENABLED,
            WEBSOCKET_MAX_MESSAGE_SIZE,
            WEBSOCKET_IDLE_TIMEOUT,
            FETCH_CONCURRENCY,
            FETCH_TIMEOUT
        );
    }
}
