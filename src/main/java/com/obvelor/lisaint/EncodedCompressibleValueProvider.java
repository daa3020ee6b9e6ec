package com.obvelor.lisaint;

/**
 * Provides a value that can be encoded with compression if so desired.
 */
public interface EncodedCompressibleValueProvider {
	/**
	 * Returns this object's value encoded and possibly compressed.
	 */
	String getLISAIntCompressedEncodedValue();
}
