package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.List;

/**
 * Pairs one recorded request with its responses; the list is stored as given, not copied.
 */
public class VSRecordedTransaction implements Serializable
{
    private long id;
    private VSRecordedRequest request;
    private List<VSRecordedResponse> responses;
    /**
     * Creation time in milliseconds, as the getter's documentation describes.
     */
    private long createTime;

    public VSRecordedTransaction(long id, long createTime, VSRecordedRequest request, List<VSRecordedResponse> responses)
    {
        this.id = id;
        this.request = request;
        this.responses = responses;
        this.createTime = createTime;
    }

    /**
     * get the recording id
     *
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * get the request
     *
     * @return VSRecordedRequest
     */
    public VSRecordedRequest getRequest() {
        return request;
    }

    /**
     * get the responses
     *
     * @return List<VSRecordedResponse>
     */
    public List<VSRecordedResponse> getResponses() {
        return responses;
    }

    /**
     * get the create time ms
     *
     * @return long
     */
    public long getCreateTime() {
        return createTime;
    }
}
