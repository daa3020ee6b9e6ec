package com.obvelor.lisa.asset.service;

import com.obvelor.lisa.test.LisaException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asset that is able to write its definition in JSON
 */
public interface IWriteToJson {

    /**
     * Write the definition of itself in JSON
     * 
     * @return
     * @throws LisaException
     */
    JSONObject writeToJson() throws LisaException, JSONException;

    /**
     * Returns the JSON schema definition of itself.
     * 
     * @return
     * @throws JSONException
     */
    JSONObject getJsonSchema() throws JSONException;
}
