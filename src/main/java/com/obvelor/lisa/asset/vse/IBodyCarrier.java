package com.obvelor.lisa.asset.vse;

import com.obvelor.util.ParameterList;

/**
 * An object that can contain a body, as used by the VSE.
 */
public interface IBodyCarrier {

    /**
     * Metadata carried alongside the body.
     */
    ParameterList getMetaData();

    /**
     * Sets an explicit character set to use when transforming the body into a string
     *
     * @param charset char set
     */
    void setCharset(String charset);

    /**
     * Sets the body to a binary object data
     *
     * @param data body from network
     */
    void setBody(byte[] data);

    /**
     * Call this before setting any data ...
     *
     * @param binary start the bodyCarrier as a binary body
     */
    void setBinary(boolean binary);

    /**
     * The body has been set as text (or binary) so fetch its representation
     *
     * @return text representation
     */
    String getBodyAsString();

    /**
     * Sets the body to a textual value
     *
     * @param data new body content
     */
    void setBody(String data);

    /**
     * Fetch the character set to be used for transformation when reading or writing ...
     *
     * @return char set name
     */
    String getCharset();

    /**
     * Binary form of the body, whether it was set as text or as bytes.
     */
    byte[] getBodyAsByteArray();

    /**
     * Whether the body is held as binary rather than text.
     */
    boolean isBinary();
}
