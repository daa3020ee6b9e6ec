package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;

/**
 * Spec that can render its value as readable text.
 */
public interface SpecDisplayParameter {

    /**
     * Returns a read friendly value of this parameter.
     *
     * @param origin
     * @return
     * @throws LisaException
     */
    public String getDisplayValue(AssetContext origin) throws LisaException;
}
