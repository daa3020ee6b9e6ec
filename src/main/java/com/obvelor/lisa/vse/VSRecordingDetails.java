/*
 * Holds the state of one recording (name, id, status, dates, transport protocol, validation
 * messages, artifact generation parameters and two lists of data protocol configs) and converts it
 * to and from JSON. asJsonString writes the fields under the key constants below, and
 * MergeFromJsonString reads the same keys back into an existing instance, so the two must agree on
 * key names. Merging is not uniform: scalar fields are overwritten only when present, messages and
 * detected configs are appended, artifact parameters are replaced, applied configs are always
 * cleared and rebuilt, and an existing transport protocol is updated in place.
 * CreateFromJsonString and fromFile both merge into a fresh instance.
 */
package com.obvelor.lisa.vse;

import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VSRecordingDetails is a shared serializable object describing a recording, convertible to and from JSON.
 *
 */
public class VSRecordingDetails implements Serializable {
    /**
     * Set explicitly so Java serialization compares this value rather than one computed from the
     * class shape.
     */
    static private final long serialVersionUID = -5092596997533930132L;

    /**
     * Key names shared by asJsonString and MergeFromJsonString; renaming one stops JSON written
     * earlier from being read back.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CLASSNAME = "className";
    public static final String DESCRIPTION = "description";
    public static final String STATUS = "status";
    public static final String STATUS_DESCRIPTION = "statusDescription";
    public static final String CREATE_DATE = "createDate";
    public static final String MODIFY_DATE = "modifyDate";
    public static final String TRANSPORT_PROTOCOL = "transportProtocol";
    public static final String VALIDATION_MESSAGES = "validationMsgs";
    public static final String ARTIFACT_GENERATION = "artifactGeneration";
    public static final String DETECTED_DPH = "detectedDPH";
    public static final String APPLIED_DPH = "appliedDPH";
    public static final String REQUEST_DPH = "requestDPH";
    public static final String RESPONSE_DPH = "responseDPH";

    private static final Log log = LogFactory.getLog(VSRecordingDetails.class.getName());

    /**
     * Keys for the two per-entry flags written for each applied data protocol config.
     */
    public static final String IS_REQUEST = "isRequest";
    public static final String IS_RESPONSE = "isResponse";


    private String name;
    private String description;
    private TransportProtocolConfig transportProtocol;
    private int status;
    private String statusDescription;
    private String id;
    /**
     * messages and appliedDPH are created in the constructor and no shown method reassigns them,
     * so addMessage, resetMessages, addAppliedDPH, resetAppliedDPH and the request/response
     * filters use them without null checks.
     */
    private List<VSRecordingValidationMessage> messages;
    /**
     * Dates are held as ISO 8601 strings; the Date setters format through DateUtils and the parse
     * methods convert back.
     */
    private String createDate;
    private String modifyDate;
    private ArtifactGeneration artifactGenerationParams;
    /**
     * detectedDPH has a setter and so may be null; asJsonString then writes an empty array and
     * MergeFromJsonString creates a new list.
     */
    private List<DataProtocolConfig> detectedDPH;
    private List<DataProtocolConfig> appliedDPH;

    public VSRecordingDetails() {
        messages = new ArrayList<VSRecordingValidationMessage>();
        artifactGenerationParams = new ArtifactGeneration();
        detectedDPH = new ArrayList<DataProtocolConfig>();
        appliedDPH = new ArrayList<DataProtocolConfig>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Collections are written only under conditions: detectedDPH is always present (empty when
     * null), validationMsgs only when there is at least one message, and appliedDPH only when
     * non-empty, so a reader must treat missing keys as empty. On a JSONException the exception
     * message is returned in place of JSON.
     */
    public String asJsonString() {
        try {
            JSONObject json = new JSONObject().put(NAME, name)
                    .put(ID, id)
                    .put(DESCRIPTION, description)
                    .put(STATUS, status)
                    .put(STATUS_DESCRIPTION, statusDescription)
                    .put(CREATE_DATE, createDate)
                    .put(MODIFY_DATE, modifyDate);

            // add the transport protocol
            if (transportProtocol != null) {
                // The protocol's own version is passed as the recording format version, so a
                // protocol at version "1.0" is written with its config for "1.0".
                json.putOpt(TRANSPORT_PROTOCOL,
                        transportProtocol.asJSONObject(transportProtocol.getProtocolVersion()));
            }

            //add the detectedDPH
            if (detectedDPH == null) {
                json.put(DETECTED_DPH, new ArrayList());

            } else {
                List<JSONObject> jsonList = new ArrayList<JSONObject>(detectedDPH.size());
                for (DataProtocolConfig dpc : detectedDPH) {
                    jsonList.add(dpc.asJSONObject());
                }
                json.putOpt(DETECTED_DPH, jsonList);
            }

            // add the artifactgeneration params
            if (artifactGenerationParams != null) {
                json.putOpt(ARTIFACT_GENERATION,
                        artifactGenerationParams.asJSONObject());
            }

            // add messages
            if (messages != null && !messages.isEmpty()) {
                List<JSONObject> jsonList = new ArrayList<JSONObject>(messages.size());
                for (VSRecordingValidationMessage m : messages) {
                    jsonList.add(m.asJSONObject());
                }

                json.putOpt(VALIDATION_MESSAGES, jsonList);
            }

            //add the appliedDPH
            JSONArray appliedDPHArray = new JSONArray();
            // Applied configs are written field by field instead of through
            // DataProtocolConfig.asJSONObject, with null id, name and className turned into empty
            // strings; each entry carries only these five values.
            if (appliedDPH != null && !appliedDPH.isEmpty()) {
                for (DataProtocolConfig dph : appliedDPH) {
                    JSONObject dphJson = new JSONObject();
                    dphJson.put(ID, (dph.id != null) ? dph.id : "");
                    dphJson.put(NAME, (dph.name != null) ? dph.name : "");
                    dphJson.put(CLASSNAME, (dph.className != null) ? dph.className : "");
                    dphJson.put(IS_REQUEST, dph.isRequest);
                    dphJson.put(IS_RESPONSE, dph.isResponse);
                    appliedDPHArray.put(dphJson);
                }
                json.putOpt(APPLIED_DPH, appliedDPHArray);
            }

            // Indents each nested level by four spaces; toString calls this method, so printing a
            // details object gives the full JSON.
            return json.toString(4);

        } catch (JSONException je) {
            System.out.println("Exception creating json: " + je.getMessage());
            return je.getMessage();
        }
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setTransportProtocol(TransportProtocolConfig protocol) {
        this.transportProtocol = protocol;
    }

    public TransportProtocolConfig getTransportProtocol() {
        return transportProtocol;
    }

    public List<DataProtocolConfig> getDetectedDPH() {
        return detectedDPH;
    }

    public void setDetectedDPH(List<DataProtocolConfig> detectedDPH) {
        this.detectedDPH = detectedDPH;
    }

    /**
     * Converts the Date through a Calendar in the default time zone to ISO 8601 text via
     * DateUtils; the String overload stores whatever text it is given without checking its format.
     */
    public void setCreateDate(Date d) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(d);
        setCreateDate(DateUtils.ISO8601FromCalendar(cal));
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date d) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(d);
        setModifyDate(DateUtils.ISO8601FromCalendar(cal));
    }

    public ArtifactGeneration getArtifactGenerationParams() {
        return artifactGenerationParams;
    }

    public void setArtifactGenerationParams(ArtifactGeneration artifactGenerationParams) {
        this.artifactGenerationParams = artifactGenerationParams;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * Merges into a fresh instance, so every list starts empty and only keys present in the JSON
     * are set.
     */
    public static VSRecordingDetails CreateFromJsonString(String jsonData)
            throws JSONException {
        return MergeFromJsonString(new VSRecordingDetails(), jsonData);
    }

    /**
     * The text is parsed before details is touched, so malformed JSON throws without changes; any
     * later error is logged and rethrown, leaving details with whatever was merged before the
     * failure.
     */
    public static VSRecordingDetails MergeFromJsonString(VSRecordingDetails details, String jsonData)
            throws JSONException {
        JSONObject json = new JSONObject(jsonData);
        try {
            // Each scalar uses has() before optString or optInt, so a missing key leaves the
            // current value alone while a present key overwrites it.
            if (json.has(ID)) {
                details.setId(json.optString(ID));
            }
            if (json.has(NAME)) {
                details.setName(json.optString(NAME));
            }
            if (json.has(DESCRIPTION)) {
                details.setDescription(json.optString(DESCRIPTION));
            }
            if (json.has(STATUS)) {
                // optInt gives 0 when the value is not numeric, e.g. "status":"abc" sets status to
                // 0.
                details.setStatus(json.optInt(STATUS));
            }
            if (json.has(STATUS_DESCRIPTION)) {
                details.setStatusDescription(json.optString(STATUS_DESCRIPTION));
            }
            if (json.has(CREATE_DATE)) {
                details.setCreateDate(json.optString(CREATE_DATE));
            }
            if (json.has(MODIFY_DATE)) {
                details.setModifyDate(json.optString(MODIFY_DATE));
            }

            // de-serialize any new messages
            if (json.has(VALIDATION_MESSAGES)) {
                // Messages are appended to the existing list, not substituted, so merging the same
                // JSON twice leaves each message twice; getJSONArray throws if the key holds a
                // non-array.
                JSONArray msgs = json.getJSONArray(VALIDATION_MESSAGES);

                for (int i = 0; i < msgs.length(); i++) {
                    VSRecordingValidationMessage m = new VSRecordingValidationMessage();
                    m.initialize(msgs.getJSONObject(i));
                    details.addMessage(m);
                }
            }

            // de-serialize the transport protocol. If a transport protocol already exists, update the properties 
            // similarly to how a structure is updated.  
            //ex: {"transportProtocol":{"protocolId":"GENERIC_PROTO","protocolVersion":"1.0","protocolConfig":{}}}
            if (json.has(TRANSPORT_PROTOCOL)) {

                // protocol JSON 
                JSONObject updatedProto = json.optJSONObject(TRANSPORT_PROTOCOL);
                String protoId = null;
                String protoVersion = TransportProtocolConfig.UNKNOWN_PROTOCOL_VERSION;

                if (updatedProto != null) 
                {
                	if (updatedProto.has(TransportProtocolConfig.PROTOCOL_ID))
                	{
                		protoId = updatedProto.optString(TransportProtocolConfig.PROTOCOL_ID);
                	}
                	if (updatedProto.has(TransportProtocolConfig.PROTOCOL_VERSION))
                	{
                		protoVersion = updatedProto.optString(TransportProtocolConfig.PROTOCOL_VERSION);
                	}

                    // create a protocol unless details already has one configured
                    TransportProtocolConfig currentProto = details.getTransportProtocol();
                    // A protocol with a non-blank id is kept and only updated, whatever protocolId
                    // the JSON carries, and initialize then overwrites its id and version with the
                    // JSON values; otherwise a new one from the registry is stored, replacing any
                    // blank-id protocol.
                    if (currentProto == null || currentProto.getProtocolId() == null || currentProto.getProtocolId().trim().length() == 0) {
                    	// With no protocolId in the JSON, protoId stays null, the registry lookup
                    	// finds nothing and the details end up with no transport protocol; an id
                    	// absent from the registry has the same result.
                    	currentProto = TransportProtocolRegistry.CreateProtocol(protoId, protoVersion);
                    	details.setTransportProtocol(currentProto);
                    }
                    
                    // Skipped when the registry returned null, so an unknown id leaves no protocol
                    // rather than throwing.
                    if (currentProto != null) {
	                    // update the properties of the current protocol with the updated values
	                    currentProto.initialize(updatedProto);
                    }
                }
            }

            // deserialize any new artifact generation params
            if (json.has(ARTIFACT_GENERATION)) {
                JSONObject jsonArtifacts = json.optJSONObject(
                        ARTIFACT_GENERATION);
                if (jsonArtifacts != null) {
                    // Replaces the current parameters with a new object built only from this JSON;
                    // the old object is not merged into.
                    ArtifactGeneration params = new ArtifactGeneration();
                    params.initialize(jsonArtifacts);
                    details.setArtifactGenerationParams(params);
                }
            }

            // deserialize any new detectedDPH params
            if (json.has(DETECTED_DPH)) {
                JSONArray jsonDetectedDPH = json.getJSONArray(DETECTED_DPH);
                // Entries are appended to the existing list when there is one, so repeated merges
                // accumulate detected configs; a new list is made only when the field is null.
                List<DataProtocolConfig> dataProtocolConfigList = (details.getDetectedDPH() == null) ? new ArrayList<DataProtocolConfig>
                        (jsonDetectedDPH.length()) : details.getDetectedDPH();
                for (int i = 0; i < jsonDetectedDPH.length(); i++) {
                    dataProtocolConfigList.add(new DataProtocolConfig(jsonDetectedDPH.getJSONObject(i)));
                }
                details.setDetectedDPH(dataProtocolConfigList);
            }

            // replace the appliedDPH params with the ones in the json
            details.resetAppliedDPH();
            if (json.has(APPLIED_DPH)) {
            	JSONArray appliedDPH = json.getJSONArray(APPLIED_DPH);
                for (int i=0; i<appliedDPH.length(); i++)
                {
                	DataProtocolConfig dph = new DataProtocolConfig();
                	dph.initialize(appliedDPH.getJSONObject(i));
                	details.addAppliedDPH(dph);
                }
            }

        } catch (Throwable t) {
            log.error(t);
            throw t;
        }
        return details;
    }


    /**
     * Get recording details from the file
     *
     * @param file
     * @return VSRecordingDetails
     */
    public static VSRecordingDetails fromFile(File file) throws JSONException {
        // FileReader decodes with the platform default charset; I/O failures become a
        // RuntimeException naming the file, while JSON errors pass through as JSONException.
        try (FileReader reader = new FileReader(file)) {
            String fileContents = IOUtils.toString(reader);
            return CreateFromJsonString(fileContents);
        } catch (IOException e) {
            throw new RuntimeException("Error creating VSRecordingDetails from file=" + file, e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Parse createDate to a date
     *
     * @return createDate as Date
     */
    public Date parseCreateDate() throws ParseException {
        // Relies on createDate holding text that DateUtils can parse back, such as that written by
        // setCreateDate(Date).
        return DateUtils.ISO8601toCalendar(this.createDate).getTime();
    }

    /**
     * Parse modifyDate to a date
     *
     * @return modifyDate as Date
     */
    public Date parseModifyDate() throws ParseException {
        return DateUtils.ISO8601toCalendar(this.modifyDate).getTime();
    }

    /**
     * Add a validation message
     *
     * @param msg
     */
    public void addMessage(VSRecordingValidationMessage msg) {
        // Null messages are dropped so serialization can call asJSONObject on every element
        // without checks.
        if (msg != null) {
            messages.add(msg);
        }
    }

    /**
     * Reset the validation messages
     */
    public void resetMessages() {
        messages.clear();
    }

    /**
     * Get the messages for the recording
     *
     * @return List<VSRecordingValidationMessage>
     */
    public List<VSRecordingValidationMessage> getMessages() {
        return messages;
    }

    /**
     *
     * Add a DPH
     * @param dph
     */
    public void addAppliedDPH(DataProtocolConfig dph) {
        if (dph != null) {
        	appliedDPH.add(dph);
        }
    }

    /**
     * Reset the DPH
     */
    public void resetAppliedDPH() {
        appliedDPH.clear();
    }

    /**
     * Get the applied dph
     *
     * @return List<DataProtocolConfig>
     */
    public List<DataProtocolConfig> getAppliedDPH()
    {
        return appliedDPH;
    }

    /**
     * Get the applied dph applicable for requests
     *
     * @return List<DataProtocolConfig>
     */
    public List<DataProtocolConfig> getRequestDPH()
    {
        // Each call builds a new list, so changing it does not affect appliedDPH; a config flagged
        // both isRequest and isResponse appears here and in getResponseDPH.
        List<DataProtocolConfig> appliedReqDPH = new ArrayList<DataProtocolConfig>();

        for (DataProtocolConfig config : this.appliedDPH)
        {
            if (config.isRequest)
            {
                appliedReqDPH.add(config);
            }
        }

        return appliedReqDPH;
    }

    /**
     * Get the applied dph applicable for responses
     *
     * @return List<DataProtocolConfig>
     */
    public List<DataProtocolConfig> getResponseDPH()
    {
        List<DataProtocolConfig> appliedRspDPH = new ArrayList<DataProtocolConfig>();

        for (DataProtocolConfig config : this.appliedDPH)
        {
            if (config.isResponse)
            {
                appliedRspDPH.add(config);
            }
        }

        return appliedRspDPH;
    }    
    
    /**
     *
     * @return json string
     */
    @Override
    public String toString() {
        return asJsonString();
    }

    /**
     * Returns true if a recording is recordable (if the protocol is recordable)
     *
     * @return boolean
     */
    public boolean isRecordable() {
        // Needs a protocol, a name and an id that are not empty by StrUtil.isEmpty, and the
        // protocol's own isRecordable; with no protocol the answer is false at once.
        if (transportProtocol != null) {
            return !StrUtil.isEmpty(name) && !StrUtil.isEmpty(id) && transportProtocol.isRecordable();
        }
        return false;
    }
}
