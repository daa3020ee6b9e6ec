package com.obvelor.util.netbeans;

/**
 * The syntax an editor panel holds, with its MIME type.
 */
public enum EditorType {
    PLAIN("text/plain"),
    XML("text/xml"),
    /**
     * BeanShell text is marked with the Java MIME type, as its syntax follows Java.
     */
    BEANSHELL("text/x-java"),
    JAVASCRIPT("text/javascript"),
    SQL("text/x-sql");

    private final String mimeType;

    EditorType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
