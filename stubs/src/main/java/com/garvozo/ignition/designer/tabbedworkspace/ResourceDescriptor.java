// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.resource.ResourceType;

import javax.swing.Icon;

/** How a tabbed workspace shows its resource type: texts, icons and scope. */
public final class ResourceDescriptor {
    private final ResourceType resourceType;
    private final String rootFolderText;
    private final Icon rootIcon;
    private final Icon icon;
    private final Icon openIcon;
    private final String nounKey;
    private final int scope;

    private ResourceDescriptor(Builder b) {
        this.resourceType = b.resourceType;
        this.rootFolderText = b.rootFolderText;
        this.rootIcon = b.rootIcon;
        this.icon = b.icon;
        this.openIcon = b.openIcon;
        this.nounKey = b.nounKey;
        this.scope = b.scope;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getRootFolderText() {
        return rootFolderText;
    }

    public Icon getRootIcon() {
        return rootIcon;
    }

    public Icon getIcon() {
        return icon;
    }

    public Icon getOpenIcon() {
        return openIcon;
    }

    public String getNounKey() {
        return nounKey;
    }

    public int getScope() {
        return scope;
    }

    public static final class Builder {
        private ResourceType resourceType;
        private String rootFolderText;
        private Icon rootIcon;
        private Icon icon;
        private Icon openIcon;
        private String nounKey;
        private int scope;

        public Builder resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder rootFolderText(String rootFolderText) {
            this.rootFolderText = rootFolderText;
            return this;
        }

        public Builder rootIcon(Icon rootIcon) {
            this.rootIcon = rootIcon;
            return this;
        }

        public Builder icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Builder openIcon(Icon openIcon) {
            this.openIcon = openIcon;
            return this;
        }

        public Builder nounKey(String nounKey) {
            this.nounKey = nounKey;
            return this;
        }

        public Builder scope(int scope) {
            this.scope = scope;
            return this;
        }

        public ResourceDescriptor build() {
            return new ResourceDescriptor(this);
        }
    }
}
