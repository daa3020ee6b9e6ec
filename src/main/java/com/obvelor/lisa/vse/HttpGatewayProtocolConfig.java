/*
 * Holds the settings of the HTTP_GATEWAY protocol: a recording endpoint, a target endpoint and two
 * boolean flags. It also reports whether these settings are complete enough to record. initConfig
 * fills the fields from JSON, and getConfigProperties writes them back; each endpoint serializes
 * its own part through HttpEndpointConfig. Validation, keystore export and local-port reporting
 * each pass through to whichever endpoints are set. The suggested listen port is read from and
 * written to the recording endpoint, which is created on demand if it is missing.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the protocol information for the HTTP_GATEWAY protocol.
 */

public class HttpGatewayProtocolConfig extends TransportProtocolConfig implements TargetValidation, LocalPortUsage,
        ListenPortSuggest {

    private static final long serialVersionUID = -5307337490283958430L;

    @NonNls
    public static final String PROTOCOL_NAME = "HTTP_GATEWAY";
    @NonNls
    public static final String PROTOCOL_VERSION = "1.0";

    @NonNls
    private static final String RECORDING_ENDPOINT = "recordingEndpoint";
    @NonNls
    private static final String TARGET_ENDPOINT = "targetEndpoint";

    @NonNls
    private static final String ALLOW_MODIFY_HOST_HEADER = "allowModifyHostHeader";
    @NonNls
    private static final String DEIDENTIFY_TXN = "deidentifyTxn";

    private static final Log log = LogFactory.getLog(HttpGatewayProtocolConfig.class.getName());

    private boolean allowModifyHostHeader;
    private boolean deidentifyTxn;

    private HttpEndpointConfig recordingEndpoint;
    private HttpEndpointConfig targetEndpoint;

    /**
     * The protocol id and version are set on the superclass here, so isRecordable and getResource
     * see HTTP_GATEWAY unless a caller changes it later.
     */
    public HttpGatewayProtocolConfig() {
        setProtocolId(PROTOCOL_NAME);
        setProtocolVersion(PROTOCOL_VERSION);
    }

    /**
     * @return the allowModifyHostHeader
     */
    public boolean isAllowModifyHostHeader() {
        return allowModifyHostHeader;
    }

    /**
     * @param allowModifyHostHeader the allowModifyHostHeader to set
     */
    public void setAllowModifyHostHeader(boolean allowModifyHostHeader) {
        this.allowModifyHostHeader = allowModifyHostHeader;
    }

    /**
     * @return the deidentifyTxn
     */
    public boolean isDeidentifyTxn() {
        return deidentifyTxn;
    }

    /**
     * @param deidentifyTxn the deidentifyTxn to set
     */
    public void setDeidentifyTxn(boolean deidentifyTxn) {
        this.deidentifyTxn = deidentifyTxn;
    }

    public HttpEndpointConfig getRecordingEndpoint() {
        return recordingEndpoint;
    }

    public void setRecordingEndpoint(HttpEndpointConfig val) {
        recordingEndpoint = val;
    }

    public HttpEndpointConfig getTargetEndpoint() {
        return targetEndpoint;
    }

    public void setTargetEndpoint(HttpEndpointConfig val) {
        targetEndpoint = val;
    }

    @Override
    public boolean isRecordable() {
        // Needs a protocol id, a target with a host and a positive port, and a recording endpoint
        // with a positive port. The recording host is not checked, so a recording endpoint with
        // only a port, as setSuggestedListenPort creates, is enough.
        return StrUtil.isNotEmpty(getProtocolId()) && targetEndpoint != null && StrUtil.isNotEmpty(targetEndpoint.getHost()) && targetEndpoint.getPort() > 0
                && recordingEndpoint != null && recordingEndpoint.getPort() > 0;
    }

    @Override
    public String getResource() {
        // A missing endpoint shows as an empty host and port -1, so a config with neither endpoint
        // set renders as "HTTP_GATEWAY: :-1 -> :-1".
        String recHost = recordingEndpoint == null ? "" : recordingEndpoint.getHost();
        int recPort = recordingEndpoint == null ? -1 : recordingEndpoint.getPort();
        String tarHost = targetEndpoint == null ? "" : targetEndpoint.getHost();
        int tarPort = targetEndpoint == null ? -1 : targetEndpoint.getPort();
        return getProtocolId() + ": " + recHost + ":" + recPort + " -> " + tarHost + ":" + tarPort;
    }

    @Override
    public String asJSONString(String version) throws JSONException {
        JSONObject json = getConfigProperties(version);
        return json.toString();
    }

    @Override
    protected JSONObject getConfigProperties(String version) throws JSONException {
        // Both flags are always written. putOpt skips null values, so an unset endpoint leaves no
        // key, and initConfig then keeps whatever endpoint it already has.
        JSONObject json = new JSONObject();
        json.put(ALLOW_MODIFY_HOST_HEADER, allowModifyHostHeader) //
                .put(DEIDENTIFY_TXN, deidentifyTxn) //
                .putOpt(RECORDING_ENDPOINT, recordingEndpoint == null ? null : recordingEndpoint.toJSONObject()) //
                .putOpt(TARGET_ENDPOINT, targetEndpoint == null ? null : targetEndpoint.toJSONObject()) //
        ;

        return json;
    }

    @Override
    public void initConfig(JSONObject json) throws JSONException {
        // Only keys that are present are applied; absent keys keep their current values. An
        // endpoint key whose value is not a JSON object is ignored, which leaves the existing
        // endpoint in place.
        if (json == null) {
            return;
        }

        if (json.has(ALLOW_MODIFY_HOST_HEADER)) {
            setAllowModifyHostHeader(json.optBoolean(ALLOW_MODIFY_HOST_HEADER));
        }
        if (json.has(DEIDENTIFY_TXN)) {
            setDeidentifyTxn(json.optBoolean(DEIDENTIFY_TXN));
        }

        if (json.has(RECORDING_ENDPOINT)) {
            JSONObject jsonObj = json.optJSONObject(RECORDING_ENDPOINT);
            if (jsonObj != null) {
                // The recording endpoint is built with false and the target with true;
                // setSuggestedListenPort also uses false when it creates a recording endpoint.
                HttpEndpointConfig recPt = new HttpEndpointConfig(false);
                recPt.initialize(jsonObj);
                setRecordingEndpoint(recPt);
            }
        }

        if (json.has(TARGET_ENDPOINT)) {
            JSONObject jsonObj = json.optJSONObject(TARGET_ENDPOINT);
            if (jsonObj != null) {
                HttpEndpointConfig recPt = new HttpEndpointConfig(true);
                recPt.initialize(jsonObj);
                setTargetEndpoint(recPt);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the two flags and the two endpoints; the protocol id, the version and
        // other superclass state take no part, matching hashCode.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HttpGatewayProtocolConfig that = (HttpGatewayProtocolConfig) o;

        if (allowModifyHostHeader != that.allowModifyHostHeader) {
            return false;
        }
        if (deidentifyTxn != that.deidentifyTxn) {
            return false;
        }
        if (recordingEndpoint != null ? !recordingEndpoint.equals(that.recordingEndpoint) : that.recordingEndpoint != null) {
            return false;
        }
        return targetEndpoint != null ? targetEndpoint.equals(that.targetEndpoint) : that.targetEndpoint == null;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. With both flags false and no
        // endpoints, the steps give 1237, then 39584, then 1227104, then 38040224.
        int result = Boolean.valueOf(allowModifyHostHeader).hashCode();
        result = 31 * result + Boolean.valueOf(deidentifyTxn).hashCode();
        result = 31 * result + (recordingEndpoint != null ? recordingEndpoint.hashCode() : 0);
        result = 31 * result + (targetEndpoint != null ? targetEndpoint.hashCode() : 0);
        return result;
    }

    private int validatedHashcode;

    /**
     * Performs some pre-validation checks of the target and recording endpoints
     * @return messages describing the problems found with the connection.
     */
    @Override
    public List<VSRecordingValidationMessage> validateTarget() {
        // Target messages come before recording messages, and an unset endpoint adds nothing, so
        // with neither endpoint set the list is empty.
        List<VSRecordingValidationMessage> msgs = new ArrayList<>();
        if (targetEndpoint != null) {
            msgs.addAll(targetEndpoint.validate());
        }
        if (recordingEndpoint != null) {
            msgs.addAll(recordingEndpoint.validate());
        }
        return msgs;
    }

    public void updateLocalKeystores(File keystoreDir)
            throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // Get all endpoints that might have keystore info
        HttpEndpointConfig rec = getRecordingEndpoint();
        // The recording endpoint is handled first; if it throws, the exception propagates before
        // the target's keystore is touched.
        if (rec != null) {
            rec.updateLocalKeystore(keystoreDir);
        }
        HttpEndpointConfig tgt = getTargetEndpoint();
        if (tgt != null) {
            tgt.updateLocalKeystore(keystoreDir);
        }
    }

    @Override
    public int getSuggestedListenPort() {
        // Reports 0 when there is no recording endpoint, which getLocalPortsUsed treats as no port
        // in use.
        return recordingEndpoint == null ? 0 : recordingEndpoint.getPort();
    }

    @Override
    public void setSuggestedListenPort(int port) {
        // Creates the recording endpoint lazily with only its port set, so it can exist without a
        // host.
        if (recordingEndpoint == null) {
            recordingEndpoint = new HttpEndpointConfig(false);
        }
        recordingEndpoint.setPort(port);
    }


    @Override
    public List<Integer> getLocalPortsUsed() {
        // Holds at most one port, the recording port, and only when it is positive; 0 or a
        // negative port gives an empty list.
        List<Integer> used = new ArrayList<>();
        if (getSuggestedListenPort() > 0) {
            used.add(getSuggestedListenPort());
        }
        return used;
    }
}
