/*
 * Describes one transport protocol by name and version and hands out three fixed JSON Schema
 * texts, one for recording settings, one for VSM settings and one for VSI settings. The schema
 * getters return the class constants directly, so every instance yields the same text whatever its
 * name or version.
 */
package com.obvelor.lisa.vse;

import java.io.Serializable;

public class VSRecordingTransportProtocol implements Serializable
{
    /**
     * Same id string that the registry maps to the HTTP gateway config class.
     */
    public static final String HTTP_GATEWAY_PROTOCOL_ID = "HTTP_GATEWAY";
    /**
     * Declares basePath as a string and separateBindToPort as a boolean, and marks both required.
     */
    public static final String VSM_SCHEMA = "{\"$schema\": \"http://json-schema.org/schema#\", \"type\":\"object\", \"properties\": {" +
            "    \"basePath\": {" +
            "        \"type\": \"string\"" +
            "    }, " +
            "    \"separateBindToPort\": {" +
            "        \"type\": \"boolean\"" +
            "    }, }, \"required\": [\"basePath\", \"separateBindToPort\"]}";
    /**
     * Declares a single optional boolean, applyRefererLogic, with no required list.
     */
    public static final String VSI_SCHEMA = "{\"$schema\": \"http://json-schema.org/schema#\", \"type\":\"object\", \"properties\": {" +
            "    \"applyRefererLogic\": {" +
            "        \"type\": \"boolean\"" +
            "    }}}";
    /**
     * Declares listenIp and targetHost as strings, listenPort and targetPort as integers, and
     * allowModifyHostHeader and deidentifyTxn as booleans; only listenPort, targetHost and
     * targetPort are required, so listenIp may be omitted.
     */
    public static final String RECORDING_SCHEMA = "{\"$schema\": \"http://json-schema.org/schema#\", " +
            "\"type\":\"object\", " +
            "\"properties\": {" +
            "    \"listenIp\": {" +
            "        \"description\": \"The IP address to listen on\", " +
            "        \"type\": \"string\"" +
            "    }, " +
            "    \"listenPort\": {" +
            "        \"description\": \"The port to listen on\"" +
            "        \"type\": \"integer\"" +
            "    }, " +
            "    \"targetHost\": {" +
            "        \"description\": \"Host where the live system is running\", " +
            "        \"type\": \"string\"" +
            "    }, " +
            "    \"targetPort\": {" +
            "        \"description\": \"Port where the live system is running\"" +
            "        \"type\": \"integer\"" +
            "    }, " +
            "    \"allowModifyHostHeader\": {" +
            "        \"description\": \"Specify if recorder can modify Host header\"" +
            "        \"type\": \"boolean\"" +
            "    }," +
            "    \"deidentifyTxn\": {" +
            "        \"description\": \"De-identify the transaction data\"" +
            "        \"type\": \"boolean\"" +
            "    }" +
            "}, " +
            "\"required\": [\"listenPort\", \"targetHost\", \"targetPort\"], }";
    private String name;
    private String version;
    private String recordingSchema;
    private String vsmSchema;
    private String vsiSchema;

    /**
     * Neither argument is checked, so either may be null.
     */
    public VSRecordingTransportProtocol(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Get the name of the protocol
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Get the version of the protocol
     *
     * @return String
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get the recording schema
     *
     * @return String
     */
    public String getRecordingSchema() {
        return RECORDING_SCHEMA;
    }

    /**
     * Get the VSM schema
     *
     * @return String
     */
    public String getVsmSchema() {
        return VSM_SCHEMA;
    }

    /**
     * Get the VSI schema
     *
     * @return String
     */
    public String getVsiSchema() {
        return VSI_SCHEMA;
    }
}
