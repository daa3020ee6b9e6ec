/*
 * Reads an Integrator from the last dynamic response object kept in the test state and, when one
 * is found, runs the shared post-filter processing on it. It returns false without processing if
 * the integration feature is off, no response object is stored, or no Integrator can be taken from
 * it.
 */
package com.obvelor.lisaint.jms;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.PathfinderOneSupport;

import org.apache.log4j.Logger;

/**
 * Customizable Filter for the Messages
 *
 */
@Filter(
        nameKey = "editor.filteri.instjms",
        descriptionKey = "editor.filteri.instjms",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
        category = {},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
        status = TestObjectStatus.ARCHIVED
        )
public class JmsFilter extends LisaIntFilterBase {
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.jms.JmsFilter");

    @Override
    public String getTypeName() {
		return ModuleLegacy.resources.get("editor.filteri.instjms", new String[0]);
	}

    @Override
    public boolean subPostFilter(TestExec testExec) throws TestRunException {
        if (!FeatureMatrix.canLisaInt()) return false;

        LOGGER.debug("Looking for JMS integration property in the message.");
        // The state key lisa.lastDynObj must be set earlier in the same run; a missing entry means
        // no work is done.
        Object lastRespObj = testExec.getStateObject("lisa.lastDynObj");
        if (lastRespObj == null) {
            LOGGER.debug("We did not get an Integrator in the response,  we do nothing.");
            return false;
        }
        // Null means the stored response carried no usable Integrator.
        Integrator i = PathfinderOneSupport.getPF1IntegratorFromResponse(lastRespObj);
        if (i == null) {
        	return false;
        }
        return postFilter(testExec, i);
    }
}
