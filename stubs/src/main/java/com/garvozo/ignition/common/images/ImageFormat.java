// Stand-in for the host platform's com.garvozo.ignition.common.images.ImageFormat (not in the repository).
package com.garvozo.ignition.common.images;

public class ImageFormat {
}
