package com.obvelor.util.license;

/**
 * 
 * This interface is used to allow developers to add one level of indirection when determining which of
 * possible many licenses a given LISA instance can use.
 *
 */
public interface LicenseSelector {
	
	/** This property key is used to declare a custom LicenseSelector implementation. */
	String PROPERTY_KEY = "laf.selector.class";
	
	/** The name of the default implementation of LicenseSelector. */
	String DEFAULT_IMPLEMENTATION = "com.obvelor.util.license.DefaultLicenseSelector";
	
	/**
	 * Select the optimal license for the given request mode.
	 * 
	 * @param licenseGroup The group of licenses used to select an optimal license for the given request mode.
	 * @param requestMode The mode for which a license will be used.
	 * @return The optimal license to use for the given request mode or null if none is suitable.
	 * @throws LicenseException If the search for a suitable license result in an error.
	 */
	LicenseSettings select(LicenseGroup licenseGroup, int requestMode) throws LicenseException;

}
