/*
 * A compact data set controller that, once its target is set, copies the data set's name into the
 * propKey parameter when that parameter is still blank.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.HashMap;

/**
 * Controller for CounterDataSetEditor
 *
 */
public class CounterDataSetController extends DataSetController {

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.editor.CounterDataSetController";

  private static final HashMap emptyMap = new HashMap<>();

 /**
  * defaults the propKey parameter to the data set name
  */
 @Override
 public void setEditorTarget(TestCaseInfo tc, TestNodeInfo parNode) {
   // The superclass call comes first so that getName and getParameters reflect the new target
   // before the default is applied.
   super.setEditorTarget(tc, parNode);
   if (!StrUtil.isEmpty(getName())) {
     final ParameterList parameterList = getParameters();
     final Parameter parameter = parameterList.getParameter("propKey");
     // Only a blank value is replaced, so a propKey the user already entered survives
     // re-targeting.
     if (StrUtil.isEmpty(parameter.getValue())) {
       parameter.setValue(getName());
     }
   }
 }


 @Override
 public boolean isEditorCompact() {
   return true;
 }

}
