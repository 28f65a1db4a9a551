// Stand-in for the host platform's com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade (not in the repository).
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDatasetJsonWriter;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * The gateway's tag manager and tag history as one project sees them: a tag path without a provider
 * ("folder/tag") means the project's default provider. Subclasses name the defaults.
 */
public abstract class ProjectDefaultTagManagerFacade extends TagManager implements TagHistoryManager {

    private final GatewayContext context;
    private final LoggerEx log;

    public ProjectDefaultTagManagerFacade(GatewayContext context, LoggerEx log) {
        this.context = context;
        this.log = log;
    }

    public abstract String getDefaultTagProvider();

    public abstract String getDefaultDatabaseName();

    /** Whether this facade has the given default provider and database. */
    public boolean matches(String defaultTagProvider, String defaultDatabaseName) {
        return Objects.equals(getDefaultTagProvider(), defaultTagProvider)
            && Objects.equals(getDefaultDatabaseName(), defaultDatabaseName);
    }

    private TagPath qualify(TagPath path) {
        String provider = getDefaultTagProvider();
        if (path == null || !path.getSource().isEmpty() || provider == null || provider.isEmpty()) {
            return path;
        }
        return new TagPath(provider, path.toStringFull());
    }

    private List<TagPath> qualify(List<TagPath> paths) {
        return paths.stream().map(this::qualify).collect(Collectors.toList());
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter) {
        return context.getTagManager().browseAsync(qualify(path), filter);
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener) {
        return context.getTagManager().subscribeAsync(qualify(path), listener);
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<? extends TagChangeListener> listeners) {
        return context.getTagManager().subscribeAsync(qualify(paths), listeners);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener) {
        return context.getTagManager().unsubscribeAsync(qualify(path), listener);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<? extends TagChangeListener> listeners) {
        return context.getTagManager().unsubscribeAsync(qualify(paths), listeners);
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<?> values, SecurityContext securityContext) {
        log.tracef("Writing %d tag(s) with default provider %s", paths.size(), getDefaultTagProvider());
        return context.getTagManager().writeAsync(qualify(paths), values, securityContext);
    }

    @Override
    public void queryHistory(BasicTagHistoryQueryParams params, BasicStreamingDataset result) {
        context.getTagHistoryManager().queryHistory(params, result);
    }

    @Override
    public void queryHistory(TagHistoryQueryParams params, StreamingDatasetJsonWriter result) {
        context.getTagHistoryManager().queryHistory(params, result);
    }

    @Override
    public Results<Result> browseHistoricalTags(QualifiedPath path, BrowseFilter filter) {
        return context.getTagHistoryManager().browseHistoricalTags(path, filter);
    }

    @Override
    public List<Annotation> queryAnnotations(List<? extends Path> paths, Date start, Date end, TypeFilter typeFilter) {
        return context.getTagHistoryManager().queryAnnotations(paths, start, end, typeFilter);
    }

    @Override
    public void storeAnnotations(List<Annotation> annotations) {
        context.getTagHistoryManager().storeAnnotations(annotations);
    }
}
