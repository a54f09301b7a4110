/*
 * Loads an image resource by path; any IOException passes to the caller.
 */
package org.cymedor.piefight;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {

	public static Image loadImage(String src)
			throws IOException {
		return Image.createImage(src);

	}
}
