/*
 * Editor-side controller for the snapshot step, keeping its settings as attributes on the editor's
 * test node. createImpl seeds default attributes for a new node, and migrate copies an existing
 * step's values into attributes. writeSubXML writes those attributes through
 * FileSystemSnapshot.writeXML and then writes onFail taken from the step itself.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemSnapshotController extends StepDelegateController<FileSystemSnapshot>
{
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.utils.FileSystemSnapshotController";

   protected static Log cat = LogFactory.getLog(FileSystemSnapshotController.CLASS);

   public static final String NAME = ModuleLegacy.resources.get("editor.fsss.title");

   @Override
   public Icon getSmallIcon()
   {
      return ModuleLegacy.resources.getIcon("icon.tctree.filesysnode");
   }

   @Override
   public Icon getLargeIcon()
   {
      return ModuleLegacy.resources.getIcon("icon.tctree.filesysnode.lg");
   }

   @Override
   public void migrate(Object tn)
   {
      super.migrate(tn);
      FileSystemSnapshot fsss = getStep();
      // The booleans are stored boxed so that writeSubXML can cast them back.
      getTestNode().putAttribute(FileSystemSnapshot.LOCATION, StrUtil.safeString(fsss.getLocation()));
      getTestNode().putAttribute(FileSystemSnapshot.RECURSIVE, new Boolean(fsss.isRecursive()));
      getTestNode().putAttribute(FileSystemSnapshot.DATE, new Boolean(fsss.isShowDate()));
      getTestNode().putAttribute(FileSystemSnapshot.SIZE, new Boolean(fsss.isShowSize()));
   }

   @Override
   protected FileSystemSnapshot createImpl()
   {
      FileSystemSnapshot step = new FileSystemSnapshot();
      // Defaults are seeded only when location is missing, so a node that already has attributes
      // keeps them; a new node is recursive, shows no size or date, and is quiet.
      if (getTestNode().getAttribute(FileSystemSnapshot.LOCATION) == null)
      {
         getTestNode().putAttribute(FileSystemSnapshot.LOCATION, "");
         getTestNode().putAttribute(FileSystemSnapshot.RECURSIVE, new Boolean(true));
         getTestNode().putAttribute(FileSystemSnapshot.DATE, new Boolean(false));
         getTestNode().putAttribute(FileSystemSnapshot.SIZE, new Boolean(false));
         getTestNode().setQuiet(true);
      }
      return step;
   }

   @Override
   public String getHelpString()
   {
      return ModuleLegacy.resources.get("gui.help.editor.nodes.fsss");
   }

   @Override
   public Collection getFavoriteFilters()
   {
      return FilterController.otherFavorites;
   }

   @Override
   public String getEditorName()
   {
      return FileSystemSnapshotController.NAME;
   }

   @Override
   public void writeSubXML(PrintWriter pw)
   {
      FileSystemSnapshot step = getStep();
      // Each boolean attribute must already hold a Boolean, set by createImpl or migrate, for
      // these casts and unboxing to succeed; onFail comes from the step, not from the attributes.
      FileSystemSnapshot.writeXML(pw, (String) getTestNode().getAttribute(FileSystemSnapshot.LOCATION), ((Boolean) getTestNode().getAttribute(FileSystemSnapshot.RECURSIVE)).booleanValue(), ((Boolean) getTestNode().getAttribute(FileSystemSnapshot.SIZE)).booleanValue(), ((Boolean) getTestNode().getAttribute(FileSystemSnapshot.DATE)).booleanValue());
      XMLUtils.streamTagAndChild(pw, FileSystemSnapshot.ON_FAIL_PARAM, step.getOnError());
   }
}
