/*
 * Runs a polling binding that queries tag history for a list of tags, either fixed in the config
 * or produced by an expression, and returns the result as a dataset or a JSON document. Expression
 * callbacks store the latest qualified value, set a dirty flag and request an immediate poll.
 * buildFetchParameters then turns dirty values into tag paths, aliases, aggregates and a return
 * size, and packs them with the session's history manager into a TagHistoryBindingParams. The
 * static execute method sees only those params, so it runs without reading binding state.
 * Subclasses supply the time window through createParams and add their own expressions, readiness
 * and dirty checks.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.binding.AbstractPollingBinding;
import com.garvozo.perspective.gateway.binding.BindingUtils;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base polling binding that queries the Tag History Manager for a static or expression-driven
 * list of tags.
 */
abstract class AbstractTagHistoryBinding extends AbstractPollingBinding<TagHistoryBindingParams> {

    /**
     * Static logger used only for trace output in execute, which has no instance and so cannot
     * reach context.getLogger().
     */
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.AbstractTagHistory");

    /**
     * Package-private so subclasses can read returnSize, aggregate, units and return format when
     * building their queries.
     */
    final TagHistoryBindingConfig bindingConfig;
    /**
     * These three lists run in parallel, one entry per tag in configured order: the path, alias
     * and aggregate at index i belong to the same tag.
     */
    protected List<QualifiedPath> tagPaths;
    protected List<String> aliases;
    protected List<Aggregate> columnAggregationModes;
    /**
     * Set when the tags expression value is not an array of objects. While it is non-null every
     * poll returns an error-quality value instead of querying, and only a successful setTags
     * clears it.
     */
    private ConfigurationException tagsExpressionProblem;
    /**
     * Last integer read from the return-size expression; it stays 0 until that expression's first
     * value is applied.
     */
    private int returnSizeExtra;
    /**
     * Null when tags are static, in which case isReady does not wait for a tags value.
     */
    private final PerspectiveExpression tagsExpr;
    private final PerspectiveExpression returnSizeExpr;
    /**
     * Dirty flags and latest values are written by expression callbacks under the instance lock
     * and consumed by buildFetchParameters on the next poll.
     */
    private boolean dirtyTags;
    private boolean dirtyReturnSize;
    private QualifiedValue tagsValue;
    private QualifiedValue returnSizeValue;

    private final TagHistoryBindingConfig.ValueFormat valueFormat;
    /**
     * Query flag bits applied to every query by createParamsInternal.
     */
    private final Flags flags;

    AbstractTagHistoryBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull TagHistoryBindingConfig bindingConfig
    ) throws ConfigurationException {

        // execute is passed as the fetch function; because it is static, it only sees the params
        // built by buildFetchParameters.
        super(bindingContext, bindingConfig.polling.getRateExpression(), AbstractTagHistoryBinding::execute, bindingConfig.enableValueCache);
        this.bindingConfig = bindingConfig;

        // Static tags take precedence: if both tags and tagsExpr are configured, the expression is
        // never created. Static tags are resolved once here, so the project defaults in effect at
        // construction are the ones used.
        if (bindingConfig.tags != null) {
            this.tagsExpr = null;
            this.setTags(bindingConfig.tags);
        }
        else if (bindingConfig.tagsExpr != null) {
            this.tagsExpr = PerspectiveExpression.create(bindingContext, bindingConfig.tagsExpr);
        }
        else {
            throw new ConfigurationException("A static list of tags or a tag expression must be configured");
        }

        // Only interval and fixed return sizes take an amount, so only they get an expression;
        // other modes leave returnSizeExpr null and isReady ignores it.
        switch (bindingConfig.returnSize) {
            case INTERVAL:
            case FIXED: {
                this.returnSizeExpr = PerspectiveExpression.create(bindingContext, bindingConfig.returnSizeExtra);
                break;
            }
            default:
                this.returnSizeExpr = null;
        }

        this.valueFormat = bindingConfig.valueFormat;
        this.flags = new Flags();
        // Each boolean option of the config switches one bit of the query flags on or off.
        this.flags.setFlag(8, bindingConfig.preventInterpolation);
        this.flags.setFlag(64, bindingConfig.ignoreBadQuality);
        this.flags.setFlag(4, bindingConfig.avoidScanClassValidation);
    }

    /**
     * Resolves each tag path to a qualified historical path, filling in missing parts from the
     * project's default tag provider, the project's default datasource and the gateway's system
     * name; any default that cannot be found is passed as null. All three lists are replaced
     * together so they stay index-aligned, and the problem is cleared so queries resume once a bad
     * expression value is corrected.
     */
    private void setTags(List<TagHistoryBindingConfig.TagConfig> tags) {
        Optional<GlobalProps> globalProps = getProjectGlobalProps();
        String defaultTagProvider = globalProps.map(GlobalProps::getDefaultSQLTagsProviderName).orElse(null);
        String defaultHistoricalProvider = globalProps.map(GlobalProps::getDefaultDatasourceName).orElse(null);
        String defaultSystem = Optional.ofNullable(context.getSession()
            .getGatewayContext()
            .getSystemProperties()).map(SystemPropertiesRecord::getSystemName).orElse(null);

        tagPaths = tags.stream()
            .map(TagHistoryBindingConfig.TagConfig::getTagPath)
            .map(TagPath::toStringFull)
            .map(tagPath -> QualifiedPathUtils.toPathFromHistoricalString(tagPath, defaultHistoricalProvider,
                defaultSystem, defaultTagProvider))
            .collect(Collectors.toList());
        aliases = tags.stream().map(TagHistoryBindingConfig.TagConfig::getAlias).collect(Collectors.toList());
        columnAggregationModes = tags.stream()
            .map(TagHistoryBindingConfig.TagConfig::getAggregate)
            .collect(Collectors.toList());

        tagsExpressionProblem = null;
    }

    /**
     * Empty when the gateway has no project manager, when the project has no props, or when the
     * project is not found; only the last case logs a warning, and callers then use null defaults.
     */
    Optional<GlobalProps> getProjectGlobalProps() {
        Session session = context.getSession();
        String projectName = session.getProjectName();

        return Optional.ofNullable(session.getGatewayContext().getProjectManager())
            .flatMap(pm -> {
                try {
                    return Optional.ofNullable(pm.getProjectProps(projectName));
                }
                catch (ProjectNotFoundException e) {
                    context.getLogger()
                        .warnf("Unable to resolve project \"%s\" defaults for historical tag paths.",
                            projectName, e);
                    return Optional.empty();
                }
            });
    }

    private List<QualifiedPath> toQualifiedHistoricalPaths(
        List<TagHistoryBindingConfig.TagConfig> tags,
        String defaultTagProvider,
        String defaultHistoricalProvider
    ) {
        String defaultSystem = context.getSession()
            .getGatewayContext()
            .getSystemProperties()
            .getSystemName();

        return tags.stream()
            .map(TagHistoryBindingConfig.TagConfig::getTagPath)
            .map(TagPath::toStringFull)
            .map(tagPath -> QualifiedPathUtils.toPathFromHistoricalString(tagPath, defaultHistoricalProvider,
                defaultSystem, defaultTagProvider))
            .collect(Collectors.toList());
    }

    /**
     * Converts the tags expression value to JSON and requires an array whose elements are all
     * objects, each parsed by TagConfig.fromJson. For example, an array holding one object and
     * then the number 5 fails at the second element. Any failure throws before setTags runs, so
     * the earlier tag lists stay in place.
     */
    private List<TagHistoryBindingConfig.TagConfig> processTagsExpressionResult() throws ConfigurationException {
        JsonElement unqualified = BindingUtils.toJsonDeep(tagsValue);

        if (unqualified instanceof JsonArray) {
            List<TagHistoryBindingConfig.TagConfig> tagConfigs = new ArrayList<>();
            JsonArray array = (JsonArray) unqualified;

            for (JsonElement e : array) {
                if (e.isJsonObject()) {
                    JsonObject obj = e.getAsJsonObject();
                    tagConfigs.add(TagHistoryBindingConfig.TagConfig.fromJson(obj));
                }
                else {
                    throw new ConfigurationException("Only objects allowed in tag history binding expression value array.");
                }
            }

            return tagConfigs;

        }
        else {
            throw new ConfigurationException("Tag history binding \"tags\" expression must reference array value.");
        }
    }

    @Override
    protected TagHistoryBindingParams buildFetchParameters() {
        // A bad tags value is recorded rather than thrown, so the poll still produces a result.
        // dirtyTags is cleared whether or not parsing succeeded, so the same bad value is not
        // parsed again until the expression changes.
        if (dirtyTags) {
            try {
                setTags(processTagsExpressionResult());
            }
            catch (ConfigurationException e) {
                tagsExpressionProblem = e;
            }
            dirtyTags = false;
        }

        if (dirtyReturnSize) {
            // Converted once per change and kept in returnSizeExtra, which later polls reuse.
            returnSizeExtra = TypeUtilities.toInteger(returnSizeValue.getValue());
            dirtyReturnSize = false;
        }
        // An error message replaces the whole query, and execute turns it into an error-quality
        // value.
        if (tagsExpressionProblem != null) {
            return new TagHistoryBindingParams(tagsExpressionProblem.getMessage());
        }
        else {
            return new TagHistoryBindingParams(
                context.getSession()
                    .getTagHistoryManager(),
                createParamsInternal(),
                valueFormat
            );
        }
    }

    /**
     * Internal method for executing a query from the manager.
     *
     * @param params an immutable set of parameters for the query
     * @return either a {@link BasicQualifiedValue} from the query, or with {@link QualityCode#Error_ExpressionEval} for
     * bad quality if there was an error.
     */
    public static QualifiedValue execute(TagHistoryBindingParams params) {

        // A tags expression problem short-circuits with a null value whose quality is derived from
        // Error_ExpressionEval and the message.
        if (params.tagsExpressionProblem != null) {
            return new BasicQualifiedValue(
                null,
                QualityCode.Error_ExpressionEval.derive(params.tagsExpressionProblem)
            );
        }

        // The history manager writes rows into this dataset. With no paths it stays empty and is
        // still returned in the requested format.
        BasicStreamingDataset ds = new BasicStreamingDataset();

        if (log.isTraceEnabled()) {
            log.tracef("Executing tag history binding: %s", ReflectionToStringBuilder.toString(
                params.queryParams,
                ToStringStyle.SHORT_PREFIX_STYLE
            ));
        }

        if (!params.queryParams.getPaths().isEmpty()) {
            // Without any paths the empty dataset is returned as is
            BlockingWork.begin();
            params.tagHistoryManager.queryHistory(params.queryParams, ds);
        }

        // DOCUMENT converts the dataset to JSON; every other format returns the dataset itself.
        if (params.format == TagHistoryBindingConfig.ValueFormat.DOCUMENT) {
            return new BasicQualifiedValue(BindingUtils.datasetToJson(ds));
        }
        else {
            return new BasicQualifiedValue(ds);
        }
    }

    @Override
    protected boolean isDirty() {
        // Subclasses combine this with their own dirty flags.
        return dirtyTags || dirtyReturnSize;
    }

    @Override
    protected synchronized boolean isReady() {
        // Each expression that exists must hold a non-null value of good quality before polling;
        // an absent expression adds no condition. For example, static tags with a raw return size
        // make this true immediately.
        return (Objects.isNull(tagsExpr) || (Objects.nonNull(tagsValue) && tagsValue.getQuality().isGood())) &&
            (Objects.isNull(returnSizeExpr) || (Objects.nonNull(returnSizeValue) && returnSizeValue.getQuality()
                .isGood()));
    }

    /**
     * Subclasses build the query around their own time window. amountOrSize comes from
     * createParamsInternal.
     */
    abstract BasicTagHistoryQueryParams createParams(int amountOrSize);

    List<Aggregate> getColumnAggregationModes() {
        // With the Calculations return format the configured calculations apply, otherwise each tag's own
        // aggregate is used.
        if (ReturnFormat.Calculations.equals(bindingConfig.returnFormat)) {
            return bindingConfig.calculations;
        }

        return this.columnAggregationModes;
    }

    /**
     * Builds the query parameters with a size matching the configured return size: the extra value
     * for interval and fixed, -1 for raw, 0 otherwise.
     */
    private BasicTagHistoryQueryParams createParamsInternal() {
        BasicTagHistoryQueryParams queryParams;
        switch (bindingConfig.returnSize) {
            case INTERVAL:
            case FIXED: {
                queryParams = createParams(returnSizeExtra);
                break;
            }
            case RAW: {
                queryParams = createParams(-1);
                break;
            }
            default:
                queryParams = createParams(0);
                break;
        }

        // Flags are applied here after createParams returns, so subclass implementations do not
        // need to handle them.
        queryParams.setQueryFlags(flags);
        return queryParams;
    }

    /**
     * Runs on the expression's callback. It is synchronized with isReady so the value and the
     * dirty flag are seen together, and scheduleNow asks for a poll without waiting for the
     * polling rate.
     */
    private synchronized void onTagsChanged(QualifiedValue qv) {
        tagsValue = qv;
        dirtyTags = true;
        scheduleNow();
    }

    private synchronized void onReturnSizeChanged(QualifiedValue qv) {
        returnSizeValue = qv;
        dirtyReturnSize = true;
        scheduleNow();
    }

    @Override
    public synchronized void startup() {
        // Only expressions that were created are started; static tags and return sizes other than
        // interval or fixed have none.
        if (tagsExpr != null) {
            tagsExpr.startup(this::onTagsChanged);
        }
        if (returnSizeExpr != null) {
            returnSizeExpr.startup(this::onReturnSizeChanged);
        }
        super.startup();
    }

    @Override
    public synchronized void shutdown() {
        if (tagsExpr != null) {
            tagsExpr.shutdown();
        }

        if (returnSizeExpr != null) {
            returnSizeExpr.shutdown();
        }

        super.shutdown();
    }

}
