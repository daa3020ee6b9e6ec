package com.obvelor.lisa.resourcemanager;

import java.io.Serializable;

/**
 * A named resource held in memory by the ResourceManager: its bytes and the file extension of
 * its content type (null if unknown).
 */
public class Resource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resourceName;
    private String fileExtension;
    private byte[] value;

    public Resource(String resourceName, String fileExtension, byte[] value) {
        this.resourceName = resourceName;
        this.fileExtension = fileExtension;
        // The array is kept as given, not copied, and getValue returns that same array.
        this.value = value;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * @return the number of bytes of the resource, 0 if it has none
     */
    public long getLength() {
        // A null value counts as 0 bytes, the same as an empty array.
        return value == null ? 0 : value.length;
    }
}
