/*
 * Holds the class name of a test object together with the class names of its editor controller and
 * view, and resolves a display name for the type on first request. getTypeName caches its result
 * in typeName. It tries the TestObjectInfo resource keys first, then a NamedType instance of the
 * class, and falls back to the raw class name. The setters replace any field, including that
 * cached name.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.extensions.util.TestObjectUtil;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedType;

public class Intersection {

  private String typeName;
  private String tcClassName;
  private String editorControllerClass;
  private String editorViewClass;

  public Intersection(String tcClassName, String editorControllerClass, String editorViewClass) {
    this.tcClassName = tcClassName;
    this.editorControllerClass = editorControllerClass;
    this.editorViewClass = editorViewClass;
  }

  public String getTypeName() {
    // Resolved once; after that the cached value is returned, so a later setTcClassName has no
    // effect on it unless setTypeName(null) clears it first.
    if (typeName == null) {
      try {
        TestObjectInfo tei = TestObjectUtil.getTestObjectInfo(tcClassName);
        if (null != tei) {
          typeName = Resources.get(tei.getModuleKey(), tei.getNameKey());
        } else {
          // Without TestObjectInfo, the class is loaded through the environment class loader and
          // created with its no-argument constructor, so it has to implement NamedType.
          Class c = Environment.getClassLoader().loadClass(tcClassName);
          NamedType nt = (NamedType) c.newInstance();
          typeName = nt.getTypeName();
        }
      } catch (Throwable tw) {
        typeName = tcClassName;
      }
    }
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public String getTcClassName() {
    return tcClassName;
  }

  public void setTcClassName(String tcClassName) {
    this.tcClassName = tcClassName;
  }

  public String getEditorControllerClass() {
    return editorControllerClass;
  }

  public void setEditorControllerClass(String editorControllerClass) {
    this.editorControllerClass = editorControllerClass;
  }

  public String getEditorViewClass() {
    return editorViewClass;
  }

  public void setEditorViewClass(String editorViewClass) {
    this.editorViewClass = editorViewClass;
  }

}
