package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.test.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of this class is a {@link BaseCarrier} containing a configuration object, used for
 * cutting/copying/pasting such objects among other things.
 */
public final class ConfigurationCarrier extends BaseCarrier {
	private static final Log log = LogFactory.getLog(ConfigurationCarrier.class.getName());

	/**
	 * Constructor.
	 * 
	 * @param object
	 *            object to transfer
	 */
	public ConfigurationCarrier(Configuration object) {
		super(DataFlavors.ConfigurationFlavor, object);
	}

	/**
	 * Get the configuration object.
	 * @return the object.
	 */
	public Configuration getConfiguration() {
		// Each call parses the stored XML again, so repeated calls return separate configurations.
		try {
			return Configuration.loadConfig(getXMLDOM());
		} catch (Throwable ex) {
            log.error("Could not read configuration XML document.", ex);
			return null;
		}
	}
}
