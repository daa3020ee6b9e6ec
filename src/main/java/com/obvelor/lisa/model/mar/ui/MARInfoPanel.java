package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Extended by classes to provide a means for creating ({@link #createMARInfo()}) or
 * updating ({@link #save(ModelArchiveInfo)}) a {@link ModelArchiveInfo} object.
 */
public abstract class MARInfoPanel extends JPanel {
   /**
    * Never null; the constructor rejects a null project.
    */
   protected Project project;

   /**
    * @param project the project the MARInfo belongs to; must not be null
    */
   public MARInfoPanel(Project project) {
      super(new ExpressionLayout());
      // Fails at construction so that asAsset and subclasses can use project without checks.
      if (project == null) throw new IllegalStateException(ModuleCore.resources.get("autogen.model.mar.ui.MARInfoPanel.str.0"));
      this.project = project;
      setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
   }

   /**
    * @param marInfo the MARInfo whose values are shown in the panel
    */
   public abstract void display(ModelArchiveInfo marInfo);

   /**
    * @return Type of the MARInfo
    */
   protected abstract ModelArchiveInfoType getMARInfoType();

   /**
    * @param file
    * @return Assett of the file provided
    */
   protected final String asAsset(String file) {
      // A null file passes through as null instead of being converted.
      return file == null ? null : ModelArchiveUtils.asAsset(this.project.getAbsoluteProjectPath(), file);
   }

   /**
    * @return error message if validation fails
    */
   public String isEditorValid() {
      // Default accepts everything; subclasses return a message to block saving.
      return null;
   }

   /**
    * @return Primary asset name
    */
   protected abstract String getPrimaryAssetName();

   /**
    * @return a new MARInfo built from the panel's values
    */
   public abstract ModelArchiveInfo createMARInfo();

   /**
    * @param oldMar previous MARInfo
    * @return True if the MARInfo has changed
    */
   abstract boolean hasChanged(ModelArchiveInfo oldMar);

   /**
    * @param oldMar previous MARInfo
    * @param name name of field
    * @param v_new value in field
    * @return True if the field has changed
    */
   protected final boolean hasChanged(ModelArchiveInfo oldMar,
                                      String name,
                                      String v_new) {
      // Empty and missing values count as equal, and surrounding whitespace is ignored, so " a"
      // matches "a" and null matches "".
      String v_old = oldMar.getDeploymentParameter(name);
      if (StrUtil.isEmpty(v_old) && StrUtil.isEmpty(v_new)) {
         return false;
      } else if (StrUtil.isEmpty(v_old) || StrUtil.isEmpty(v_new)) {
         return true;
      } else {
         return !v_old.trim().equals(v_new.trim());
      }
   }

   /**
    * @param marInfo the MARInfo to update with the panel's values
    */
   public abstract void save(ModelArchiveInfo marInfo);
}
