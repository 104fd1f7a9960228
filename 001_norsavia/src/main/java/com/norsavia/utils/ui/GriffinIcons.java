/*
 * Loads the window icon images from the classpath on the first call and gives every later caller
 * the same unmodifiable list; the method is synchronized so concurrent first calls load only once.
 */
package com.norsavia.utils.ui;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The griffin window icons in their four sizes. Icons that cannot be read are left out.
 */
public class GriffinIcons {

	private static final int[] SIZES = { 16, 24, 32, 48 };
	private static List<Image> icons;

	public static synchronized List<Image> getGriffinIcons() {
		if (icons == null) {
			List<Image> list = new ArrayList<>();
			for (int size : SIZES) {
				URL url = GriffinIcons.class.getResource("/com/norsavia/models/ui/griffin-mdl" + size + ".png");
				try {
					// A size whose resource is absent has a null URL and is skipped.
					if (url != null) {
						list.add(ImageIO.read(url));
					}
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
				}
			}
			icons = Collections.unmodifiableList(list);
		}
		return icons;
	}
}
