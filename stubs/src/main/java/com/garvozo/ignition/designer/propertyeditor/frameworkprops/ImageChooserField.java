// Stand-in for the host platform's com.garvozo.ignition.designer.propertyeditor.frameworkprops.ImageChooserField (not in the repository).
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

public class ImageChooserField {
}
