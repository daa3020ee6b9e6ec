/*
 * Backs the string pattern editor. It reads built-in patterns from the test registry, loads and
 * saves user-defined patterns as a persistent preference, and produces sample output for an
 * expression. A typical edit reads getCustomPatterns, lets the user change rows, then passes them
 * to saveCustomPatterns, which filters them through validatePatternsAndRemoveEmptyRows before
 * storing.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.text.StringGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class ViewPatternModel {

  private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

  private static final String LISA_PATTERNS_STRINGGENERATOR_TYPES = "lisa.patterns.stringgenerator.types";

  public static final String PATTERN_HELPER_TEXT = ModuleCore.resources.get("autogen.ViewPropertyModel.str.0", new String[0]);

  public List<StringGeneratorPattern> getBuiltinPatterns() {
    // If the registry lookup throws any exception, this immutable empty list is the result. On
    // success, a new mutable copy of the registry's list is returned.
    List<StringGeneratorPattern> list = Collections.emptyList();

    try {
      List<StringGeneratorPattern> s = Environment.getTestRegistry().getBuiltInPatterns();
      list = new ArrayList<StringGeneratorPattern>(s);
    } catch (Exception e) {
    }
    return list;
  }

  public static List<StringGeneratorPattern> getCustomPatterns() {
    List<StringGeneratorPattern> customPatterns =
        (List<StringGeneratorPattern>)LisaPrefs.getPersistentPref(ViewPatternModel.LISA_PATTERNS_STRINGGENERATOR_TYPES);

    // A new list is returned on every call, so callers can add or remove rows without changing the
    // list object kept in the preferences.
    ArrayList<StringGeneratorPattern> list = new ArrayList<StringGeneratorPattern>();

    // return one empty entry as a place holder if there are no custom patterns in the prefs
    if ((customPatterns == null) || (customPatterns.size() == 0)) {
      // The placeholder has only blank fields, so validatePatternsAndRemoveEmptyRows drops it
      // again on save.
      list.add(new StringGeneratorPattern("", "", ""));
    } else {
      // copy the values from the prefs
      list.addAll(customPatterns);
    }

    return list;
  }

  /**
   * Returns a new list holding only rows whose name, pattern and category are all non-null and not
   * blank after trimming; a null argument yields an empty list. Bad rows are gathered first and
   * removed afterwards, because removing them inside the for-each loop would throw
   * ConcurrentModificationException.
   */
  public static List<StringGeneratorPattern> validatePatternsAndRemoveEmptyRows(List<StringGeneratorPattern> patterns) {

    List<StringGeneratorPattern> patternsList = new ArrayList<StringGeneratorPattern>();
    if (patterns != null)
      patternsList.addAll(patterns);
    
    List<StringGeneratorPattern> removalList = new ArrayList<StringGeneratorPattern>();
    for (StringGeneratorPattern pattern : patternsList) {
      if ((pattern.getName() == null) || (pattern.getName().trim().length() < 1) || (pattern.getPattern() == null)
          || (pattern.getPattern().trim().length() < 1) || (pattern.getCategory() == null)
          || (pattern.getCategory().trim().length() < 1)) {
        removalList.add(pattern);
      }
    }
    patternsList.removeAll(removalList);
    
    return patternsList;
  }

  public static void saveCustomPatterns(List<StringGeneratorPattern> patterns) {

    if ((patterns == null) || (patterns.size() <= 0)) {
      // delete the key if there are no custom patterns to store
      LisaPrefs.removePersistentPref(ViewPatternModel.LISA_PATTERNS_STRINGGENERATOR_TYPES);
    } else {

      List<StringGeneratorPattern> validList = ViewPatternModel.validatePatternsAndRemoveEmptyRows(patterns);
      
      // When every row is blank or incomplete, nothing is written, so the previously stored
      // patterns stay in the preferences.
      if((validList == null) || (validList.size() <= 0)){
        return;
      }
      
      LisaPrefs.removePersistentPref(ViewPatternModel.LISA_PATTERNS_STRINGGENERATOR_TYPES);
      LisaPrefs.setPersistentPref(ViewPatternModel.LISA_PATTERNS_STRINGGENERATOR_TYPES, (Serializable)validList);
    }
  }

  /**
   * A syntax error in the expression becomes the example text instead of being thrown.
   */
  public static String getPatternExample(String expression) {
    String example = "";
    try {
      example = new StringGenerator(expression).generate();
    } catch (PatternSyntaxException e) {
      example = e.getMessage();
    }

    return example;
  }

  /**
   * For name N and pattern P, the text parsed is {{=[:N:P]}}. It is expanded through a throwaway
   * TestExec over an empty TestCase.
   */
  public static String getBuiltInPatternExample(String name, String pattern) {
    String result = ViewPatternModel.getSelectedExpression(name, pattern);

    TestExec testExec = new TestExec(new TestCase(), "", null, 0, 0);
    return testExec.parseInState(result);
  }

  @NonNls
  public static String getSelectedExpression(String name, String pattern) {
    return "{{=[:" + name + ":" + pattern + "]}}";
  }
}
