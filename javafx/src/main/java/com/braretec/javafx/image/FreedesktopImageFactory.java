package com.braretec.javafx.image;

import java.net.URL;

import javafx.scene.image.Image;

/** Class to gain access to the freedesktop.org Tango icon set.
 *
 */
public class FreedesktopImageFactory {
	/**
	 * Mutable theme directory name; changes affect all later lookups.
	 */
	public static String theme = "tango";
	
	/** The different context of the Freedesktop icon theme **/
	public enum Context {
		ACTIONS ("actions"),
		ANIMATIONS ("animations"),
		APPLICATIONS ("apps"),
		CATEGORIES ("categories"),
		DEVICES ("devices"),
		EMBLEMS ("emblems"),
		EMOTES ("emotes"),
		INTERNATIONAL ("intl"),
		MIMETYPES ("mimetypes"),
		PLACES ("places"),
		STATUS ("status");

		public final String path;

		Context(String path) {
			this.path = path;
		}
	}

	/** Try to load the applied resource as new image. The specified resource path convention is:
	 * <strong>org/freedesktop/[theme name]/(icon size)/[context]/[icon name].png</strong>
	 * 
	 * @param context The context where the to applied icon locates
	 * @param name The name of the to applied icon
	 * @param size The size of the to applied icon
	 * @return The JavaFX image representation, or null if the resource does not exist
	 * 
	 * @see Context
	 */
	public static Image getImage(Context context, String name, int size) {
		// %2$d reuses size, so size 16 gives
		// "/org/freedesktop/tango/16x16/actions/process-stop.png".
		String res = String.format("/org/freedesktop/%s/%dx%2$d/%s/%s.png", theme, size, context.path, name);
		URL url = FreedesktopImageFactory.class.getResource(res);
		// Missing resources give null instead of an exception, so callers must accept a null
		// image.
		return url != null ? new Image(url.toExternalForm()) : null;
	}

	/** Try to load the applied resource as new image of size 32x32 pixels. The specified resource path
	 * convention is: <strong>org/freedesktop/[theme name]/32x32/[context]/[icon name].png</strong>
	 * 
	 * @param context The context where the to applied icon locates
	 * @param name The name of the to applied icon
	 * @return The JavaFX image representation of the applied path
	 * 
	 * @see Context
	 */
	public static Image getImage(Context context, String name) {
		// Same null result as the sized variant when the 32x32 icon is absent.
		return getImage(context, name, 32);
	}
}
