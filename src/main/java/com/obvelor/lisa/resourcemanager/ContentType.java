package com.obvelor.lisa.resourcemanager;

import java.io.Serializable;

/**
 * A content type read from contenttypes.xml: the file extension it is known by, its MIME type
 * and a name to show the user.
 */
public class ContentType implements Serializable {

    /**
     * Any of the three may be null; toString then prints "null" in its place.
     */
    private static final long serialVersionUID = 1L;

    private final String fileExtension;
    private final String mimeType;
    private final String friendlyName;

    public ContentType(String fileExtension, String mimeType, String friendlyName) {
        this.fileExtension = fileExtension;
        this.mimeType = mimeType;
        this.friendlyName = friendlyName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        // For "Text" and "text/plain" this gives "Text (text/plain)".
        return friendlyName + " (" + mimeType + ")";
    }
}
