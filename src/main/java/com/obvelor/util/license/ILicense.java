package com.obvelor.util.license;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

/**
 * Serializable, so implementations must keep their fields serializable and keep the serialized
 * form compatible wherever licenses are stored or sent.
 */
public interface ILicense extends Serializable {

    /**
     * Zero means valid and every invalid cause is negative, so callers can test the sign of
     * getNotValidCause instead of comparing each code.
     */
    public static final int INVALID_CAUSE_VALID = 0;
    public static final int INVALID_CAUSE_TAMPERED = -1;
    public static final int INVALID_CAUSE_PAST_VALID_UNTIL_DATE = -2;
    public static final int INVALID_CAUSE_NOT_LICENSED_FOR_VERSION = -3;

    /**
     * sets a license ID
     */
    void setId(String id);

    /**
     * get the license ID
     */
    String getId();


    void setCompany(String company);

    String getCompany();

    void setContact(String contact);

    String getContact();

    void setProduct(String product);

    String getProduct();

    void setIssueDate(Date issueDate);

    Date getIssueDate();

    void setValidUntilDate(Date validUntilDate);

    Date getValidUntilDate();

    /**
     * determine if this License is invalid for any reason
     * <p>
     * This method returns a code indicating the reason the license is invalid
     * if the license is indeed invalid.
     *
     * @param today       of type Date
     * @param productCode of type String
     * @return int - will return the valid reason code if the license is valid otherwise one of:
     *         <UL>
     *         <LI>INVALID_CAUSE_TAMPERED</LI>
     *         <LI>INVALID_CAUSE_PAST_VALID_UNTIL_DATE</LI>
     *         <LI>INVALID_CAUSE_NOT_LICENSED_FOR_VERSION</LI>
     *         </UL>
     */
    int getNotValidCause(Date today, String productCode);

    /**
     * determine if this License is valid
     */
    boolean isLicenseValid(Date today);

    /**
     * determine if this License is valid for the given product code
     */
    boolean isLicenseValid(Date today, String productCode);

    /**
     * return the number of days remaining on this license
     */
    int getDaysUntilExpires(Date today);

    void setType(String type);

    String getType();

    // other helper license methods that give easier access to certain terms of the license

    boolean isNonCommerical();

    /**
     * The type string is given along with the count; getMaxResourcesLabel and getMaxResources read
     * back the two halves.
     */
    void setMaxResources(String type, int maxResCnt);

    String getMaxResourcesLabel();

    int getMaxResources();

    void setMaxVirtualServices(int maxVirtualServiceCnt);

    void setMaxVirtualTransCount(int maxVirtualTransCnt);

    int getMaxVirtualServices();

    int getMaxVirtualTransCount();

    void setVersions(String versions);

    String getVersions();

    void setActivations(int activations);

    int getActivations();

    boolean isVersionSupported(String version);

    /**
     * A custom term is stored under two keys, but getCustomLicenseTerm looks it up by the first
     * argument only.
     */
    void setCustomLicenseTerm(String background, String id, String value);

    String getCustomLicenseTerm(String background);

    Enumeration allLicenseTerms();

    /**
     * The Runnable is handed in by the caller so that this license decides when to run it.
     */
    void ensureUniqueSerial(Runnable selfDestruct);

    String toXml() throws Exception;

}
