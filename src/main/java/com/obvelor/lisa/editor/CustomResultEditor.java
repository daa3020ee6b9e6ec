package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.Assertion;

import java.util.List;

/**
 * Base class for custom result editors.
 */
public abstract class CustomResultEditor extends CustomEditor {
  
  /**
   * Sets the result information that this editor works on.
   * @param tstasrts list of assertions
   * @param rtni  Result Info
   * @param ac Assert Controller that was used to create this node, or null
   */
  public abstract void setResultInfo(List tstasrts, TestNodeInfo rtni, AssertControllerBase ac);
  
  /**
   * Migrate the legacy result node
   * to this node.
   * @param ass node to be migrated
   */
  public abstract void migrate(Assertion ass);
  
}
