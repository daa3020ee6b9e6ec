/*
 * Post-step filter that, when the feature check passes, pulls an Integrator out of the execution's
 * last response and hands it, with the execution, to the inherited postFilter. Otherwise it
 * returns false and does nothing.
 */
package com.obvelor.lisaint.webservice;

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

@Filter(
  nameKey = "editor.filteri.instsoap", //$NON-NLS-1$
  descriptionKey = "editor.filteri.instsoap", //$NON-NLS-1$
  moduleKey = "com.obvelor.lisa.core.ModuleLegacy", //$NON-NLS-1$
  category = {},
  controller = "com.obvelor.lisa.editor.FilterController", //$NON-NLS-1$
  editor = "com.obvelor.lisa.editor.DefaultFilterEditor", //$NON-NLS-1$
  status = TestObjectStatus.ARCHIVED
)
public class WebserviceFilter extends LisaIntFilterBase {
  
  /**
   * logger.
   */
  private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.webservice.WebserviceFilter"); //$NON-NLS-1$
 
  /**
   * Get the type.
   * @return a string. 
   */
  @Override
  public String getTypeName() {
    return ModuleLegacy.resources.get("editor.filteri.instsoap", new String[0]); //$NON-NLS-1$
  }

  @Override
  public boolean subPostFilter(TestExec exe) throws TestRunException {
    // Returns false before the response is read when the feature check fails, so no lookup or
    // logging happens.
    if (!FeatureMatrix.canLisaInt()) {return false;}
    LOGGER.debug("Looking for SOAP integration in the response."); //$NON-NLS-1$
    // Only the last response of the execution is searched, and a null result means that response
    // carried no integration data.
    Integrator inteGen = PathfinderOneSupport.getPF1IntegratorFromResponse(exe.getLastResponse());
    if (inteGen == null) {
      LOGGER.debug("We did not get an Integrator in the response,  we do nothing."); //$NON-NLS-1$
      return false;
    }

    // The child count is worked out only when debug logging is on, so the extra traversal costs
    // nothing otherwise.
    if (LOGGER.isDebugEnabled()) {
      inteGen.getCurTrans().getChildIntegrators().size();
      int ch = inteGen.getCurTrans().getChildren().size();
      LOGGER.debug("Found SOAP integration in response with " + ch + " children"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    // The inherited postFilter's result becomes this filter's result.
    return postFilter(exe, inteGen);
  }
}
