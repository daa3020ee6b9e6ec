package com.obvelor.lisa.vse;

import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Holds one recorded response; the transaction keeps a list of these for each request.
 */
public class VSRecordedResponse implements Serializable
{
    private ParameterList metaData;
    private boolean binary;
    private byte[] body;
    private String charset;
    private String thinkTimeSpec;

    public VSRecordedResponse(ParameterList metaData, boolean binary, byte[] body, String charset, String thinkTimeSpec)
    {
        this.metaData = metaData;
        this.binary = binary;
        this.body = body;
        this.charset = charset;
        this.thinkTimeSpec = thinkTimeSpec;
    }

    /**
     * Get the metadata
     *
     * @return metadata ParameterList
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
     * @return bodyAsSTring String
     */
    public String getBodyAsString() {
        if (body == null) {
            return null;
        }

        // Binary bodies are Base64-encoded; text bodies are decoded with the recorded charset.
        if (isBinary()) {
            return Base64.encodeBytes(body);
        }

        try {
            return new String(body, charset);
        } catch (UnsupportedEncodingException uee) {
            // An unknown charset falls back to the platform default charset.
            return new String(body);
        }
    }

    /**
     * Get the char set used for encoding body
     *
     * @return charset String
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Get think time spec
     *
     * @return thinkTimeSpec String
     */
    public String getThinkTimeSpec() {
        return thinkTimeSpec;
    }
}
