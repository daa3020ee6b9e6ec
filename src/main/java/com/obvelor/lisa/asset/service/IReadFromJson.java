package com.obvelor.lisa.asset.service;

import com.obvelor.lisa.test.LisaException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IWriteToJson} that is also able to read itself from json
 */
public interface IReadFromJson extends IWriteToJson {

    /**
     * Read from json
     * 
     * @param jso
     * @throws LisaException
     */
    void readFromJson(JSONObject jso) throws LisaException, JSONException;
}
