/*
 * Sets the fixed REST id and display name on the inherited data-protocol configuration when
 * constructed; all other behaviour is inherited.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

public class RestDataProtocolConfig extends DataProtocolConfig {

    @NonNls
    public static final String PROTOCOL_NAME = "REST Data Protocol Handler";
    @NonNls
    public static final String PROTOCOL_ID = "REST";

    public RestDataProtocolConfig() {
        this.setId(PROTOCOL_ID);
        this.setName(PROTOCOL_NAME);
    }
}
