package com.obvelor.lisa.vse;

import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * VSRecordedRequest bean
 *
 *
 */
public class VSRecordedRequest implements Serializable
{
    /**
     * Immutable-style bean: fields are set only in the constructor, and the body array is held as
     * given.
     */
    private ParameterList metaData;
    private boolean binary;
    private byte[] body;
    private String charset;
    private String operation;
    private ParameterList arguments;
    private ParameterList attributes;
    private String matchText;

    public VSRecordedRequest(ParameterList metaData, boolean binary, byte[] body, String charset, String operation, ParameterList arguments, ParameterList attributes, String matchText)
    {
        this.metaData = metaData;
        this.binary = binary;
        this.body = body;
        this.charset = charset;
        this.operation = operation;
        this.arguments = arguments;
        this.attributes = attributes;
        this.matchText = matchText;
    }

    /**
     * Get the metadata
     *
     * @return ParameterList
     */
    public ParameterList getMetaData() {
        return metaData;
    }

    /**
     * Is body binary
     *
     * @return boolean value
     */
    public boolean isBinary() {
        return binary;
    }

    /**
     * Get the body as byte array
     *
     * @return byte[] body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * Get body as a String, if the body was not binary the data will have the correct Charset applied; if binary is true the data is returned
     * in base64 form
     *
     * @return String representing the recorded body
     */
    public String getBodyAsString() {
        // A null body gives a null string in both modes.
        if (body == null) {
            return null;
        }

        if (isBinary()) {
            // Binary bodies are Base64-encoded so the bytes survive as text.
            return Base64.encodeBytes(body);
        }

        try {
            return new String(body, charset);
        } catch (UnsupportedEncodingException uee) {
            // An unsupported charset name falls back to the platform default charset instead of
            // failing.
            return new String(body);
        }
    }

    /**
     * Get the char set used for encoding body
     *
     * @return String
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Get the operation
     *
     * @return String
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Get the arguments
     *
     * @return ParameterList arguments
     */
    public ParameterList getArguments() {
        return arguments;
    }

    /**
     * Get the attributes
     *
     * @return ParameterList attributes
     */
    public ParameterList getAttributes() {
        return attributes;
    }

    /**
     * Get the matchtext if it exists
     *
     * @return matchtext String
     */
    public String getMatchText() {
        return matchText;
    }
}
