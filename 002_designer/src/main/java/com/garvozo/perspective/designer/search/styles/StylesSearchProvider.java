/*
 * Plugs the project stylesheet into the Designer's find/replace as a single searchable text with
 * no scope selection. retrieveSearchableObjects() asks StylesSearchContext for the current
 * stylesheet and wraps it in a StylesheetSearchObject. That object reads and replaces the CSS
 * text, writes each replacement back to the project resource and opens the stylesheet editor on
 * locate.
 */
package com.garvozo.perspective.designer.search.styles;

import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.StylesheetConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class StylesSearchProvider extends AbstractSearchProvider {

    public static final String ID = "com.garvozo.perspective.StylesSearchProvider";
    /**
     * Package-visible so StylesSearchContext logs under the same ID.
     */
    final static LoggerEx LOG = LoggerEx.newBuilder().build(ID);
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

    @Nullable
    @Override
    public List<Object> getCategories() {
        return List.of(StylesSearchCategories.values());
    }

    @Override
    public boolean hasSelectableObjects() { return false; }

    @Override
    public void selectObjects(SelectedObjectsHandler handler) { }

    @Override
    protected String getSelectableObjectBaseKey() {
        return null;
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
                                                            List<Object> searchObjects,
                                                            TaskProgressListener progress) {
        // Yields at most one search object; the progress maximum is set only when a stylesheet
        // exists, and otherwise an empty aggregator is returned.
        SearchObjectAggregator aggregator = new SearchObjectAggregator(progress);
        StylesheetConfig stylesheet = searchContext.getStylesheetConfig();

        if (stylesheet != null) {
            progress.setProgressMax(1);
            aggregator.add(new StylesheetSearchObject(stylesheet));
        }

        return aggregator;
    }

    /**
     * Holds one StylesheetConfig instance, so each setText() edits that copy and then writes it
     * back through saveResource().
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
            // The inner class's own getName() shadows the provider's, so the owner name is also
            // the literal "Stylesheet", not the localized provider name.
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
            // Updates the in-memory config before saving, so saveResource() writes the replaced
            // text.
            stylesheetConfig.setStylesheet(value);
            saveResource();
        }

        @Override
        public void locate() {
            searchContext.open(StylesheetConfig.RESOURCE_PATH);
        }

        /**
         * Writes the CSS as UTF-8 bytes under the "stylesheet.css" data key, only if the resource
         * is local; failures are logged and not rethrown, so setText() callers never see them.
         */
        public void saveResource() {
            try {
                DesignableProject project = context.getProject();
                // This check runs only when Java assertions are enabled; otherwise a null project
                // fails on the next call and is caught below.
                assert project != null;

                project.modifyResourceIfLocal(StylesheetConfig.RESOURCE_PATH, builder ->
                    builder.putData("stylesheet.css", stylesheetConfig.getStylesheet().getBytes(StandardCharsets.UTF_8))
                );
            }
            catch (Exception e) {
                LOG.error("Error saving project stylesheet", e);
            }
        }
    }
}
