/*
 * Places virtual service models in "VirtualServices" and puts the staging, suite, subprocess and
 * audit document folders under "Tests/". The names are the same as in ProjectManagerV1, and each
 * directory getter adds the prefix to its name getter, so getSuiteDir gives "Tests/Suites".
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.annotations.NonNls;

/**
 * LISA Project manager v2
 */
public class ProjectManagerV2 extends ProjectManager {

@NonNls public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved"; //$NON-NLS-1$

  @Override
  public String getVSModelDir() {
    return "VirtualServices"; //$NON-NLS-1$
  }

  @Override
  public String getStagingDocDir() {
    return "Tests/" + getStagingDocName(); //$NON-NLS-1$
  }

  @Override
  public String getSuiteDir() {
    return "Tests/" + getSuiteName(); //$NON-NLS-1$
  }

  @Override
  public String getSubprocessesDir() {
    return "Tests/" + getSubprocessesName(); //$NON-NLS-1$
  }

  @Override
  public String getAuditDocDir() {
    return "Tests/" + getAuditDocName(); //$NON-NLS-1$
  }

  @Override
  public String getStagingDocName() {
    return "StagingDocs"; //$NON-NLS-1$
  }

  @Override
  public String getSuiteName() {
    return "Suites"; //$NON-NLS-1$
  }

  @Override
  public String getSubprocessesName() {
    return "Subprocesses"; //$NON-NLS-1$
  }

  @Override
  public String getAuditDocName() {
    return "AuditDocs"; //$NON-NLS-1$
  }

}
