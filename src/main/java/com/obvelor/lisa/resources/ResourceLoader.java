package com.obvelor.lisa.resources;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.l10n.L10NUtils;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource loader. All image/icon loading should be done through here.
 */
public class ResourceLoader {
	protected static Log cat = LogFactory.getLog(ResourceLoader.class.getName());

	/**
	 * Load a resource, non-OSGi style.
	 * 
	 * @param imgName the name of the image to load
	 * @return the image or null
	 * @deprecated
	 */
	@Deprecated
	public static Image loadImage(String imgName) {
		// Outside the GUI no icon is loaded at all and null is returned.
		if (LicenseHelper.isGUI()) {
			ImageIcon ii = loadIcon(imgName);
			
			if (ii != null)
				return ii.getImage();
			
			return null;
		}
		
		return null;
	}

	
	/**
	 * Load an image, non-OSGi style
	 *           
	 * @param imgName the name of the image to load
	 * @param fromResources currently ignored by the loader
	 * @return the image or null
	 * @deprecated
	 */
	@Deprecated
	public static ImageIcon loadIconNoDefault(String imgName, boolean fromResources) {
		
		ImageIcon icon = null;
		
		if (LicenseHelper.isGUI()) {
			icon = tryLoadingIcon(imgName, fromResources);
		}
		
		return icon;

	}
	/**
	 * load the image, non-OSGi style
	 *           
	 * @param imgName the name of the image to load
	 * @return the image or the default image if the requested has not been found
	 * @deprecated
	 */
	@Deprecated
	public static ImageIcon loadIcon(String imgName) {
		
		ImageIcon icon = null;
		
		if (LicenseHelper.isGUI()) {
			icon = tryLoadingIcon(imgName, false);

			// Only a failed load in GUI mode falls back to the missing-icon image; outside the GUI
			// this still returns null.
			if (icon == null) {
				cat.warn("---> using default icon.");
				icon = Resources.getMissingIcon();				
			}
		}
		
		return icon;
	}

	/**
	 * Really load the requested icon
	 *           
	 * @param imgName the name of the image to load
	 * @param fromResources currently ignored
	 * @return the actual icon requested, or null if it could not be loaded
	 */
	private static ImageIcon tryLoadingIcon(String imgName, boolean fromResources) {
		
		// Names may carry pseudo-localisation markers; they are stripped first so the lookup uses
		// the plain resource path.
		String rn = undoPseudoL10N(imgName);
		
		URL ru;
		try {
			// A missing resource leaves ru null, and the ImageIcon constructor then throws
			// NullPointerException; that case is reported as "not found" below rather than as an
			// error.
			ru = getResource(rn);

			return new ImageIcon(ru);
		}
		catch (NullPointerException npe) {
			cat.error("The image/icon named " + imgName + " was not found.");
		}
		catch (Throwable th) {
			cat.error("An error occurred trying to load the image/icon named " + imgName, th);
		}			

		return null;
	}

	
	public static String undoPseudoL10N(String imgName) {
		return L10NUtils.undoPseudoL10N(imgName);
	}
	
	/**
	 * Test the different class loaders to try to find the originally requested icon
	 *           
	 * @param imgName the name of the image to load
	 * @return the URL of the requested resource, or null if not found
	 */
	private static URL getResource(String imgName) {
		// Lookup order: relative to this class's package first, then the environment class loader
		// by plain name, then by name under com/obvelor/lisa/resources/.
		URL url = ResourceLoader.class.getResource(imgName);
		
		if (url == null) {
			url = Environment.getClassLoader().getResource(imgName);
			
			if (url == null)
				url = Environment.getClassLoader().getResource("com/obvelor/lisa/resources/" + imgName);
		}
		
		return url;		
	}

}
