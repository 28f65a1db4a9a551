/*
 * Base for project property panels whose settings are a single config object of type T, stored as
 * UTF-8 JSON. serialize and deserialize round-trip through one shared Gson, and initProps hands
 * the loaded object, or the default when none is loaded, to the subclass.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.perspective.common.PerspectiveModule;

import java.awt.LayoutManager;
import java.nio.charset.StandardCharsets;

public abstract class AbstractPerspectivePropsPanel<T> extends AbstractPropertyEditorPanel {

    /**
     * Target class for deserialize; Gson needs it because T is erased at runtime.
     */
    private final Class<T> configClass;

    protected final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    protected AbstractPerspectivePropsPanel(Class<T> configClass, LayoutManager layout) {
        super(layout);

        this.configClass = configClass;
    }

    public final void initProps(Object props) {
        // The cast is unchecked, so a props object of another class only fails once the subclass
        // uses it. The base default is null, so subclasses that keep it receive null and must
        // handle it, as both subclasses here do.
        initPropsInternal((T)(props == null ? createDefaultConfigObject() : props));
    }

    protected T createDefaultConfigObject() {
        return null;
    }

    protected abstract void initPropsInternal(T config);

    @Override
    public int getResourceScope() {
        return 1;
    }

    @Override
    public byte[] serialize(DesignerContext context, Object object) throws Exception {
        return gson.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object deserialize(DesignerContext context, byte[] data) throws Exception {
        // Decodes with the same charset that serialize encodes with, so bytes written by serialize
        // read back as a configClass instance.
        return gson.fromJson(new String(data, StandardCharsets.UTF_8), configClass);
    }
}
