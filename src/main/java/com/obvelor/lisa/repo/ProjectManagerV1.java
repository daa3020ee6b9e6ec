/*
 * Places virtual service models in "VServices" and keeps the staging, suite, subprocess and audit
 * document folders at the project root. In this layout each of these four folders has the same
 * name as its document kind, because every directory getter returns the matching name getter's
 * result.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.annotations.NonNls;

/**
 * LISA Project manager V1
 */
public class ProjectManagerV1 extends ProjectManager {
@NonNls public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved"; //$NON-NLS-1$

  @Override
  public String getVSModelDir() {
    return "VServices"; //$NON-NLS-1$
  }

  @Override
  public String getStagingDocDir() {
    return getStagingDocName();
  }

  @Override
  public String getSuiteDir() {
    return getSuiteName();
  }

  @Override
  public String getSubprocessesDir() {
    return getSubprocessesName();
  }

  @Override
  public String getAuditDocDir() {
    return getAuditDocName();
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
