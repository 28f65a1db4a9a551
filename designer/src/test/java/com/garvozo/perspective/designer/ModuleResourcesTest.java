/*
 * Checks that the module's message bundles resolve keys and that the component registries agree on
 * which types exist.
 */
package com.garvozo.perspective.designer;

import static com.garvozo.ignition.common.BundleUtil.i18n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.SystemProps;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.binding.MapTransformType;
import com.garvozo.perspective.designer.delegates.ComponentDesignDelegateRegistryImpl;
import com.garvozo.perspective.gateway.model.ComponentModelDelegateRegistryImpl;
import java.util.List;
import org.junit.jupiter.api.Test;

class ModuleResourcesTest {

    @Test
    void keysOfBothBundlesAndTheHostsResolveUnderTheirPrefix() {
        // As DesignerHook's and SystemProps' static blocks do (a gateway shutdown in an earlier test removes them).
        BundleUtil.get().addBundle("perspective", DesignerHook.class.getClassLoader(), "perspective");
        // Both bundles go under the same "perspective" prefix, one loaded through the designer
        // class loader and one through the common classes. The asserts take a key from each bundle
        // and one from the host's words.
        BundleUtil.get().addBundle("perspective", SystemProps.class, "perspective-common");
        assertEquals("Styles", i18n("perspective.NamedStyles.NavParent.Name"));
        assertEquals("Seconds a page lives after its browser goes away", i18n(SystemProps.PAGE_TIMEOUT.getDescriptionKey()));
        assertEquals("OK", i18n("words.ok"));
        // The inner call translates the scalar transform type's name. That translation becomes the
        // argument of the InputType pattern, which gives "Input: Value".
        assertEquals("Input: Value",
            i18n("perspective.Transforms.Map.InputType", i18n("perspective.Transforms.Map.Type." + MapTransformType.scalar.name())));
    }

    @Test
    void everyTypeWithADelegateIsARegisteredComponent() {
        ComponentRegistry components = new ComponentRegistry();
        ComponentModelDelegateRegistryImpl models = new ComponentModelDelegateRegistryImpl();
        ComponentDesignDelegateRegistryImpl designs = new ComponentDesignDelegateRegistryImpl();
        // Each type with a model delegate must also be found in a fresh ComponentRegistry. The
        // type name is the failure message, so a failure names the missing type.
        for (String type : List.of("ia.display.audio", "ia.input.fileupload", "ia.input.form", "ia.display.alarmjournaltable",
            "ia.display.alarmstatustable", "ia.display.pdf-viewer", "ia.display.map", "ia.input.signature-pad",
            "ia.chart.powerchart", "ia.display.tag-browse-tree", "ia.display.table")) {
            assertTrue(models.find(type).isPresent() && components.find(type).isPresent(), type);
        }
        // The same rule holds for types that have a design delegate.
        for (String type : List.of("ia.container.column", "ia.container.coord", "ia.container.breakpt", "ia.container.flex",
            "ia.display.flex-repeater")) {
            assertTrue(designs.find(type).isPresent() && components.find(type).isPresent(), type);
        }
    }
}
