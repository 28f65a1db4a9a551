// Stand-in for the host platform's com.garvozo.ignition.designer.project.CreateResourceDialog (not in the repository).
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

/**
 * Asks for the name of a new resource in a folder and creates it: the name must pass the predicate
 * and be free in the folder; the resource builder fills in the data.
 */
public class CreateResourceDialog {

    public static CreateResourceDialogBuilder newBuilder() {
        return new CreateResourceDialogBuilder();
    }

    public static class CreateResourceDialogBuilder {
        private DesignerContext context;
        private ResourcePath folder;
        private String noun = "";
        private String defaultName = "";
        private Predicate<String> namePredicate = s -> !s.isBlank();
        private Consumer<ProjectResource.Builder> resourceBuilder = b -> { };
        private Consumer<ResourcePath> onAfterCreated = p -> { };

        public CreateResourceDialogBuilder setContext(DesignerContext context) {
            this.context = context;
            return this;
        }

        public CreateResourceDialogBuilder setFolder(ResourcePath folder) {
            this.folder = folder;
            return this;
        }

        public CreateResourceDialogBuilder setNoun(String noun) {
            this.noun = noun;
            return this;
        }

        public CreateResourceDialogBuilder setDefaultName(String defaultName) {
            this.defaultName = defaultName;
            return this;
        }

        public CreateResourceDialogBuilder setNamePredicate(Predicate<String> namePredicate) {
            this.namePredicate = namePredicate;
            return this;
        }

        public CreateResourceDialogBuilder setResourceBuilder(Consumer<ProjectResource.Builder> resourceBuilder) {
            this.resourceBuilder = resourceBuilder;
            return this;
        }

        public CreateResourceDialogBuilder setOnAfterCreated(Consumer<ResourcePath> onAfterCreated) {
            this.onAfterCreated = onAfterCreated;
            return this;
        }

        public void buildAndDisplay() {
            String name = defaultName;
            while (context.getProject().getResource(folder.getChild(name)).isPresent()) {
                name = name + "_";
            }
            Object entered = JOptionPane.showInputDialog(context.getFrame(),
                BundleUtil.i18n("words.name"), BundleUtil.i18n("words.new") + " " + noun,
                JOptionPane.PLAIN_MESSAGE, null, null, name);
            if (entered == null) {
                return;
            }
            name = entered.toString().trim();
            if (!namePredicate.test(name) || context.getProject().getResource(folder.getChild(name)).isPresent()) {
                JOptionPane.showMessageDialog(context.getFrame(), BundleUtil.i18n("words.invalidName") + ": " + name);
                return;
            }
            ResourcePath path = folder.getChild(name);
            ProjectResource.Builder builder = ProjectResource.newBuilder().setResourcePath(path);
            resourceBuilder.accept(builder);
            context.getProject().createResource(builder.build());
            onAfterCreated.accept(path);
        }
    }
}
