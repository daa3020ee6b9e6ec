/*
 * Draws a test case's steps and the connections between them as a zoomable graph, and turns mouse,
 * menu, clipboard and drag-and-drop input into edits of that test case. The TestCaseInfo node list
 * is the model: edits change it or its TestNodeInfo objects and then call rebuild(), whose
 * revalidation marks the GraphModel stale through invalidate(), so the next getPreferredSize() has
 * GraphModel lay out fresh Step and Arrow objects for paintComponent to draw under the current
 * scale. The list selection model holds indexes into graphModel.getSteps(), so it is only
 * meaningful against the current layout. lastController and lastStep carry the object that a
 * context menu, renamer or drag acts on, from the call that shows it to the call that applies it,
 * while selectedArrows and the highlight sets hold connection ids. Mouse coordinates are unscaled
 * before hit testing and scaled back before popups are placed.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.StepInformation;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.AssertionCarrier;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPActions;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.editor.model.ccp.DataSetCarrier;
import com.obvelor.lisa.editor.model.ccp.StepCarrier;
import com.obvelor.lisa.extensions.util.TestObjectUtil;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.dnd.DragPane;
import com.obvelor.lisa.gui.dnd.DragRecognizer;
import com.obvelor.lisa.gui.dnd.DragSource;
import com.obvelor.lisa.gui.dnd.DropTarget;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * One panel fills several roles: it listens to its own selection model, receives every popup menu
 * item's action, is the target of the in-place renamer, is both drag source and drop target, and
 * filters which step types the add menus offer.
 */
public final class Graph
   extends ScrollableJPanel
   implements ListSelectionListener, ActionListener, InPlaceRenamer.Target,
   DragSource, DropTarget, EditorUtils.AddItemFilter
{
   @NonNls
   public final static String copyrightNotice =
      "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

   /**
    * Pin images for the drop marker drawn by renderPin. BOTTOM_PIN is cast to ImageIcon there and
    * a slice of its image is stretched, so it has to load as an ImageIcon.
    */
   private static final Icon TOP_PIN = ModuleCore.resources.getIcon("autogen.editor.model.Graph.str.0");
   private static final Icon BOTTOM_PIN = ModuleCore.resources.getIcon("autogen.editor.model.Graph.str.1");
   @NonNls
   static final String ADD_ICON_NAME = "icon.toolbar.addnode";
   @NonNls
   static final String DELETE_ICON_NAME = "model.editor.delete.icon";
   @NonNls
   static final String MAKE_FIRST_ICON_NAME = "model.editor.make.first.icon";
   /**
    * Step types grouped under category keys. Each list index is encoded into "add:" action
    * commands by createAddMenuItemFor and passed back to EditorUtils.createController by
    * addNewStep, so both sides read the same map.
    */
   private static final Map<String,List<FullTypeExplain>> TYPE_MAP = StepInformation.getStepDetails();
   @NonNls
   private static final String CHANGE_STEP_REFERENCE_CMD = "ChangeStepReferenceCmd";
   @NonNls
   private static final String STEP_INFO_PROPERTY = "StepInfoProperty";
   /**
    * Connection highlight colors. When one connection id sits in several sets, paintComponent
    * picks SELECTED over PATH over FLOW. highlightPaths also uses PATH_HIGHLIGHT_COLOR for step
    * outlines.
    */
   private static final Color FLOW_HIGHLIGHT_COLOR =
      new Color(255, 250, 190);
   private static final Color PATH_HIGHLIGHT_COLOR =
      new Color(150, 255, 150);
   static final Color SELECTED_HIGHLIGHT_COLOR =
      new Color(190, 200, 255);

   private ModelEditor modelEditor;
   private CCPActions ccpActions;
   private TestCaseInfo testCaseInfo;
   private StartingArrow startingArrow;
   private GraphModel graphModel;
   private double scale;
   private SelectionManager selectionManager;
   private DefaultListSelectionModel selectionModel;
   private Action addStepAction;
   private Action deleteAction;
   private Action exportAssetsAction;
   private Action makeFirstAction;
   /**
    * Four popups: objectContext for a clicked step or element, modelContext for empty space,
    * addStepContext for the toolbar add button, and rerouteContext as a standalone target chooser
    * for a clicked arrow or secondary connection.
    */
   private JPopupMenu objectContext;
   private JMenu addMenu1;
   private JMenu existing1;
   private JMenuItem makeFirst;
   private JMenuItem replay;
   private JMenuItem rename;
   private JMenuItem delete;
   private JMenuItem exportAssets;
   private JMenu rerouteMenu;
   private JCheckBoxMenuItem noNextStep;
   /**
    * Context shared between calls: showContextMenu, handleLeftClick and renameController set
    * these, and changeStepReference, deleteController, isNameValid and setNewName read them later.
    * Several paths reset them to null once they are used.
    */
   private Controller lastController;
   private Step lastStep;
   private JPopupMenu modelContext;
   private JMenu addMenu2;
   private JMenu existing2;
   private JPopupMenu addStepContext;
   private JMenu existing3;
   private JPopupMenu rerouteContext;
   private StepTipper stepTipper;
   /**
    * Connection ids to outline. highlightForFlow holds the outgoing connections of a single
    * selected step, or the one arrow clicked in empty space. highlightForPaths is cleared on each
    * selection change.
    */
   private Set<String> highlightForFlow;
   private Set<String> highlightForPaths;
   /**
    * Id of the secondary connection chosen inside a step, not an arrow; kept apart from
    * selectedArrows, and set back to null whenever a step selection is set.
    */
   private String selectedConnection;
   /**
    * Ids of the arrows picked for a reroute or an arrow drag. Cleared when a drag ends, a reroute
    * is applied or its popup is cancelled.
    */
   private List<String> selectedArrows;
   /**
    * Set by setSelectedStep, so handleLeftClick can tell whether selecting a step triggered
    * another selection change during that same call.
    */
   private transient boolean selectionReset;
   /**
    * Drop marker side while a step is dragged over another: -1 inserts before lastStep, 1 inserts
    * after it, 0 means no step target (arrow or nothing).
    */
   private transient int pinPlace;
   /**
    * Area of the final-step icon used by getToolTipText; paintComponent sets it to null before
    * drawing steps each time.
    */
   private Rectangle finalStepIconBounds;

   /**
    * Builds the model, menus and listeners. ccpActions must exist before the menus because the
    * cut, copy and paste entries are its actions.
    */
   public Graph(ModelEditor modelEditor, TestCaseInfo testCaseInfo, CCPHelper ccpHelper)
   {
      super();
      this.modelEditor = modelEditor;
      this.testCaseInfo = testCaseInfo;
      scale = 1.0;

      ccpActions = ccpHelper.getActionsFor(this);
      // A test case with no project root gets a ConfigurationArrow, which the mouse handler and
      // tooltips treat as clickable; otherwise a plain StartingArrow.
      if(testCaseInfo.getProjectRoot() == null)
         startingArrow = new ConfigurationArrow(modelEditor, this, testCaseInfo);
      else
         startingArrow = new StartingArrow(this);
      graphModel = new GraphModel(testCaseInfo);

      selectionModel = new DefaultListSelectionModel();

      objectContext = new JPopupMenu();
      addMenu1 = new JMenu(ModuleLegacy.resources.get("model.editor.graph.add"));
      existing1 = new JMenu(ModuleLegacy.resources.get("model.editor.graph.steps.in.model"));
      replay = new JMenuItem(
         ModuleLegacy.resources.get("model.editor.graph.replay.through.here"),
         ModuleLegacy.resources.getIcon("model.editor.replay.icon.small"));
      makeFirst = new JMenuItem(
         ModuleLegacy.resources.get("model.editor.make.first"),
         ModuleLegacy.resources.getIcon("model.editor.make.first.icon.small"));
      rename = new JMenuItem(
         ModuleLegacy.resources.get("model.editor.rename"), ModuleLegacy.resources.getIcon("icon.rename.b"));
      delete = new JMenuItem(
         ModuleLegacy.resources.get("model.editor.delete"), ModuleLegacy.resources.getIcon("icon.trash"));
      exportAssets = new JMenuItem(
         ModuleLegacy.resources.get("model.editor.export.assets"),
         ModuleAsset.resources.getIcon("asset.export.icon"));
      rerouteMenu = new JMenu(ModuleLegacy.resources.get("model.editor.graph.set.next"));
      noNextStep = new JCheckBoxMenuItem(
         ModuleLegacy.resources.get("model.editor.graph.no.next.step"),
         ModuleLegacy.resources.getIcon("model.editor.graph.no.next.step.icon"));

      modelContext = new JPopupMenu();
      addMenu2 = new JMenu(ModuleLegacy.resources.get("model.editor.graph.add"));
      existing2 = new JMenu(ModuleLegacy.resources.get("model.editor.graph.steps.in.model"));

      addStepContext = new JPopupMenu();
      existing3 = new JMenu(ModuleLegacy.resources.get("model.editor.graph.steps.in.model"));

      rerouteContext = new JPopupMenu();

      stepTipper = null;
      highlightForFlow = new HashSet<String>();
      highlightForPaths = new HashSet<String>();
      selectedArrows = new ArrayList<String>();
      pinPlace = 0;

      // Only step, assertion and data set clipboard flavors are accepted, matching the three
      // carrier types paste handles.
      ccpActions.setFlavorsWeLike(
         DataFlavors.StepFlavor, DataFlavors.AssertionFlavor,
         DataFlavors.DataSetFlavor);

      // Each add menu starts with the steps-in-model submenu and a separator, two items in all;
      // prepareAddMenu adds the category menus only while the count is below 3, so they are built
      // once, on first use.
      addMenu1.setIcon(ModuleLegacy.resources.getIcon("icon.addnode"));
      addMenu1.add(existing1);
      addMenu1.addSeparator();
      addMenu2.setIcon(ModuleLegacy.resources.getIcon("icon.addnode"));
      addMenu2.add(existing2);
      addMenu2.addSeparator();
      // noNextStep uses the same command as the reroute items but has no STEP_INFO_PROPERTY, so
      // changeStepReference reads a null target and writes an empty target name.
      noNextStep.setActionCommand(CHANGE_STEP_REFERENCE_CMD);
      objectContext.add(addMenu1);
      modelEditor.createAddMenus(objectContext);
      objectContext.addSeparator();
      objectContext.add(replay);
      objectContext.add(makeFirst);
      objectContext.add(rename);
      objectContext.add(ccpActions.getCutAction());
      objectContext.add(ccpActions.getCopyAction());
      objectContext.add(ccpActions.getPasteAction());
      objectContext.add(delete);
      objectContext.addSeparator();
      objectContext.add(exportAssets);
      objectContext.addSeparator();
      objectContext.add(rerouteMenu);

      modelContext.add(addMenu2);
      modelContext.addSeparator();
      modelContext.add(ccpActions.getPasteAction());
      modelContext.pack();

      // Same two-component start as the add menus; showAddContextMenu checks for fewer than 3
      // components before adding category menus.
      addStepContext.add(existing3);
      addStepContext.addSeparator();
      addStepContext.pack();

      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      setForceWidth(false);
      setFocusable(true);
      setToolTipText("");
      // TransferBridge sends the standard cut, copy and paste key bindings to cutCopy and paste.
      setTransferHandler(new TransferBridge());

      // Single interval lets shift-clicks extend a contiguous run of steps; cutCopy, delete and
      // export all act on the range from min to max index.
      selectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
      selectionModel.addListSelectionListener(this);
      makeFirst.addActionListener(this);
      replay.addActionListener(this);
      rename.addActionListener(this);
      delete.addActionListener(this);
      exportAssets.addActionListener(this);
      noNextStep.addActionListener(this);

      // Cancelling the arrow reroute popup clears the arrow highlight set by showContextMenu;
      // choosing an item clears it in changeStepReference instead.
      rerouteContext.addPopupMenuListener(
         new PopupMenuListener()
         {
            public void popupMenuCanceled(PopupMenuEvent event)
            {
               selectedArrows.clear();
               repaint();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
            {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent event)
            {
            }
         });

      // One handler listens both to clicks and to motion, the latter for the hand cursor over a
      // ConfigurationArrow.
      MouseHandler mouseHandler = new MouseHandler();
      addMouseListener(mouseHandler);
      addMouseMotionListener(mouseHandler);
      selectionManager = new SelectionManager(modelEditor, this);

      // Registers this panel with DragRecognizer, which calls the DragSource and DropTarget
      // methods below.
      new DragRecognizer().register(this);
   }

   /**
    * Created lazily and cached. The handler casts the event source to JButton to place the popup
    * under it, so this action must be fired from a button.
    */
   Action getAddStepAction()
   {
      if(addStepAction == null)
      {
         addStepAction = new AbstractAction("AddStep", ModelEditor.getTBIcon(ADD_ICON_NAME)) //$NON-NLS-1$
         {
            public void actionPerformed(ActionEvent e)
            {
               JButton source = (JButton) e.getSource();
               showAddContextMenu(source);
            }
         };
         addStepAction.putValue(
            Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("model.editor.graph.add.tt")); //$NON-NLS-1$
      }
      return addStepAction;
   }

   /**
    * Created disabled; valueChanged enables it whenever the selection is non-empty.
    */
   Action getDeleteStepAction()
   {
      if(deleteAction == null)
      {
         deleteAction = new AbstractAction("DeleteStep", ModelEditor.getTBIcon(DELETE_ICON_NAME)) //$NON-NLS-1$
         {
            public void actionPerformed(ActionEvent e)
            {
               deleteSelectedSteps();
            }
         };
         deleteAction.putValue(
            Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("model.editor.graph.delete.tt")); //$NON-NLS-1$
         deleteAction.setEnabled(false);
      }
      return deleteAction;
   }

   /**
    * Saves the editor before exporting so the exported steps reflect unsaved edits; disabled until
    * valueChanged sees a selection.
    */
   Action getExportStepAssetsAction()
   {
      if(exportAssetsAction == null)
      {
         exportAssetsAction = new AbstractAction(ModuleAsset.resources.get("autogen.editor.model.Graph.str.0"), ModuleAsset.resources.getIcon("asset.export.icon")) //$NON-NLS-1$
         {
            public void actionPerformed(ActionEvent e)
            {
               modelEditor.save();
               exportSelectedStepAssets();
            }
         };
         exportAssetsAction.putValue(
            Action.SHORT_DESCRIPTION, 
            ModuleAsset.resources.get("autogen.editor.model.Graph.str.1")); //$NON-NLS-1$
         exportAssetsAction.setEnabled(false);
      }
      return exportAssetsAction;
   }

   /**
    * Disabled at creation; valueChanged enables it only when the lowest selected index is above 0,
    * since the step at index 0 is already first.
    */
   Action getMakeFirstAction()
   {
      if(makeFirstAction == null)
      {
         String icon = MAKE_FIRST_ICON_NAME + (ModelEditor.isUseLargeIcons() ? "" : ".small"); //$NON-NLS-1$
         makeFirstAction = new AbstractAction("MakeFirst", ModelEditor.getTBIcon(MAKE_FIRST_ICON_NAME)) //$NON-NLS-1$
         {
            public void actionPerformed(ActionEvent e)
            {
               makeSelectedStepFirst();
            }
         };
         makeFirstAction.putValue(
            Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("model.editor.make.first.tt")); //$NON-NLS-1$
         makeFirstAction.setEnabled(false);
      }
      return makeFirstAction;
   }

   StartingArrow getStartingArrow()
   {
      return startingArrow;
   }

   public double getScale()
   {
      return scale;
   }

   /**
    * Revalidates because getPreferredSize multiplies the layout bounds by scale, so the scroll
    * extent changes with zoom.
    */
   public void setScale(double scale)
   {
      this.scale = scale;
      revalidate();
      repaint();
   }

   ListSelectionModel getSelectionModel()
   {
      return selectionModel;
   }

   /**
    * Clears every step's highlight, then marks the source and target steps; a step that is both
    * source and target is marked once. Nothing is marked if either node has no Step.
    */
   void highlightPaths(TestNodeInfo source, TestNodeInfo target)
   {
      for(Step step : graphModel.getSteps())
         step.setHighlight(null);

      Step sourceStep = graphModel.getStepFor(source);
      Step targetStep = graphModel.getStepFor(target);
      if(sourceStep != null && targetStep != null)
      {
         sourceStep.setHighlight(PATH_HIGHLIGHT_COLOR);
         if(!sourceStep.equals(targetStep))
            targetStep.setHighlight(PATH_HIGHLIGHT_COLOR);
      }
      repaint();
   }

   /**
    * Returns the lowest selected index's step, so in a multi-step range this is the top of the
    * range; null when nothing is selected.
    */
   Step getSelectedStep()
   {
      int index = selectionModel.getMinSelectionIndex();
      return index < 0 ? null : graphModel.getSteps().get(index);
   }

   /**
    * Clears any connection selection first. A step not found in the current layout clears the
    * selection rather than leaving a stale index.
    */
   void setSelectedStep(Step step)
   {
      setSelectedConnection(null);
      if(step == null)
         selectionModel.clearSelection();
      else
      {
         int index = graphModel.getSteps().indexOf(step);
         if(index < 0)
            selectionModel.clearSelection();
         else
         {
            selectionModel.setSelectionInterval(index, index);
            // Step bounds are in unscaled layout units, so they are scaled into panel coordinates
            // before scrolling.
            scrollRectToVisible(scale(step.getBounds()));
         }
      }
      // Tells an in-progress handleLeftClick that the selection was replaced here, so it skips its
      // own follow-up.
      selectionReset = true;
   }

   /**
    * First step whose name matches ignoring case, in layout order; null if none.
    */
   private Step findStep(String name)
   {
      for(Step step : graphModel.getSteps())
         if(step.getInfo().getName().equalsIgnoreCase(name))
            return step;
      return null;
   }

   void setSelectedStep(String name)
   {
      setSelectedStep(findStep(name));
   }

   String getSelectedConnection()
   {
      return selectedConnection;
   }

   /**
    * Storing only the id means the selection survives rebuilds that create new StepConnection
    * objects. Also clears the editor's element selection.
    */
   void setSelectedConnection(StepConnection connection)
   {
      selectedConnection = connection == null ? null : connection.getId();
      modelEditor.selectController(null);
      repaint();
   }

   /**
    * First error found in layout order; null when no step reports one.
    */
   public String getErrorMessage()
   {
      for(Step step : graphModel.getSteps())
      {
         String message = step.getInfo().getLastErrorMessage();
         if(message != null)
            return message;
      }
      return null;
   }

   /**
    * Index gap between two named steps in the layout, for example indexes 2 and 5 give 3; returns
    * 0 when either name is unknown, same as for one step.
    */
   int getDistance(String name1, String name2)
   {
      Step step1 = findStep(name1);
      Step step2 = findStep(name2);

      if(step1 == null || step2 == null)
         return 0;

      List<Step> steps = graphModel.getSteps();
      int n1 = steps.indexOf(step1);
      int n2 = steps.indexOf(step2);
      return StrictMath.abs(n1 - n2);
   }

   /**
    * Menu items are identified by source object first; generated items are matched by command:
    * reroute items, add-step items, then the clipboard commands.
    */
   public void actionPerformed(ActionEvent event)
   {
      String cmd = event.getActionCommand();
      Object source = event.getSource();
      if(source.equals(makeFirst))
         makeSelectedStepFirst();
      else
         if(source.equals(rename))
            renameController();
         else
            if(source.equals(delete))
               deleteController();
            else
               if(source.equals(exportAssets))
                  exportAssets();
               else
                  if(CHANGE_STEP_REFERENCE_CMD.equals(cmd))
                     changeStepReference((JMenuItem) source);
                  else
                     if(EditorUtils.isCreateControllerCmd(cmd))
                        addNewStep(cmd);
                     else if("cut".equals(cmd)) //$NON-NLS-1$
                        cutCopy(true);
                     else if("copy".equals(cmd)) //$NON-NLS-1$
                        cutCopy(false);
                     else if("paste".equals(cmd)) //$NON-NLS-1$
                        paste();
      else if(source.equals(replay)) replayThroughStep();
   
   }

   /**
    * Only runs for an index of 1 or more. save() first rewrites the node list in layout order, so
    * the selected graph index is also its index in the node list; it is then moved to position 0.
    */
   private void makeSelectedStepFirst()
   {
      int index = selectionModel.getMinSelectionIndex();
      if(index >= 1)
      {
         save();
         List<TestNodeInfo> steps = testCaseInfo.getNodes();
         steps.add(0, steps.remove(index));
         rebuild();
      }
   }

   /**
    * Replays up to the selected step; assumes a step is selected, as the replay item is only shown
    * on a step's menu.
    */
   private void replayThroughStep()
   {
      modelEditor.replay(getSelectedStep().getInfo().getName());
   }

   /**
    * Finds the step that draws lastController and opens the renamer over its name rectangle.
    * lastStep is recorded so isNameValid and setNewName know which step's lists to use.
    */
   private void renameController()
   {
      if(this.lastController != null)
         for(Step step : graphModel.getSteps())
         {
            Rectangle bounds = step.getRenameRect(lastController);
            if(bounds != null)
            {
               lastStep = step;
               new InPlaceRenamer(
                  this, lastController.getElementName(), bounds.x,
                  bounds.y, bounds.width, bounds.height, this, false);
               return;
            }
         }
   }

   /**
    * Renamer validation callback: returns null when the name is acceptable, otherwise a message
    * naming the element kind. A name equal to the current one ignoring case is never reported.
    */
   public String isNameValid(String newName)
   {
      String nounKey = null;
      boolean isNameUsed = false;
      // Data sets are checked against the test case's data set list; assertions, filters and steps
      // against the list returned by the step for that element.
      if(lastStep != null && lastController != null &&
         !newName.equalsIgnoreCase(EditorUtils.getName(lastController)))
      {
         List<Controller> list = (lastController instanceof DataSetController) ?
            testCaseInfo.dataSets : lastStep.getContainingList(lastController);
         isNameUsed = EditorUtils.isNameUsed(list, newName);
      }
      if(isNameUsed)
      {
         if(lastController instanceof AssertControllerBase)
            nounKey = "model.editor.assert"; //$NON-NLS-1$
         else
            if(lastController instanceof DataSetController)
               nounKey = "model.editor.dataset"; //$NON-NLS-1$
            else
               nounKey = "model.editor.step"; //$NON-NLS-1$
      }
      // For example a clashing assertion name fills the duplicate-name message with the
      // lower-cased assertion noun.
      return isNameUsed ? MessageFormat.format(
         ModuleLegacy.resources.get("model.editor.dup.name"),
         ModuleLegacy.resources.get(nounKey).toLowerCase()) : null; //$NON-NLS-1$
   }

   /**
    * Applies the rename, tells every node of the element, notifies the editor with the old name,
    * and rebuilds.
    */
   public void setNewName(String newName)
   {
      if(lastStep != null && lastController != null)
      {
         String oldName = lastController.getElementName();
         TestNodeInfo tni = lastStep.getInfo();
         lastController.renameElement(newName);
         tni.getTestCaseInfo().pushAllNodesAnEvent(lastController);
         // For a step pointing at itself, the next-node link is set again after the rename so the
         // self-loop stays.
         if(lastController.equals(lastStep.getInfo()) &&
            tni.equals(tni.getNextNode()))
            tni.setNextNode(tni);
         modelEditor.objectNameChanged(oldName, lastController);
         rebuild();
      }
   }

   public void renamerDismissed()
   {
      lastController = null;
      lastStep = null;
   }

   /**
    * A single step goes through deleteController with its own confirmation; a range asks once for
    * all of them.
    */
   void deleteSelectedSteps()
   {
      Step step = getSelectedStep();
      if(step != null)
      {
         List<Step> steps = graphModel.getSteps();
         int min = selectionModel.getMinSelectionIndex();
         int max = selectionModel.getMaxSelectionIndex();

         if(min == max)
         {
            lastController = step.getInfo();
            deleteController();
         }
         else
         {
            String noun = ModuleLegacy.resources.get(
               "model.editor.step").toLowerCase() + "s"; //$NON-NLS-1$
            String title = MessageFormat.format(
               ModuleLegacy.resources.get("model.editor.confirm.title"), noun);
            String message =
               ModuleLegacy.resources.get("model.editor.confirm.multi.step.delete");
            if(LisaGuiPanel.askYesNo(this, title, message))
            {
               // Deletes from max down to min so the indexes still to be visited are not shifted
               // by earlier removals; rebuilds happen inside each deletion.
               for(int index = max; index >= min; --index)
                  deleteStepInformation(steps.get(index).getInfo());
               selectionModel.clearSelection();
            }
         }
      }
   }

   /**
    * Asks every step in the selected range, from max to min, to export its assets; does nothing
    * with no selection.
    */
   void exportSelectedStepAssets()
   {
      Step step = getSelectedStep();
      if(step != null)
      {
         List<Step> steps = graphModel.getSteps();
         int min = selectionModel.getMinSelectionIndex();
         int max = selectionModel.getMaxSelectionIndex();
         for(int index = max; index >= min; --index)
         {
            TestNodeInfo info =  steps.get(index).getInfo();
            info.exportAssets();
         }
      }
   }

   /**
    * Steps need confirmation, with an extra warning when the step has filters; other elements go
    * to the editor directly. lastController is cleared in all cases, so a later menu action does
    * not reuse it.
    */
   private void deleteController()
   {
      if(lastController instanceof TestNodeInfo)
      {
         String noun = ModuleLegacy.resources.get("model.editor.step").toLowerCase(); //$NON-NLS-1$
         String name = lastController.getDisplayName();
         String title = MessageFormat.format(
            ModuleLegacy.resources.get("model.editor.confirm.title"), noun);
         String message = MessageFormat.format(ModuleLegacy.resources.get("model.editor.confirm.delete"), name, noun); //$NON-NLS-1$
         if(((TestNodeInfo) lastController).filters.size() > 0)
            message = ModuleLegacy.resources.get("model.editor.delete.step.with.filters") + message; //$NON-NLS-1$
         if(LisaGuiPanel.askYesNo(this, title, message))
         {
            deleteStepInformation((TestNodeInfo) lastController);
            selectionModel.clearSelection();
         }
      }
      else
         if(lastController != null)
            modelEditor.deleteController(lastController, true);
      lastController = null;
   }

   private void exportAssets()
   {
      if(lastController instanceof TestNodeInfo)
      {
         lastController.exportAssets();
      }
   }

   /**
    * Data sets are removed one at a time through DataSetsEditor, always taking index 0 since each
    * call shrinks the list, before the step is removed from the test case and the editor is told.
    */
   private void deleteStepInformation(TestNodeInfo tni)
   {
      while(tni.dataSets.size() > 0)
         DataSetsEditor.deleteDataSet(tni, tni.dataSets.get(0));
      tni.getTestCaseInfo().deleteStepInformation(tni);
      tni.objectDeleted();
      graphModel.stepDeleted(tni);
      modelEditor.controllerDeleted(tni);
      modelEditor.stepCountChanged();
      rebuild();
   }

   /**
    * Applies a reroute menu choice. The target comes from the item's client property; a null
    * target, from noNextStep, becomes an empty name.
    */
   private void changeStepReference(JMenuItem item)
   {
      TestNodeInfo source = null;
      TestNodeInfo target =
         (TestNodeInfo) item.getClientProperty(STEP_INFO_PROPERTY);
      String newTargetStep = target == null ? "" : target.getName(); //$NON-NLS-1$
      StepConnection connection = null;

      // With a context element, the connection is built by element kind: assertion, data set
      // at-end or next step. Without one, the first selected arrow's connection id is decoded.
      if(lastController != null)
      {
         source = lastStep.getInfo();
         if(lastController instanceof AssertControllerBase)
            connection = StepConnection.assertion(
               source.getName(), lastController.getElementName(),
               newTargetStep, null, null, null);
         else
            if(lastController instanceof DataSetController)
               connection = new StepConnection(
                  source.getName(), StepConnectionType.DATA_SET,
                  lastController.getElementName(), newTargetStep,
                  lastController.getElementName(), null, null, null);
            else
               if(lastController instanceof TestNodeInfo)
                  connection = StepConnection.next(
                     source.getName(), newTargetStep, null, null);
      }
      else
         if(selectedArrows.size() > 0)
         {
            // Only the first selected arrow is rerouted here, even when several arrows were near
            // the click.
            connection = StepConnection.getConnectionFromId(selectedArrows
                                                               .get(0));
            source = testCaseInfo.findNode(connection.getSourceStep());
         }

      if(source != null && connection != null)
      {
         source.stepReferenceChanged(connection, newTargetStep);
         modelEditor.stepReferenceChanged(connection, newTargetStep);
         rebuild();
      }
      // Resets the shared menu context and clears the property so the item no longer holds the
      // node.
      selectedArrows.clear();
      lastController = null;
      lastStep = null;
      item.putClientProperty(STEP_INFO_PROPERTY, null);
      resetFlowHighlighting();
   }

   /**
    * The command is one built by createAddMenuItemFor, so EditorUtils.createController can look
    * the type up in TYPE_MAP.
    */
   private void addNewStep(String command)
   {
      final TestNodeInfo tni =
         (TestNodeInfo) EditorUtils.createController("nodes", TYPE_MAP, command, 
            testCaseInfo, null);
      tni.setTestCaseInfo(testCaseInfo);
      addStep(tni, true);
   }

   /**
    * Inserts the node at the lead selection index and clears the selection and connection choice.
    */
   private void addStep(final TestNodeInfo tni, final boolean openEditor)
   {
      int index = selectionModel.getLeadSelectionIndex();
      selectionModel.clearSelection();
      selectedConnection = null;
      // addNode gets the lead index, -1 when nothing was ever selected, and decides the actual
      // position.
      index = testCaseInfo.addNode(tni, index, true);
      // A new node with no successor is linked to the node named "end".
      if(tni.getNextNode() == null)
         tni.setNextNode(testCaseInfo.findNode("end")); //$NON-NLS-1$
      modelEditor.stepCountChanged();
      rebuild();
      // Deferred to a later event so the search runs after the revalidation queued by rebuild()
      // has laid out a Step for the new node; selecting then scrolls to it, and the editor opens
      // only when asked.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            for(Step step : graphModel.getSteps())
               if(step.getInfo().equals(tni))
               {
                  setSelectedStep(step);
                  break;
               }
            if(openEditor)
               modelEditor.editController(tni);
         }
      });
   }

   /**
    * Copies or cuts the selected steps or the selected assertion or data set. Anything reporting
    * an error blocks the whole operation and the first such name is shown.
    */
   void cutCopy(boolean cut)
   {
      Object selected = selectionManager.getSelectedObject();
      String badName = null;
      // Proceeds only if the tray is docked or can be closed.
      if(modelEditor.isTrayDocked() || modelEditor.closeTray())
      {
         if(selected instanceof Step)
         {
            List<Step> steps = graphModel.getSteps();
            int min = selectionModel.getMinSelectionIndex();
            int max = selectionModel.getMaxSelectionIndex();

            // Stops at the first step in the range with an error message; for range 1..3 with an
            // error at 2, badName is step 2's name and nothing is copied.
            for(int index = min; index <= max && badName == null; ++index)
            {
               if(steps.get(index).getErrorMessage() != null)
                  badName = EditorUtils.getName(steps.get(index).getInfo());
            }
            if(badName == null)
            {
               StepCarrier carrier = new StepCarrier(steps.get(min).getInfo());
               for(int index = min + 1; index <= max; ++index)
                  carrier.addStep(steps.get(index).getInfo());
               ccpActions.copyToClipboard(carrier);
               if(cut)
               {
                  // Cut removes from the end of the range backward so the lower indexes stay
                  // valid.
                  for(int index = max; index >= min; --index)
                     deleteStepInformation(steps.get(index).getInfo());
                  selectionModel.clearSelection();
               }
            }
         }
         else
            if(selected instanceof Controller)
            {
               if(((Controller)selected).getLastErrorMessage() != null)
                  badName = EditorUtils.getName((Controller) selected);
               if(badName == null)
               {
                  // Only assertions and data sets have carriers here; other element kinds are
                  // neither copied nor removed, since cut is forced off.
                  if(selected instanceof AssertControllerBase)
                     ccpActions.copyToClipboard(
                        new AssertionCarrier((AssertControllerBase) selected));
                  else
                     if(selected instanceof DataSetController)
                        ccpActions.copyToClipboard(
                           new DataSetCarrier((DataSetController) selected));
                     else
                        cut = false;
                  if(cut)
                     modelEditor.deleteController((Controller) selected, false);
               }
            }
         if(badName != null)
            LisaGuiPanel.errorMsg(
               this, ModuleLegacy.resources.get(
                  "model.editor.title"),
               MessageFormat.format(
                  ModuleLegacy.resources.get("model.editor.graph.cant.cut.copy"),
                  badName));
      }
   }

   /**
    * Step carriers paste after the selected step through selectionTarget, which is reset once the
    * steps are created; assertion and data set carriers are passed to the editor.
    */
   void paste()
   {
      BaseCarrier carrier = ccpActions.getClipboardData();
      if(carrier == null)
         return;
      else
         if(carrier instanceof StepCarrier)
         {
            if(getSelectedStep() != null)
            {
               TestNodeInfo target = getSelectedStep().getInfo();
               ((StepCarrier) carrier).selectionTarget = target;
            }
            createSteps((StepCarrier) carrier);
            ((StepCarrier) carrier).selectionTarget = null;
         }
         else
            if(carrier instanceof AssertionCarrier ||
               carrier instanceof DataSetCarrier)
               modelEditor.forwardPasteNotice(carrier);
   }

   /**
    * Inserts the carrier's steps into the test case and returns the one corresponding to the
    * carrier's first step.
    */
   private TestNodeInfo createSteps(StepCarrier carrier)
   {
      List<Controller> steps = EditorUtils.convertStepList(testCaseInfo);
      TestNodeInfo result = null;
      // With nothing selected, the last laid-out step is selected so pasted steps go after it.
      if(getSelectedStep() == null)
      {
         List<Step> graphSteps = graphModel.getSteps();
         if(graphSteps.size() > 0)
            setSelectedStep(graphSteps.get(graphSteps.size() - 1));
      }
      // Still nothing selected means the graph is empty: steps are added in order, each with a
      // fresh GUID.
      if(getSelectedStep() == null)
         for(TestNodeInfo tni : carrier.getSteps(testCaseInfo))
         {
            tni.setUid(GUID.newGUID());
            createStep(tni, steps);
            if(result == null)
               result = tni;
         }
      else
      {
         // Walks the carrier from its end back to its start; each step is inserted after the same
         // selected step, so the reversed insertion order yields the original order, for example
         // C, then B, then A gives A B C.
         ListIterator<TestNodeInfo> li =
            carrier.getStepListIterator(testCaseInfo, carrier.size());
         while(li.hasPrevious())
         {
            TestNodeInfo tni = li.previous();
            createStep(tni, steps);
            result = tni;
         }
      }
      return result;
   }

   /**
    * Renames a step whose name is already used, except for one listed type, before adding it
    * without opening an editor.
    */
   private void createStep(TestNodeInfo tni, List<Controller> steps)
   {
      String name = EditorUtils.getName(tni);
      boolean isNameUsed = EditorUtils.isNameUsed(steps, name);
      // The new name comes from createUniqueName on the base part of the current name.
      if(isNameUsed && !tni.getType().equals("com.obvelor.lisa.web20.Web20Node")) //$NON-NLS-1$
         tni.renameElement(
            tni.createUniqueName(
               TestNodeInfo.getBaseCalculatedNameFromUniqueName(
                  tni.getName())));
      addStep(tni, false);
   }

   /**
    * Returns the element, step or arrow under the point for dragging, and fills offset so the drag
    * image keeps its position relative to the pointer.
    */
   public Object getObjectToDrag(Point point, Point offset)
   {
      point = unscale(point);
      Controller controller = getControllerUnder(point);
      Step step = getStepUnder(point);

      // Hitting a step's own TestNodeInfo counts as grabbing the step, not an element.
      if(controller instanceof TestNodeInfo)
         controller = null;
      if(controller == null)
         if(step == null)
         {
            Arrow first = selectArrowsNear(point);
            if(first != null)
            {
               repaint();
               return first;
            }
            return null;
         }
         else
         {
            // Offset is measured to the name box, e.g. name box at x 100, press at x 130 gives
            // offset.x -30.
            Rectangle rect = step.getNameBounds();
            offset.x = rect.x - point.x;
            offset.y = rect.y - point.y;
            return step;
         }
      else
      {
         Rectangle rect = step.getBounds(controller);
         offset.x = rect.x - point.x;
         offset.y = rect.y - point.y;
         return controller;
      }
   }

   /**
    * Selects every arrow near the point that has a connection and returns the first, which decides
    * the drag pane.
    */
   private Arrow selectArrowsNear(Point point)
   {
      Arrow first = null;

      selectedArrows.clear();
      for(Arrow arrow : graphModel.getArrows())
         if(arrow.isPointNear(point) && arrow.getConnection() != null)
         {
            if(first == null)
               first = arrow;
            selectedArrows.add(arrow.getConnection().getId());
         }
      return first;
   }

   /**
    * Arrows get their own drag pane; steps and elements share ControllerDragPane.
    */
   public Class<? extends DragPane> getDragPaneClass(Object object)
   {
      return object instanceof Arrow ? ArrowDragPane.class
                                    : ControllerDragPane.class;
   }

   /**
    * Called after a move drop; steps are deleted fully, elements are removed from the owning
    * step's list for their kind.
    */
   public void deleteDraggedObject(Object object)
   {
      if(object instanceof Step)
         deleteStepInformation(((Step) object).getInfo());
      else
         if(object instanceof Controller)
         {
            Controller controller = (Controller) object;
            TestNodeInfo info = controller.getTestNode();

            if(controller instanceof AssertControllerBase)
               info.results.remove(controller);
            else
               if(controller instanceof DataSetController)
                  DataSetsEditor.deleteDataSet(info, (DataSetController) controller);
               else
                  if(controller instanceof FilterController)
                     info.filters.remove(controller);
            rebuild();
         }
   }

   /**
    * Clears the drop marker, the step under it and any arrow choice, whether or not a drop
    * happened.
    */
   public void dragEnded(boolean dropped)
   {
      pinPlace = 0;
      lastStep = null;
      selectedArrows.clear();
      repaint();
   }

   /**
    * Decides drop validity and records where the drop would go, in lastStep, pinPlace and
    * selectedArrows, which drop() reads next.
    */
   public boolean canDrop(Object object, Point point, boolean move)
   {
      point = unscale(point);
      Step step = getStepUnder(point);

      if(object instanceof Step)
      {
         lastStep = null;
         pinPlace = 0;
         selectedArrows.clear();

         // Skips the dragged step itself so a step cannot be dropped on itself.
         for(Step test : graphModel.getSteps())
         {
            if(test.equals(object))
               continue;
            Rectangle rect = test.getNameBounds();
            // The name box is widened 12 on each side, so the pin can be chosen just beside the
            // name.
            rect.x -= 12;
            rect.width += 24;
            if(rect.contains(point))
            {
               lastStep = test;
               // Left half means before, right half after. For a box at x 100 width 80, widened to
               // x 88 width 104, the middle is 140: x 120 gives -1, x 150 gives 1.
               pinPlace =
                  point.x < rect.x + (rect.width / 2) ? -1
                                                      : 1;
               break;
            }
         }

         if(pinPlace == 0)
            // not near any step
            selectArrowsNear(point);
         repaint();
         // A step can drop next to another step or onto arrows, which inserts it into those
         // connections.
         return lastStep != null || selectedArrows.size() > 0;
      }
      else
         if(object instanceof AssertControllerBase ||
            object instanceof DataSetController ||
            object instanceof FilterController)
         {
            Controller controller = (Controller) object;
            // Elements may only move or copy to a different step.
            if(step != null && !step.getInfo().equals(controller.getTestNode()))
               return true;
         }
         else
            if(object instanceof Arrow)
            {
               // An arrow may be dropped on any step except the one it already targets.
               if(step != null &&
                  step.getInfo().getName().equals(
                     ((Arrow) object).getConnection().getTargetStep()))
                  step = null;
               return step != null;
            }
      return false;
   }

   /**
    * Applies the drop canDrop recorded. A moved step is first unlinked; a copied step is
    * duplicated through a StepCarrier.
    */
   public void drop(Object object, Point point, boolean move, boolean internalDrop)
   {
      point = unscale(point);
      Step step = getStepUnder(point);
      if(object instanceof Step)
      {
         TestNodeInfo dragged = ((Step) object).getInfo();
         if(move)
            disconnectStep(dragged);
         else
         {
            // The copy is made via the carrier, so a self-loop is reapplied to the new step
            // afterwards.
            boolean selfLoop = dragged.equals(dragged.getNextNode());
            dragged = createSteps(new StepCarrier(dragged));
            if(selfLoop)
               dragged.setNextNode(dragged);
         }
         if(lastStep != null)
         {
            List<TestNodeInfo> steps = testCaseInfo.getNodes();
            TestNodeInfo droppedOn = lastStep.getInfo();

            setSelectedStep((Step) null);
            // Before the target step: if the target is first in the list, the dragged step is
            // moved to the front; every connection into the target is redirected to the dragged
            // step, which then leads to the target.
            if(pinPlace < 0)
            {
               if(steps.indexOf(droppedOn) == 0)
               {
                  steps.remove(dragged);
                  steps.add(0, dragged);
               }
               updateArrowTargets(
                  getConnectionsTargeting(null, droppedOn.getName()),
                  dragged.getName());
               setFollowingStep(dragged, droppedOn);
            }
            else
            {
               // After the target step: a dragged step at index 0 is moved to just before the last
               // five entries; it takes over the target's successor and the target then points at
               // it.
               if(steps.indexOf(dragged) == 0)
               {
                  steps.remove(dragged);
                  steps.add(steps.size() - 5, dragged);
               }

               setFollowingStep(dragged, droppedOn.getNextNode());
               StepConnection connection = StepConnection.next(
                  droppedOn.getName(), droppedOn.getNextNode().getName(),
                  null, null);
               droppedOn.setNextNode(dragged);
               modelEditor.stepReferenceChanged(connection, dragged.getName());
            }
         }
         else
         {
            // No step target means the drop was on arrows; the dragged step leads to the first
            // arrow's target and every chosen arrow is redirected to it.
            StepConnection first =
               StepConnection.getConnectionFromId(selectedArrows.get(0));
            setFollowingStep(dragged, testCaseInfo.findNode(first.getTargetStep()));
            updateArrowTargets(selectedArrows, dragged.getName());
         }
      }
      else
         if(object instanceof AssertControllerBase ||
            object instanceof DataSetController ||
            object instanceof FilterController)
         {
            // Selects the receiving step before the editor handles the drop; only an internal move
            // removes the original.
            setSelectedStep(step);
            modelEditor.forwardDropNotice(object, move);
            if(move && internalDrop)
               deleteDraggedObject(object);
         }
         else
            if(object instanceof Arrow)
               updateArrowTargets(selectedArrows, step.getInfo().getName());
      rebuild();
   }

   /**
    * Before a move, connects every other step's links into this step straight to its successor, so
    * the flow skips it. A first step is moved to just before the last five entries.
    */
   private void disconnectStep(TestNodeInfo tni)
   {
      List<TestNodeInfo> steps = testCaseInfo.getNodes();
      if(steps.indexOf(tni) == 0)
      {
         steps.remove(tni);
         steps.add(steps.size() - 5, tni);
      }
      updateArrowTargets(
         getConnectionsTargeting(tni, tni.getName()), tni.getNextNode()
            .getName());
   }

   /**
    * Ids of connections whose target name equals target, skipping connections owned by tni when it
    * is given.
    */
   private List<String> getConnectionsTargeting(TestNodeInfo tni, String target)
   {
      List<String> ids = new ArrayList<String>();
      for(Step step : graphModel.getSteps())
      {
         TestNodeInfo test = step.getInfo();
         if(tni != null && tni.equals(test))
            continue;
         for(StepConnection connection : test.getStepConnections())
            if(target.equals(connection.getTargetStep()))
               ids.add(connection.getId());
      }
      return ids;
   }

   /**
    * Links step to following. A self-looping step keeps its self-loop and instead has its first
    * data set's at-end changed.
    */
   private void setFollowingStep(TestNodeInfo step, TestNodeInfo following)
   {
      if(step.equals(step.getNextNode()))
      {
         // self loop: reroute the first data set whose at-end target is not a predefined step
         for(Controller controller : step.dataSets)
         {
            DataSetController dataSet = (DataSetController)controller;
            if(dataSet.atend != null && !GraphModel.isPredefinedStep(dataSet.atend))
            {
               dataSet.atend = following.getName();
               break;
            }
         }
      }
      else
         step.setNextNode(following);
   }

   /**
    * Rewrites each connection id's target through the source step and the editor. The passed list
    * is cleared when any change was applied, which empties selectedArrows when that list is
    * passed.
    */
   private void updateArrowTargets(List<String> ids, String newTargetStep)
   {
      TestNodeInfo source = null;
      StepConnection connection = null;
      boolean clearNeeded = false;
      for(String id : ids)
      {
         connection = StepConnection.getConnectionFromId(id);
         if(connection != null)
            source = testCaseInfo.findNode(connection.getSourceStep());
         if(source != null && connection != null)
         {
            source.stepReferenceChanged(connection, newTargetStep);
            modelEditor.stepReferenceChanged(connection, newTargetStep);
            clearNeeded = true;
         }
      }
      if(clearNeeded)
         ids.clear();
   }

   public void dropScopeLost()
   {
   }

   /**
    * getPreferredSize runs with the current model, revalidation queues a new layout, and the
    * repaint is posted after it.
    */
   public void rebuild()
   {
      getPreferredSize();
      revalidate();

      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            Graph.this.repaint();
         }
      });
   }

   /**
    * Ignores intermediate events. Syncs each step's selected flag with the model, clears
    * highlights, and enables the toolbar actions that have been created.
    */
   public void valueChanged(ListSelectionEvent event)
   {
      if(!event.getValueIsAdjusting())
      {
         List<Step> steps = graphModel.getSteps();
         for(int loop = 0; loop < steps.size(); ++loop)
         {
            Step step = steps.get(loop);
            step.setHighlight(null);
            step.setSelected(selectionModel.isSelectedIndex(loop));
         }
         highlightForPaths.clear();
         if(makeFirstAction != null)
            makeFirstAction.setEnabled(
               selectionModel.getMinSelectionIndex() > 0);
         if(deleteAction != null)
            deleteAction.setEnabled(!selectionModel.isSelectionEmpty());
         if(exportAssetsAction != null)
            exportAssetsAction.setEnabled(!selectionModel.isSelectionEmpty());

         resetFlowHighlighting();
      }
   }

   /**
    * Highlights the outgoing connections of a single selected step; a range or empty selection
    * leaves none.
    */
   private void resetFlowHighlighting()
   {
      int min = selectionModel.getMinSelectionIndex();
      int max = selectionModel.getMaxSelectionIndex();

      highlightForFlow.clear();
      if(min >= 0 && min == max)
      {
         String stepName =
            graphModel.getSteps().get(min).getInfo().getName();
         for(Arrow arrow : graphModel.getArrows())
         {
            StepConnection connection = arrow.getConnection();
            if(connection != null && stepName.equals(connection.getSourceStep()))
               highlightForFlow.add(connection.getId());
         }
      }
      repaint();
   }

   /**
    * Both lookups take the point as given, so callers pass unscaled events or points.
    */
   private Step getStepUnder(MouseEvent event)
   {
      return getStepUnder(event.getPoint());
   }

   private Step getStepUnder(Point point)
   {
      for(Step step : graphModel.getSteps())
         if(step.getBounds().contains(point))
            return step;
      return null;
   }

   private Controller getControllerUnder(MouseEvent event)
   {
      for(Step step : graphModel.getSteps())
      {
         Controller controller = step.getControllerUnder(event);
         if(controller != null)
            return controller;
      }
      return null;
   }

   private Controller getControllerUnder(Point point)
   {
      for(Step step : graphModel.getSteps())
      {
         Controller controller = step.getControllerUnder(point);
         if(controller != null)
            return controller;
      }
      return null;
   }

   /**
    * Text is tried in order: final-step icon, element under the pointer, a nearby arrow, the
    * configuration arrow, then a secondary connection inside a step; the first non-null wins.
    */
   public String getToolTipText(MouseEvent event)
   {
      event = unscale(event);
      Point point = event.getPoint();
      String text = null;
      Controller controller;
      Step step;

      // finalStepIconBounds is null until set again after each paint, so this check is skipped
      // while nothing has set it.
      if (getFinalStepIconBounds() != null && getFinalStepIconBounds().contains(point)) {
    	  text = ModuleLegacy.resources.get("model.editor.graph.final.step.icon.tooltip");
      }
      else
      {
	      controller = getControllerUnder(event);
	
	      text = EditorUtils.getToolTipText(controller, true);
      }
      if(text == null)
         for(Arrow arrow : graphModel.getArrows())
            if(arrow.isPointNear(point))
            {
               text = arrow.getToolTipText();
               if(text != null)
                  break;
            }
      if(text == null && startingArrow instanceof ConfigurationArrow &&
         startingArrow.contains(point))
         text = ModuleLegacy.resources.get("model.editor.configurations.tip");

      // A secondary connection gets one of two messages, depending on whether its target names a
      // node in this test case.
      if(text == null)
      {
         step = getStepUnder(event);
         StepConnection connection = step == null ? null :
            step.getSecondaryConnectionUnder(event);

         if(connection != null)
         {
            String target = connection.getTargetStep();
            TestNodeInfo tni = target == null ? null :
               testCaseInfo.findNode(target);
            if(tni == null)
               text = MessageFormat.format(ModuleLegacy.resources.get(
                  "model.editor.graph.embedded.assert1"), //$NON-NLS-1$
                  connection.toString());
            else
               text = MessageFormat.format(ModuleLegacy.resources.get(
                  "model.editor.graph.embedded.assert2"), //$NON-NLS-1$
                  connection.toString(), tni.toString());
         }
      }
      return text;
   }

   /**
    * Expects an unscaled event. In empty space it flow-highlights the first arrow with a
    * connection near the point and clears the step selection.
    */
   void handleLeftClick(MouseEvent event)
   {
      Step step = getStepUnder(event);
      selectedConnection = null;
      if(step == null)
      {
         Point point = event.getPoint();
         String id = null;
         for(Arrow arrow : graphModel.getArrows())
            if(arrow.isPointNear(point) && arrow.getConnection() != null)
            {
               id = arrow.getConnection().getId();
               break;
            }
         highlightForFlow.clear();
         if(id != null)
            highlightForFlow.add(id);
         selectionModel.clearSelection();
         repaint();
      }
      else
      {
         final Controller controller = getControllerUnder(event);
         int lead = selectionModel.getLeadSelectionIndex();
         // Shift or Meta extends the range, but only on the step itself or empty step space; on an
         // element the click always selects one step.
         boolean shift = ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK) || ((event.getModifiersEx() & MouseEvent.META_DOWN_MASK) == MouseEvent.META_DOWN_MASK);
         shift = shift &&(controller instanceof TestNodeInfo || controller == null);
         final int index = graphModel.getSteps().indexOf(step);
         // Cleared here so the check below only sees resets caused by the selection change just
         // made.
         selectionReset = false;

         if(shift)
            selectionModel.setLeadSelectionIndex(index);
         else
            selectionModel.setSelectionInterval(index, index);
         // When the lead moved to another step, an undocked tray is closed. A click on an element
         // selects it in the editor; on blank step space any secondary connection there becomes
         // selected.
         if(!selectionReset)
         {
            if(lead != selectionModel.getLeadSelectionIndex())
               if (!modelEditor.isTrayDocked())
                  modelEditor.closeTray();

            lastController = controller;
            if(controller != null && !(controller instanceof TestNodeInfo))
               modelEditor.selectController(controller);
            else
               if(controller == null)
                  setSelectedConnection(step.getSecondaryConnectionUnder(event));
         } else
            selectionReset = false;
      }
   }

   /**
    * Double-click: selects the step and opens the element under the pointer, or the step if none;
    * the editor opens on a later event.
    */
   void editController(MouseEvent event)
   {
      Controller controller = getControllerUnder(event);
      final Step step = getStepUnder(event);
      setSelectedStep(step);
      if(controller == null && step != null)
         controller = step.getInfo();

      if(controller != null)
      {
         final Controller editThis = controller;
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               modelEditor.editController(editThis);
            }
         });
      }
   }

   /**
    * Shows one of three menus for the spot clicked: element menu, reroute popup for an arrow or
    * secondary connection, or the model menu.
    */
   void showContextMenu(MouseEvent event)
   {
      if(modelEditor.isTrayDocked() || modelEditor.closeTray())
      {
        // Users without edit permission get no context menu at all.
        boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_TEST_CASE, false);
        if(!hasEditTestCasePermission) {
        	return;
        }
         // Hit tests use unscaled points; each popup position is scaled back so it appears at the
         // pointer.
         event = unscale(event);
         Controller controller = getControllerUnder(event);
         Point point = event.getPoint();
         selectedArrows.clear();
         lastController = null;
         lastStep = null;
         if(controller != null)
         {
            setSelectedStep(getStepUnder(event));
            modelEditor.selectController(controller);
            lastController = controller;
            lastStep = getStepUnder(event);
            buildRerouteMenu(
               getCurrentNextStep(controller), null,
               controller instanceof DataSetController,
               controller instanceof AssertControllerBase);
            boolean hasInstantReplayPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_INSTANT_REPLAY, false);
            replay.setVisible (controller instanceof TestNodeInfo && hasInstantReplayPermission);
            makeFirst.setVisible(controller instanceof TestNodeInfo &&
                                 selectionModel.getMinSelectionIndex() > 0);
            rename.setEnabled(controller.isRenamingAllowed());
            prepareAddMenu(objectContext, addMenu1);
            point = scale(point.x, point.y);
            objectContext.pack();
            objectContext.show(event.getComponent(), point.x, point.y);
         }
         else
         {
            // The first arrow near the point with a connection gets a reroute popup titled by its
            // kind; a data set arrow may be unset and only assertion-like connections may go to
            // continue targets.
            for(Arrow arrow : graphModel.getArrows())
               if(arrow.isPointNear(point))
               {
                  StepConnection connection = arrow.getConnection();
                  if (connection != null)
                  {
                     StepConnectionType type = connection.getType();
                     String title = connection.toString();
                     selectedArrows.add(connection.getId());
                     repaint();
                     if(type == StepConnectionType.NEXT)
                        title = ModuleLegacy.resources.get(
                           "model.editor.graph.set.next"); //$NON-NLS-1$
                     else if(type == StepConnectionType.DATA_SET)
                        title = ModuleLegacy.resources.get(
                           "model.editor.graph.at.end"); //$NON-NLS-1$
                     else if(type == StepConnectionType.ASSERTION)
                        title = ModuleLegacy.resources.get(
                           "model.editor.graph.if.triggered"); //$NON-NLS-1$
                     buildRerouteMenu(
                        connection.getTargetStep(), title,
                        type == StepConnectionType.DATA_SET,
                        type != StepConnectionType.NEXT &&
                        type != StepConnectionType.DATA_SET);
                     point = scale(point.x, point.y);
                     rerouteContext.show(event.getComponent(), point.x, point.y);
                     return;
                  }
               }
            // A secondary connection inside a step is rerouted only when the step gives no reason
            // to deny it; otherwise the popup shows that reason alone.
            for(Step step : graphModel.getSteps())
            {
               StepConnection connection =
                  step.getSecondaryConnectionUnder(event);
               if(connection != null)
               {
                  Step selected = getStepUnder(event);
                  String blocker =
                     selected.getInfo().getSecondaryReferenceChangesDeniedReason(
                        connection);

                  setSelectedStep(selected);
                  setSelectedConnection(connection);
                  selectedArrows.add(selectedConnection);
                  if(blocker == null)
                     buildRerouteMenu(
                        connection.getTargetStep(), connection.toString(),
                        false, true);
                  else
                  {
                     JToolTip tip = new JToolTip();
                     tip.setTipText(blocker);
                     rerouteContext.removeAll();
                     rerouteContext.add(tip);
                     rerouteContext.pack();
                  }
                  point = scale(point.x, point.y);
                  rerouteContext.show(event.getComponent(), point.x, point.y);
                  return;
               }
            }
            // Empty space: the add menu, whose label then depends on whether a step is still
            // selected.
            prepareAddMenu(modelContext, addMenu2);
            point = scale(point.x, point.y);
            modelContext.show(event.getComponent(), point.x, point.y);
         }
      }
   }

   /**
    * Refreshes the steps-in-model submenu and the label for the selected step, then adds the
    * category menus on first use.
    */
   private void prepareAddMenu(JPopupMenu context, JMenu addMenu)
   {
      JMenu existing = (JMenu) addMenu.getItem(0);
      prepareExistingMenu(existing);

      Step step = getSelectedStep();
      String text = step == null ?
         ModuleLegacy.resources.get(
            "model.editor.graph.add") : //$NON-NLS-1$
         ModuleLegacy.resources.get(
            "model.editor.graph.add.after"); //$NON-NLS-1$
      if(step != null)
         text = MessageFormat.format(text, step.getInfo().getName());
      addMenu.setText(text);   
      // The menu starts with two items; category menus and the menu from addSeleniumMenu are added
      // only once.
      if(addMenu.getItemCount() < 3)
      {
         for(JMenu menu : EditorUtils.createAddMenus(TYPE_MAP, this, this))
            addMenu.add(menu);
         
         addSeleniumMenu(addMenu.getPopupMenu());
      }
      context.pack();
   }

   /**
    * {@inheritDoc}
    */
   public boolean canBeAdded(FullTypeExplain type)
   {
      // Hides step types that FeatureMatrix does not allow to be seen; EditorUtils.createAddMenus
      // receives this panel as its filter.
      return FeatureMatrix.canSeeNode(type.getType());
   }

   /**
    * One item per distinct step type present, in layout order of first appearance.
    */
   private void prepareExistingMenu(JMenu existing)
   {
      List<String> types = new ArrayList<String>();
      String stepClassName;

      existing.removeAll();
      for(Step step : graphModel.getSteps())
      {
         stepClassName = step.getInfo().getType();
         if(!types.contains(stepClassName))
         {
            createAddMenuItemFor(existing, stepClassName);
            types.add(stepClassName);
         }
      }
   }

   /**
    * Adds an item for the first TYPE_MAP entry with this class name. The command encodes key and
    * index, e.g. "add:K:2" for index 2 of list K.
    */
   private void createAddMenuItemFor(JMenu menu, String className)
   {
      for(String key : TYPE_MAP.keySet())
      {
         List<FullTypeExplain> list = TYPE_MAP.get(key);
         for(int loop = 0; loop < list.size(); ++loop)
         {
            FullTypeExplain fte = list.get(loop);
            if(className.equals(fte.getType()))
            {
               JMenuItem item = new JMenuItem(fte.getOneLiner());
               StepInfo stepInfo = TestObjectUtil.getStepInfo(className);
               if (stepInfo!=null && !StrUtil.isEmpty(stepInfo.getIconSmall())) {
            	   item.setIcon(Resources.getIcon(stepInfo.getIconSmall()));
               }
               item.setActionCommand("add:" + key + ":" + loop + ""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
               item.addActionListener(this);
               menu.add(item);
               return;
            }
         }
      }
   }

   /**
    * Rebuilds the steps-in-model submenu, adds category menus on first use, and opens the popup
    * just below the button.
    */
   void showAddContextMenu(JButton button)
   {
      if(modelEditor.isTrayDocked() || modelEditor.closeTray())
      {
         prepareExistingMenu(existing3);
         if(addStepContext.getComponentCount() < 3)
         {
            for(JMenu menu : EditorUtils.createAddMenus(TYPE_MAP, this, this))
               addStepContext.add(menu);
               
            addSeleniumMenu(addStepContext);
         }
         addStepContext.pack();
         addStepContext.show(button, 0, button.getHeight());
      }
   }
   
   /**
    * Adds selenium menu and selenium menu item to the given popup menu
    * @param popup popup menu to include selenium menu
    */
   private void addSeleniumMenu(JPopupMenu popup)
   {
      // Reuses an existing menu whose text matches the category resource, so the item is not added
      // under a duplicate category.
      JMenu seleniumMenu = null;      
      // Find if the Selenium Menu is already defined. Get a handle to it if so
      for (int i = 0; i < popup.getComponentCount(); i++) {
         Component component = popup.getComponent(i);
         if (component instanceof JMenu) {
            if (((JMenu) component).getText() != null
               && ((JMenu) component).getText().equals(
                  ModuleCore.resources.get("lisa.step.category.selenium")))
            {
               seleniumMenu = (JMenu) component;
               break;
            }
         }
      }
      
      // Create and add the menu item for selenium on the menu
      JMenuItem item =
         new JMenuItem(
            ModuleLegacy.resources.get("model.editor.selenium"),
            ModuleLegacy.resources.getIcon("model.editor.selenium.icon.small"));
      item.setToolTipText(ModuleLegacy.resources.get("model.editor.selenium.tt"));
      item.addActionListener(new ActionListener()
      {         
         public void actionPerformed(ActionEvent e)
         {              
            modelEditor.showSeleniumPopup();
         }
      });
      
      // Add the menu item to the selenium category in the add node menu 
      if (seleniumMenu == null) {
         // Create and add the selenium menu before adding the menu item
         seleniumMenu =
            new JMenu(ModuleCore.resources.get("lisa.step.category.selenium"));
         seleniumMenu.add(item);
         popup.add(seleniumMenu);
      }
      else {      
         seleniumMenu.add(item);
      }
   }

   /**
    * Current target name used to tick the reroute items: assertion then-step, data set at-end, or
    * the step's next node, with "end" when it has none.
    */
   private String getCurrentNextStep(Controller controller)
   {
      if(controller instanceof AssertControllerBase)
         return ((AssertControllerBase) controller).getThen();
      else
         if(controller instanceof DataSetController)
            return ((DataSetController) controller).atend;
      TestNodeInfo tni = (TestNodeInfo) controller;
      TestNodeInfo next = tni.getNextNode();
      return next == null ? "end" : next.getName(); //$NON-NLS-1$
   }

   /**
    * A null title fills the rerouteMenu submenu of the element menu; a title fills the standalone
    * rerouteContext popup. Entries: optional no-next-step, end-type nodes, then a go-to item for
    * each step.
    */
   private void buildRerouteMenu(String currentStep, String title,
      boolean canBeNull, boolean canHaveContinue)
   {
      if(title == null)
      {
         rerouteMenu.removeAll();
         if(canBeNull)
            rerouteMenu.setText(
               ModuleLegacy.resources.get(
                  "model.editor.graph.at.end")); //$NON-NLS-1$
         else
            if(canHaveContinue)
               rerouteMenu.setText(
                  ModuleLegacy.resources.get(
                     "model.editor.graph.if.triggered")); //$NON-NLS-1$
            else
               rerouteMenu.setText(
                  ModuleLegacy.resources.get(
                     "model.editor.graph.set.next")); //$NON-NLS-1$
      }
      else
      {
         rerouteContext.setLabel(title);
         rerouteContext.removeAll();
      }

      boolean needSeparator = false;
      // Only data set targets may be empty, so only they get the no-next-step choice, ticked when
      // the current target is empty.
      if(canBeNull)
      {
         noNextStep.setSelected(StrUtil.isEmpty(currentStep));
         if(title == null)
            rerouteMenu.add(noNextStep);
         else
            rerouteContext.add(noNextStep);
         needSeparator = true;
      }

      List<TestNodeInfo> steps = testCaseInfo.getNodes();
      JCheckBoxMenuItem item;
      boolean added = false;

      // End-type nodes from the node list; the two continue variants are shown only when
      // canHaveContinue is true.
      for(TestNodeInfo tni : steps)
         if(tni.isNodeEndType())
         {
            String name = tni.getName();
            if(canHaveContinue ||
               !(name.equals("continue") || //$NON-NLS-1$
               name.equals("continue (quiet)"))) //$NON-NLS-1$
            {
               item =
                  new JCheckBoxMenuItem(tni.toString(), tni.getSmallIcon(), tni
                     .getName().equals(currentStep));
               if(!added)
               {
                  if(needSeparator)
                     if(title == null)
                        rerouteMenu.addSeparator();
                     else
                        rerouteContext.addSeparator();

                  added = true;
               }

               if(title == null)
                  rerouteMenu.add(item);
               else
                  rerouteContext.add(item);
               item.setActionCommand(CHANGE_STEP_REFERENCE_CMD);
               item.putClientProperty(STEP_INFO_PROPERTY, tni);
               item.addActionListener(this);
               // A separator follows the continue entry.
               if(name.equals("continue")) //$NON-NLS-1$
                  if(title == null)
                     rerouteMenu.addSeparator();
                  else
                     rerouteContext.addSeparator();
               needSeparator = true;
            }
         }

      added = false;
      // Each go-to item is ticked when its step's name equals the current target.
      for(Step step : graphModel.getSteps())
      {
         TestNodeInfo tni = step.getInfo();
         String text =
            MessageFormat.format(
               ModuleLegacy.resources.get("model.editor.graph.go.to"), //$NON-NLS-1$
               tni.toString());

         item =
            new JCheckBoxMenuItem(text, tni.getSmallIcon(), tni.getName()
               .equals(currentStep));
         if(!added)
         {
            if(needSeparator)
               if(title == null)
                  rerouteMenu.addSeparator();
               else
                  rerouteContext.addSeparator();

            added = true;
         }

         if(title == null)
            rerouteMenu.add(item);
         else
            rerouteContext.add(item);

	      item.setActionCommand(CHANGE_STEP_REFERENCE_CMD);
	      item.putClientProperty(STEP_INFO_PROPERTY, tni);
	      item.addActionListener(this);
	   }

      // Only the standalone popup is packed here; the element menu is packed by showContextMenu.
      if(title != null)
         rerouteContext.pack();
   }

   void setStepTipper(StepTipper stepTipper)
   {
      this.stepTipper = stepTipper;
      repaint();
   }

   /**
    * Rewrites the node list as the laid-out steps in order, followed by the last five entries,
    * which stay untouched.
    */
   void save()
   {
      List<TestNodeInfo> infos = testCaseInfo.getNodes();
      int index = 0;

      infos.subList(0, infos.size() - 5).clear();
      for(Step step : graphModel.getSteps())
      {
         infos.add(index, step.getInfo());
         ++index;
      }
   }

   /**
    * Marks the layout stale so the next getPreferredSize rebuilds it.
    */
   public void invalidate()
   {
      graphModel.setValid(false);
      super.invalidate();
   }

   /**
    * Size is computed before super.validate so the layout is rebuilt first.
    */
   public void validate()
   {
      getPreferredSize();
      super.validate();
   }

   /**
    * Width used for layout is the panel width divided by scale when zoomed out, e.g. 600 at 0.5
    * gives 1200, otherwise the parent width. Layout bounds are scaled and the right and bottom
    * insets added.
    */
   public Dimension getPreferredSize()
   {
      Insets insets = getInsets();
      int width = 0;
      int height = 0;
      int graphWidth = 0;

      if(scale < 1.0)
         graphWidth = (int) (getWidth() / scale);
      else
         if(getParent() != null)
            graphWidth = getParent().getWidth();
      if(graphWidth > 0)
      {
         if(!graphModel.isValid())
            graphModel.rebuild(insets, startingArrow, graphWidth);
         Rectangle rect = startingArrow.getBounds();
         rect.add(graphModel.getBounds());
         // Only width and height are scaled; the origin stays in panel coordinates.
         width = rect.x + (int) (rect.width * scale);
         height = rect.y + (int) (rect.height * scale);
      }
      else
      {
         // Before the parent has a width, only the starting arrow's size is used.
         Dimension pref = startingArrow.getPreferredSize();
         width = ((int) (pref.width * scale)) + insets.left;
         height = ((int) (pref.height * scale)) + insets.top;
      }
      return new Dimension(width + insets.right, height + insets.bottom);
   }

   /**
    * Empty because nothing here is a child component; all positions come from the layout built in
    * getPreferredSize.
    */
   public void doLayout()
   {
   }

   /**
    * Draws background, instructions for an empty graph, then, scaled, the starting arrow, step
    * highlights, the drop pin, arrows, and steps on top.
    */
   protected void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D) g;
      List<Step> steps = graphModel.getSteps();
      List<Arrow> arrows = graphModel.getArrows();
      g2.setRenderingHint(
         RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(
         RenderingHints.KEY_TEXT_ANTIALIASING,
         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(
         RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      super.paintComponent(g);
      // Instructions are drawn before scaling, centred on the panel.
      if(steps.size() == 0)
         renderInstructions(g2);
      g2.scale(scale, scale);
      startingArrow.render(g2);
      for(Step step : steps)
         renderStepHighlight(g2, step);
      if(pinPlace != 0)
         renderPin(g2);

      for(Arrow arrow : arrows)
      {
         StepConnection connection = arrow.getConnection();

         // Arrows without a connection are drawn without highlight.
         Color highlight = null;
         if(connection != null)
         {
            String id = connection.getId();
            if(selectedArrows.contains(id))
               highlight = SELECTED_HIGHLIGHT_COLOR;
            else
               if(highlightForPaths.contains(id))
                  highlight = PATH_HIGHLIGHT_COLOR;
               else
                  if(highlightForFlow.contains(id))
                     highlight = FLOW_HIGHLIGHT_COLOR;
         }
         arrow.setHighlight(highlight);
         arrow.render(g2);
      }
      
      setFinalStepIconBounds(null); // reset
      
      for(Step step : steps)
      {
         GraphRenderer.renderStep(g2, modelEditor, step);
         // Secondary starting steps get a start icon left of the name; location (200, 50) with a
         // 16 by 16 icon gives (176, 42).
         if(step.isSecondaryStarter())
         {
        	 // render the start icon to the left of the step name
        	 int x = step.getLocation().x - GraphRenderer.START_ICON.getIconWidth() - 8;
        	 // Center the icon vertically
        	 int y = step.getLocation().y - (GraphRenderer.START_ICON.getIconHeight()/2);
        	 GraphRenderer.START_ICON.paintIcon(this, g2, x, y);
         }
         if(stepTipper != null)
            stepTipper.renderTip(g2, step.getInfo(), step.getNameBounds());
      }
   }

   /**
    * Builds lines from numbered resource keys, then centres the block, drawing each line's text
    * and icons left to right.
    */
   private void renderInstructions(Graphics2D g2)
   {
      g2.setFont(UIManager.getFont("TextField.font").deriveFont(14.0f));
      List<List<Object>> lines = new ArrayList<List<Object>>();
      List<Integer> heights = new ArrayList<Integer>();
      FontMetrics fm = g2.getFontMetrics();
      Dimension size = new Dimension();

      for(int index = modelEditor.isRecordingPossible() ? 1 : 2;
         getInstructionLine(fm, index, size, lines, heights);
         ++index);
      // The configuration line is added only when its resource exists, detected by the lookup
      // returning something other than the key.
      if(startingArrow instanceof ConfigurationArrow)
      {
         String key = "model.editor.graph.inst.config"; //$NON-NLS-1$
         String text = ModuleLegacy.resources.get(key);
         if(!key.equals(text))
            getInstructionLine(fm, size, lines, heights, text);
      }

      // Centres the whole block, whose size was summed with 6 pixels between lines.
      int left = (getWidth() - size.width) / 2;
      int y = (getHeight() - size.height) / 2;

      for(int loop = 0; loop < lines.size(); ++loop)
      {
         List<Object> line = lines.get(loop);
         int height = heights.get(loop);
         int top, bl;
         int x = left;

         // Baseline centres the font in the line height; icons are centred on their own height.
         bl = y + ((height - fm.getHeight()) / 2) + fm.getMaxAscent();
         for(Object piece : line)
            if(piece instanceof String)
            {
               String text = (String) piece;
               g2.drawString(text, x, bl);
               x += fm.stringWidth(text);
            }
            else
               if(piece instanceof Icon)
               {
                  Icon icon = (Icon) piece;
                  top = y + ((height - icon.getIconHeight()) / 2);
                  icon.paintIcon(this, g2, x, top);
                  x += icon.getIconWidth();
               }
         y += height + 6; // line height + spacer
      }
   }

   /**
    * Returns false when the lookup gives back the key, which ends the loop in renderInstructions.
    */
   private boolean getInstructionLine(FontMetrics fm, int which,
      Dimension size, List<List<Object>> lines, final List<Integer> heights)
   {
      String key =
         "model.editor.graph.inst." + String.valueOf(which) + ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      String text = ModuleLegacy.resources.get(key);
      if(key.equals(text))
         return false;
      return getInstructionLine(fm, size, lines, heights, text);
   }

   /**
    * Splits the text into pieces and adds the line's size to size, with a 6 pixel gap before every
    * line but the first.
    */
   private boolean getInstructionLine(FontMetrics fm, Dimension size,
      List<List<Object>> lines,
      List<Integer> heights, String text)
   {
      List<Object> line = new ArrayList<Object>();
      Dimension lineSize = new Dimension();
      int start = 0;
      int p, q;

      // icon names are embedded in the text as {[name]}
      p = text.indexOf("{["); //$NON-NLS-1$
      // "Press {[a]} now" gives "Press ", icon a, " now". An unclosed "{[" drops the rest of the
      // text.
      while(p >= 0)
      {
         addTextPiece(fm, text.substring(start, p), lineSize, line);
         q = text.indexOf("]}", p); //$NON-NLS-1$
         if(q < 0)
         {
            start = text.length();
            break;
         }
         addIconPiece(text.substring(p + 2, q), lineSize, line);
         start = q + 2;
         p = text.indexOf("{[", start); //$NON-NLS-1$
      }
      addTextPiece(fm, text.substring(start), lineSize, line);
      if(size.height > 0)
         size.height += 6;
      size.width = StrictMath.max(size.width, lineSize.width);
      size.height += lineSize.height;
      lines.add(line);
      heights.add(new Integer(lineSize.height));
      return true;
   }

   /**
    * Empty pieces are skipped so they add neither width nor height.
    */
   private void addTextPiece(FontMetrics fm, String text, Dimension lineSize, List<Object> line)
   {
      if(text.length() > 0)
      {
         line.add(text);
         lineSize.width += fm.stringWidth(text);
         lineSize.height = StrictMath.max(lineSize.height, fm.getHeight());
      }
   }

   /**
    * Unknown or empty icon names add nothing.
    */
   private void addIconPiece(String name, Dimension lineSize, List<Object> line)
   {
      if(name.length() > 0)
      {
         final Icon icon = Resources.getIcon(name);
         if(icon != null)
         {
            line.add(icon);
            lineSize.width += icon.getIconWidth();
            lineSize.height =
               StrictMath.max(lineSize.height, icon.getIconHeight());
         }
      }
   }

   /**
    * Fills a rounded ring in the highlight color, then blanks the name area, leaving only the
    * ring.
    */
   private void renderStepHighlight(Graphics2D g2, Step step)
   {
      Color highlight = step.getHighlight();

      if(highlight != null)
      {
         Rectangle inner = step.getNameBounds();
         Rectangle outer = new Rectangle(inner);
         // Net outer box: 8 wider on each side, 6 above and 10 below the name box.
         outer.grow(6, 6);
         outer.x -= 2;
         outer.width += 4;
         outer.height += 4;
         g2.setColor(highlight);
         g2.fill(
            new RoundRectangle2D.Float(
               outer.x, outer.y, outer.width, outer.height, 5, 5));
         g2.setColor(getBackground());
         g2.fill(inner);
      }
   }

   /**
    * Draws the drop marker beside lastStep: a stretched middle slice of BOTTOM_PIN spanning the
    * step height, capped by TOP_PIN above and BOTTOM_PIN below.
    */
   private void renderPin(Graphics2D g2)
   {
      Rectangle bounds = lastStep.getBounds();
      Image image = ((ImageIcon) BOTTOM_PIN).getImage();
      int w = BOTTOM_PIN.getIconWidth();
      // Left side for "before", right of the exit point for "after".
      int x = pinPlace < 0 ? (bounds.x - w - 1) : (lastStep.getExitPoint().x + 2);
      int y1 = bounds.y - 1;
      int y2 = bounds.y + bounds.height;
      g2.drawImage(
         image, x, y1, x + w - 1, y2 + 1, 0, 1, w - 1, 2, this);
      TOP_PIN.paintIcon(this, g2, x, y1 - TOP_PIN.getIconHeight() + 1);
      BOTTOM_PIN.paintIcon(this, g2, x, y2);
   }

   /**
    * Panel coordinates for a layout point, keeping insets unscaled: scale 0.5, inset 12, x 112
    * gives (100 × 0.5) + 12 = 62.
    */
   Point scale(int x, int y)
   {
      Point point = new Point(x, y);

      if(scale != 1.0)
      {
         Insets insets = getInsets();
         point.x -= insets.left;
         point.y -= insets.top;
         point.x = ((int) (point.x * scale)) + insets.left;
         point.y = ((int) (point.y * scale)) + insets.top;
      }
      return point;
   }

   /**
    * Changes and returns the same rectangle when the scale is not 1.0.
    */
   Rectangle scale(Rectangle rect)
   {
      if(scale == 1.0)
         return rect;
      else
      {
         Point point = scale(rect.x, rect.y);
         rect.x = point.x;
         rect.y = point.y;
         rect.width = (int) (rect.width * scale);
         rect.height = (int) (rect.height * scale);
         return rect;
      }
   }

   /**
    * Inverse of scale: x 62 at scale 0.5 with inset 12 gives 112. Returns a new event with the
    * same details and the changed point.
    */
   MouseEvent unscale(MouseEvent event)
   {
      if(scale == 1.0)
         return event;
      else
      {
         Insets insets = getInsets();
         int x = event.getX() - insets.left;
         int y = event.getY() - insets.top;
         x = ((int) (x / scale)) + insets.left;
         y = ((int) (y / scale)) + insets.top;
         return new MouseEvent(
            event.getComponent(), event.getID(), event.getWhen(), event
               .getModifiers()
               | event.getModifiersEx(), x, y, event.getClickCount(), event
               .isPopupTrigger(), event.getButton());
      }
   }

   /**
    * Same conversion for a point; at scale 1.0 the same object is returned.
    */
   Point unscale(Point point)
   {
      if(scale == 1.0)
         return point;
      else
      {
         Insets insets = getInsets();
         int x = point.x - insets.left;
         int y = point.y - insets.top;
         x = ((int) (x / scale)) + insets.left;
         y = ((int) (y / scale)) + insets.top;
         return new Point(x, y);
      }
   }

   /**
    * Routes mouse input to the panel's handlers; only clicks and moves are unscaled here.
    */
   private final class MouseHandler
      extends MouseAdapter
      implements MouseMotionListener
   {
      /**
       * Focus is requested so keyboard clipboard bindings reach the panel. The popup trigger is
       * checked on press and release because it arrives on different events per platform.
       */
      public void mousePressed(MouseEvent event)
      {
         event.getComponent().requestFocusInWindow();
         if(event.isPopupTrigger())
            showContextMenu(event);
      }

      public void mouseReleased(MouseEvent event)
      {
         if(event.isPopupTrigger())
            showContextMenu(event);
      }

      /**
       * A click on the ConfigurationArrow goes to it; otherwise one left click selects and two
       * edit.
       */
      public void mouseClicked(MouseEvent event)
      {
         event = unscale(event);
         int count = event.getClickCount();
         if(startingArrow.contains(event.getPoint()) && startingArrow instanceof ConfigurationArrow)
            ((ConfigurationArrow) startingArrow).mouseClicked(event);
         else if(SwingUtilities.isLeftMouseButton(event))
         {
            switch(count)
            {
            case 1:
               handleLeftClick(event);
               break;

            case 2:
               editController(event);
               break;
            }
         }
      }

      public void mouseDragged(MouseEvent event)
      {
      }

      /**
       * Hand cursor only over a ConfigurationArrow.
       */
      public void mouseMoved(MouseEvent event)
      {
         event = unscale(event);
         boolean configurableArrow = startingArrow instanceof ConfigurationArrow && startingArrow.contains(event.getPoint());
         setCursor(Cursor.getPredefinedCursor(configurableArrow ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR ));
      }
   }

   /**
    * Maps Swing clipboard actions to cutCopy and paste; the Transferable passed in is not read.
    */
   private static final class TransferBridge
      extends TransferHandler
   {
      public int getSourceActions(JComponent c)
      {
         return COPY_OR_MOVE;
      }

      public void exportToClipboard(JComponent component, Clipboard clipboard, int action)
      {
         if(component instanceof Graph)
         {
            Graph graph = (Graph) component;
            switch(action)
            {
            case COPY:
               graph.cutCopy(false);
               break;

            case MOVE:
               graph.cutCopy(true);
               break;
            }
         }
      }

      /**
       * Always reports success for a Graph; paste itself reads ccpActions' clipboard.
       */
      public boolean importData(JComponent component, Transferable data)
      {
         if(component instanceof Graph)
         {
            ((Graph) component).paste();
            return true;
         }
         return false;
      }
   }

   /**
    * Set during painting or by callers and read for tooltips; paintComponent resets it before each
    * step pass.
    */
   public void setFinalStepIconBounds(Rectangle finalStepIconBounds) {
	  this.finalStepIconBounds = finalStepIconBounds;
   }

   public Rectangle getFinalStepIconBounds() {
	  return finalStepIconBounds;
   }
}
