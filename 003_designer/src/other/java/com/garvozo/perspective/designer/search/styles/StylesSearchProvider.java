/*
 * Find/replace provider for the project stylesheet. retrieveSearchableObjects asks
 * StylesSearchContext for the current StylesheetConfig. When there is one, it yields a single
 * StylesheetSearchObject over its CSS text; with none, the result is empty. Replacing text goes
 * through setText, which changes the held config and writes it back to the stylesheet resource,
 * while locate opens that resource in the workspace. Object selection is not offered, so
 * navigation happens only through locate.
 */
package com.garvozo.perspective.designer.search.styles;

import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.StylesheetConfig;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

public class StylesSearchProvider extends AbstractSearchProvider {

    public static final String ID = "com.garvozo.perspective.StylesSearchProvider";

    /**
     * Package-visible so StylesSearchContext can log through the same named logger.
     */
    static final LoggerEx LOG = LoggerEx.newBuilder().build(ID);

    private final DesignerContext context;
    private final StylesSearchContext searchContext;

    public StylesSearchProvider(DesignerContext context) {
        this.context = context;
        this.searchContext = new StylesSearchContext(context);
    }


    @Override
    public String getName() {
        return BundleUtil.i18n("perspective.NamedStyles.Nouns");
    }


    @Override
    public String getId() {
        return ID;
    }


    @Override
    public @Nullable List<Object> getCategories() {
        // Categories are every StylesSearchCategories value; retrieveSearchableObjects does not
        // consult the categories it is passed.
        return List.of(StylesSearchCategories.values());
    }


    @Override
    public boolean hasSelectableObjects() {
        return false;
    }


    @Override
    public void selectObjects(SearchProvider.SelectedObjectsHandler handler) {} // do nothing, handled through locate


    @Override
    protected String getSelectableObjectBaseKey() {
        return null;
    }


    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories,
        List<Object> searchObjects,
        TaskProgressListener progress
    ) {
        // The aggregator is tied to the progress listener, and the maximum is set to 1 only when
        // there is a stylesheet to add.
        var aggregator = new SearchObjectAggregator(progress);

        StylesheetConfig stylesheet = searchContext.getStylesheetConfig();

        if (stylesheet != null) {
            progress.setProgressMax(1);
            aggregator.add(new StylesheetSearchObject(stylesheet));
        }

        return aggregator;
    }

    /**
     * Non-static inner class, so it can reach the provider's context and searchContext.
     */
    private class StylesheetSearchObject implements SearchObject {

        private final StylesheetConfig stylesheetConfig;

        public StylesheetSearchObject(StylesheetConfig stylesheet) {
            this.stylesheetConfig = stylesheet;
        }

        @Override
        public Icon getIcon() {
            return SvgIconUtil.getIcon("stylesheet");
        }

        @Override
        public String getOwnerName() {
            // Resolves to this inner class's own getName, so the owner shown is also "Stylesheet".
            return getName();
        }

        @Override
        public String getName() {
            return "Stylesheet";
        }

        @Override
        public String getText() {
            return stylesheetConfig.getStylesheet();
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            // The in-memory config is updated first so that saveResource writes the new text.
            stylesheetConfig.setStylesheet(value);
            saveResource();
        }

        @Override
        public void locate() {
            searchContext.open(StylesheetConfig.RESOURCE_PATH);
        }

        public void saveResource() {
            try {
                DesignableProject project = StylesSearchProvider.this.context.getProject();
                assert project != null;
                // Replaces the resource's stylesheet.css data with the config's current text
                // through modifyResourceIfLocal.
                project.modifyResourceIfLocal(StylesheetConfig.RESOURCE_PATH, builder -> builder.putData("stylesheet.css", stylesheetConfig.getStylesheet()));
            } catch (Exception e) {
               LOG.error("Error saving project stylesheet", e);
            }
        }
    }
}
