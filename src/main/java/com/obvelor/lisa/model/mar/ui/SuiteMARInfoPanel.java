package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Project;

import java.io.File;

/**
 * Used for creating or editing SuiteMARInfos
 */
public final class SuiteMARInfoPanel extends BaseMARInfoPanel {
   /**
    * @param project the project the MARInfo belongs to
    * @param testCaseFile the suite file
    */
   public SuiteMARInfoPanel(Project project,
                            File testCaseFile) {
      // testCaseFile is the suite file despite the parameter name.
      super(project,
            testCaseFile);
   }

   /**
    * {@inheritDoc}
    * @see BaseMARInfoPanel#getMARInfoType()
    */
   protected final ModelArchiveInfoType getMARInfoType() {
      return ModelArchiveInfoType.SUITE;
   }

   /**
    * {@inheritDoc}
    * @see BaseMARInfoPanel#getPrimaryAssetLabelKey()
    */
   protected final String getPrimaryAssetLabelKey() {
      return "mar.suite";
   }

   /**
    * {@inheritDoc}
    * @see BaseMARInfoPanel#createMARInfo()
    */
   public final ModelArchiveInfo createMARInfo() {
      // Only the suite and configuration names go into the new MARInfo; the SUITE type comes from
      // the factory call.
      String suite = getPrimaryAssetName();
      String configuration = getConfigurationName();

      return ModelArchiveInfo.createSuiteMARInfo(suite,
                                                 configuration);
   }
}
