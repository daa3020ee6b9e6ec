/*
 * Abstract base for parameter tree nodes whose children keep an order; subclasses add, delete and
 * reorder children and report the index of a setter call.
 */
package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.test.TestExec;

public abstract class DTHasOrdinals extends DTObject {

  protected DTHasOrdinals(DTObject parent, Call getter, TestExec testExec) {
    super(parent, getter, testExec);
  }

  public abstract void addOne(DTObject obj) throws DynExecEx;

  public abstract void deleteOne(DTObject obj);

  public abstract int getIndexOf(Call setter);

  public abstract void moveUp(DTObject obj);

  public abstract void moveDown(DTObject obj);
}
