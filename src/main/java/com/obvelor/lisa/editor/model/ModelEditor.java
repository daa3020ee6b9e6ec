package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.SeleniumHelper;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TCXmlEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WalkThruPanel;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPActions;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.CollapsibleBar;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewPatternModelPanel;
import com.obvelor.lisa.gui.ViewPropertyModelPanel;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaToolBar;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.controls.TrayRetractionGate;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ModelEditor extends JPanel
  implements
    TrayRetractionGate,
    ListSelectionListener,
    PropertyChangeListener,
    ActionListener {

  private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
  private static final SeleniumHelper SELENIUM_HELPER = ModuleUtils.getModuleHelper(SeleniumHelper.class);

  private static volatile AbstractSeleniumDlg currentSeleniumDlg;

  private static final String PREF_NAME               = "lisa.model.editor.toolbar.large.icons";
  private static final String ICON_SMALL_PROPERTY     = "lisa.model.editor.base.icon.small";
  private static final String ICON_LARGE_PROPERTY     = "lisa.model.editor.base.icon.large";

  @NonNls
  private static final String CUT_ICON_NAME           = "model.editor.cut.icon";
  @NonNls
  private static final String COPY_ICON_NAME          = "model.editor.copy.icon";
  @NonNls
  private static final String PASTE_ICON_NAME         = "model.editor.paste.icon";
  @NonNls
  private static final String SELENIUM_ICON_NAME      = "model.editor.selenium.icon";
  @NonNls
  private static final String RECORD_ICON_NAME        = "model.editor.rec.icon";
  @NonNls
  private static final String ITR_ICON_NAME           = "model.editor.itr.icon";
  @NonNls
  private static final String VIEW_TRACKED_ICON_NAME  = "model.editor.view.tracked.itr.icon";
  @NonNls
  private static final String QUICK_TEST_ICON_NAME    = "model.editor.quick.test.icon";
  @NonNls
  private static final String REPLAY_ICON_NAME        = "model.editor.replay.icon";
  @NonNls
  private static final String SHOW_PROPS_ICON_NAME    = "model.editor.show.props.icon";
  @NonNls
  private static final String RESET_ZOOM_ICON_NAME    = "model.editor.reset.zoom.icon";
  @NonNls                                             
  private static final String ZOOM_IN_ICON_NAME       = "model.editor.zoom.in.icon";
  @NonNls                                             
  private static final String ZOOM_OUT_ICON_NAME      = "model.editor.zoom.out.icon";
  @NonNls                                             
  private static final String SHOW_AS_XML_NAME        = "model.editor.as.xml.icon";

  private static boolean useLargeIcons = LisaPrefs.getBool(PREF_NAME, true);

  @NonNls                                            
  private static final String MODEL_INSPECTOR         = "ModelInspector";
  @NonNls                                            
  private static final String STEP_INSPECTOR          = "StepInspector";

  private  TestCaseEditor     testCaseEditor;
  private  TestCaseInfo       testCaseInfo;          // ModelInfo we allow editing on
  private  TrayPanel          trayPanel;             // Holds component doing the editing
  private  TrayPanel          topTrayPanel;
  private  ViewPropertyModelPanel sysPropsPanel;
  private  GutterButton sysPropsButton;
  private  ClientUtils.LisaPlainTitlePanel systemPropertyTitle;
  private  ViewPropertyModelPanel  propertyPanel;    // Edits
  private  GutterButton  propertiesButton;          //       Properties instance
  private  ViewPatternModelPanel patternPanel;
  private  GutterButton  patternsButton;
  private  CCPHelper          ccpHelper;             // CCP actions
  private  CCPActions         ccpActions;
  private  LisaToolBar        toolBar;               // Holds the edit actions
  private  Graph              graph;                 // Displays & edits the workflow
  private  CollapsibleBar     editorControlBar;      // Simple bar that looks like an editor
  private  JPanel             inspectorDeck;         // Our inspector & editor container
  private  CardLayout         deckManager;           // Mgrs the deck content
  private  Inspector          currentInspector;      // Who's on tap
  private  Step               currentStep;           // The current step
  private  ModelInfoEditor    modelInspector;        // Model view & editor
  private  StepInfoEditor     stepInspector;         // Step view & editor
  
  // Note: the order of the following buttons doesn't matter unless changed in updateConditionalButtons()
  
  private  JButton            addStep;               // Adds a step
  private  JButton            cut;                   // Cuts the selected step
  private  JButton            copy;                  // Copy the selected step
  private  JButton            paste;                 // Paste a step if available
  private  JButton            record;                // Shows the record menu
  private  JButton            selenium;              // Launches selenium dialog
  private  JButton            itr;                   // Start a new ITR
  private  JButton            viewTrackedItr;        // View the contents of the tracked ITR file
  private  JButton            stageQuickTest;        // Runs a quick test on this VSE
  private  JButton            replay;                // Replays the selected step's session
  private  JButton            showProperties;        // Show the properties tray
  private  JButton            resetZoom;             // Zoom the graph back to 100%
  private  JButton            zoomIn;                // Make the area look bigger :-(
  private  JButton            zoomOut;               // Make the area look smaller :-)
  
  private  JButton            showAsXML;             // Allow viewing of the XML if allowed by the feature matrix

  private  Map<String, WalkThruPanel>  itrs;
  private  transient String   lastITR;               // Lets us track the last ITR editor opened
  private  transient int      itrNumber;             // Number given to the last ITR opened
  private  TCXmlEditor        xmlEditor;             // XML based editor
  private  JPopupMenu         itrContext;
  private  JPopupMenu         recordContext;
  private  GraphRebuilder     graphRebuilder;        // Rebuilds the graph on property change events
  private  transient String   originalName;          // Name of what's being edited as opened
  private  transient CustomEditor deletedEditor;

  private  transient boolean  inTheMiddleOfACloseAlready;

  private  transient int      conditionalButtonsStartIndex;

  public static boolean isUseLargeIcons() {
    return useLargeIcons;
  }
  
  /**
   * The preference is persisted and every open test case editor in the control panel refreshes its
   * toolbar icons right away.
   */
  public static void setUseLargeIcons( final boolean state ) {
    useLargeIcons = state;
    LisaPrefs.setPersistentPref( PREF_NAME, (useLargeIcons ? Boolean.TRUE : Boolean.FALSE) );
    IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
    for ( Component component : controlPanel.getComponents() ) {
      if ( component instanceof TestCaseEditor ) {
        ModelEditor modelEditor = (( TestCaseEditor )component).getModelEditor();
        modelEditor.updateToolbarIcons();
      }
    }
  }

  static Icon getTBIcon( final String baseName ) {
    return getTBIcon( baseName, useLargeIcons );
  }
  
  /**
   * Returns the large or small icon stored on the button by setIconProperties; buttons without
   * those properties give null.
   */
  static Icon getTBIcon( final JButton button ) {
    return ( Icon )( useLargeIcons ? button.getClientProperty( ICON_LARGE_PROPERTY ) :
                                    button.getClientProperty( ICON_SMALL_PROPERTY ) );
  }

  /**
   * Small icons use the base resource name with ".small" appended, for example
   * "model.editor.zoom.in.icon.small".
   */
  static Icon getTBIcon( String baseName, final boolean useLargeIcons ) {
    if ( !useLargeIcons ) {
      baseName = baseName + ".small";
    }
    return ModuleLegacy.resources.getIcon( baseName );
  }
  
  public ModelEditor( final TestCaseEditor testCaseEditor, final TestCaseInfo testCaseInfo ) {
    super( new BorderLayout() );

    this.testCaseEditor = testCaseEditor;
    this.testCaseInfo = testCaseInfo;
    ccpHelper = new CCPHelper();
    toolBar = new LisaToolBar();
    graphRebuilder = new GraphRebuilder();
    editorControlBar = new CollapsibleBar( ModuleLegacy.resources.get("model.editor.title") );
    deckManager = new CardLayout();
    inspectorDeck = new JPanel( deckManager );
    modelInspector = new ModelInfoEditor( testCaseInfo, ccpHelper );
    stepInspector = new StepInfoEditor( testCaseInfo, graphRebuilder, ccpHelper );
    graph = new Graph( this, testCaseInfo, ccpHelper );
    ccpActions = ccpHelper.getActionsFor( graph );
    
    // create the toolbar buttons

    record = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.rec.tt"),
      getTBIcon( RECORD_ICON_NAME )
      );
    selenium = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.selenium.tt"),
      getTBIcon( SELENIUM_ICON_NAME )
      );
    itr = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.itr.tt"),
      getTBIcon( ITR_ICON_NAME )
      );
    viewTrackedItr = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.view.tracked.itr.tt"),
      getTBIcon( VIEW_TRACKED_ICON_NAME )
      );
    itrContext = new JPopupMenu();
    itrs = new LinkedHashMap<String, WalkThruPanel>();

    stageQuickTest = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.quick.test.tt"),
      getTBIcon( QUICK_TEST_ICON_NAME )
      );
    replay = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.replay.tt"),
      getTBIcon( REPLAY_ICON_NAME )
      );
    showProperties = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.show.props.tt"),
      getTBIcon( SHOW_PROPS_ICON_NAME )
      );
    resetZoom = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.reset.zoom.tt"),
      getTBIcon( RESET_ZOOM_ICON_NAME )
      );
    zoomIn = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.zoom.in.tt"),
      getTBIcon( ZOOM_IN_ICON_NAME )
      );
    zoomOut = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.zoom.out.tt"),
      getTBIcon( ZOOM_OUT_ICON_NAME )
      );
    
    // Defaults to model inspector but nothing's selected
    currentInspector = modelInspector;
    currentStep = null;
    originalName = null;
    xmlEditor = null;
    inTheMiddleOfACloseAlready = false;

    // Steps are the flavor we accept for cut/copy/paste
    ccpActions.setFlavorWeLike( DataFlavors.StepFlavor );
    // Update the inspectors
    modelInspector.applyScale();
    stepInspector.applyScale();
    
    setIconProperties( RECORD_ICON_NAME      , record         );
    setIconProperties( SELENIUM_ICON_NAME    , selenium       );
    setIconProperties( ITR_ICON_NAME         , itr            );
    setIconProperties( VIEW_TRACKED_ICON_NAME, viewTrackedItr );
    setIconProperties( QUICK_TEST_ICON_NAME  , stageQuickTest );
    setIconProperties( REPLAY_ICON_NAME      , replay         );
    setIconProperties( SHOW_PROPS_ICON_NAME  , showProperties );
    setIconProperties( RESET_ZOOM_ICON_NAME  , resetZoom      );
    setIconProperties( ZOOM_IN_ICON_NAME     , zoomIn         );
    setIconProperties( ZOOM_OUT_ICON_NAME    , zoomOut        );

    // The model inspector has to pass along a configs pointer to arrows
    if (graph.getStartingArrow() instanceof ConfigurationArrow) {
      ((ConfigurationArrow)graph.getStartingArrow()).setConfigurationsEditor(modelInspector.getConfigurationsEditor());
    }
    // Add the inspectors to the deck manager
    JScrollPane scrollPane = new JScrollPane( modelInspector );
    scrollPane.setBorder( new MatteBorder(1, 1, 0, 0, getBackground().darker()) );
    inspectorDeck.add( MODEL_INSPECTOR, scrollPane );

    scrollPane = new JScrollPane( stepInspector );
    scrollPane.setBorder( new MatteBorder(1, 1, 0, 0, getBackground().darker()) );
    inspectorDeck.add( STEP_INSPECTOR, scrollPane );

    // Get a hold on the baseline TCTD
    TestCaseTypeData typeData = testCaseInfo.getTestCaseTypeData();
    
    // For the ContentPane
    JPanel content = new JPanel( new BorderLayout() );

    // Is it ok to record into this editor?
    createRecordMenu();

    // Show stuff in the toolbar based on the test case type data & user
    if ( typeData.supportsCommand( 1009 ) ) {
      toolBar.add( addStep = ButtonManager.makeIconButton( graph.getAddStepAction() ) );
      setIconProperties( "icon.toolbar.addnode", addStep );
    }

    // The delete button is parented to the toolbar
    JButton deleteStep = ButtonManager.makeIconButton( graph.getDeleteStepAction() );
    setIconProperties( "model.editor.delete.icon", deleteStep );
    toolBar.add( deleteStep );

    // and so is this one
    toolBar.addSeparator();
    JButton makeFirst = ButtonManager.makeIconButton( graph.getMakeFirstAction() );
    setIconProperties( "model.editor.make.first.icon", makeFirst );
    toolBar.add( makeFirst );

    // and this one
    toolBar.addSeparator();
    toolBar.add(cut = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.cut.tt"),
      ccpActions.getCutAction() )
      );
    toolBar.add( copy = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.copy.tt"),
      ccpActions.getCopyAction() )
      );
    toolBar.add( paste = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("model.editor.paste.tt"),
      ccpActions.getPasteAction() )
      );

    setIconProperties( CUT_ICON_NAME  , cut   );
    setIconProperties( COPY_ICON_NAME , copy  );
    setIconProperties( PASTE_ICON_NAME, paste );

    // Support the record function?
    toolBar.addSeparator();
    if ( isRecordingPossible() ) {
      toolBar.add( record );
    }
    toolBar.add( selenium );

    // The ITR based buttons
    toolBar.addSeparator();
    addConditionalButtons();

    // Last section is the props and zoom
    toolBar.add( showProperties );
    toolBar.addSeparator();
    toolBar.add( resetZoom  );
    toolBar.add( zoomIn     );
    toolBar.add( zoomOut    );
    toolBar.addSeparator();

    final JButton assetExport = ButtonManager.makeIconButton(
        ModuleAsset.resources.get("model.editor.generate.assets"),
        graph.getExportStepAssetsAction()
    );

    assetExport.putClientProperty( ICON_LARGE_PROPERTY, ModuleAsset.resources.getIcon("asset.export.large.icon") );
    assetExport.putClientProperty( ICON_SMALL_PROPERTY, ModuleAsset.resources.getIcon("asset.export.icon") );
    assetExport.setIcon( getTBIcon( assetExport ) );
    toolBar.add( assetExport );

    // The XML view button, if the feature matrix allows viewing the source
    if ( FeatureMatrix.canViewSource() ) {
      showAsXML = ButtonManager.makeIconButton( getTBIcon( SHOW_AS_XML_NAME ) );
      showAsXML.setToolTipText( ModuleLegacy.resources.get("model.editor.as.xml.tt") );
      setIconProperties( SHOW_AS_XML_NAME, showAsXML );      
      toolBar.addRight( showAsXML );
    }

    // Finish up the content pane
    JScrollPane scrollPane2 = new JScrollPane( graph );
    scrollPane2.setBorder( new MatteBorder(1, 0, 0, 0, getBackground().darker()) );
    content.add( scrollPane2              , BorderLayout.CENTER );
    content.add( inspectorDeck         , BorderLayout.EAST   );

    // Create the tray panels, make the top one docked and pinned
    trayPanel = new TrayPanel( CollapsiblePanel.addGradientBackground(editorControlBar), content );
    
    topTrayPanel = new TrayPanel( trayPanel );
    topTrayPanel.setTrayDocked( true );
    topTrayPanel.setTrayPinned( true );
    topTrayPanel.setTrayUserPinable( false );
    topTrayPanel.setTrayUserDockable( false );

    
    // The tool bar is not floatable and the body panel is pinned and not user pinable
    toolBar.setFloatable( false );
    trayPanel.setTrayPinned( true );
    trayPanel.setTrayUserPinable( false );

    // Without edit permission the editing buttons are disabled so the
    // test plan is shown as opened in read-only mode
    boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_TEST_CASE, false);
    if (!hasEditTestCasePermission) {
      if (addStep != null) {
        addStep.setEnabled(false);
      }
      deleteStep.setEnabled(false);
      makeFirst.setEnabled(false);
      cut.setEnabled(false);
      copy.setEnabled(false);
      paste.setEnabled(false);
      record.setEnabled(false);
      selenium.setEnabled(false);
    }

    // Add the toolbar and tray panel to this instance
    add( toolBar.getToolBar(), BorderLayout.NORTH );
    add( topTrayPanel  , BorderLayout.CENTER );

    // Put up the gutter with the properties, patterns and system properties buttons
    final Gutter gutter = new Gutter( topTrayPanel, TrayOrientation.RIGHT );
    propertyPanel = new ViewPropertyModelPanel( testCaseEditor );
    propertyPanel.setName( "PropertiesComponent" );
    propertiesButton = ButtonManager.makeGutterButton( ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.0"), "", ModuleCore.resources.getIcon("icon.gutter.properties"), propertyPanel, propertyPanel.getPropertyTitlePanel() );
    propertiesButton.setName("PropertiesComponent");
    gutter.add( propertiesButton );

    // Add a gutter button for pattern management
    patternPanel = new ViewPatternModelPanel();
    patternPanel.setName("PropertiesComponent");
    patternsButton = ButtonManager.makeGutterButton( ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.1"), "", ModuleCore.resources.getIcon("icon.gutter.patterns"), patternPanel, patternPanel.getPatternTitlePanel() );
    patternsButton.setName("PropertiesComponent");
    gutter.add( patternsButton );

    // Add a gutter button for displaying the system properties
    systemPropertyTitle = new ClientUtils.LisaPlainTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.6"));
    systemPropertyTitle.setName("PropertiesComponent");
    sysPropsPanel = new ViewPropertyModelPanel();
    sysPropsPanel.setName("PropertiesComponent");
    sysPropsButton = ButtonManager.makeGutterButton( ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.6"), "", ModuleCore.resources.getIcon("icon.gutter.properties"), sysPropsPanel, systemPropertyTitle );
    sysPropsButton.setName("PropertiesComponent");
    gutter.add( sysPropsButton );
    
    // Add the gutter to the east side of this instance
    add( gutter, BorderLayout.EAST );

    // Update our buttons to reflect our current state
    stepCountChanged();

    // Hook up some listeners
    trayPanel.addPropertyChangeListener( "TrayVisibleProperty", this );
    trayPanel.addPropertyChangeListener( "TrayDockedProperty" , this );
    graph.getSelectionModel().addListSelectionListener( this );
    editorControlBar.addPropertyChangeListener( "ExpandedProperty", this );
    record.addActionListener( this );
    selenium.addActionListener( this );
    itr.addActionListener( this );
    viewTrackedItr.addActionListener( this );
    stageQuickTest.addActionListener( this );
    replay.addActionListener( this );
    showProperties.addActionListener( this );
    resetZoom.addActionListener( this );
    zoomIn.addActionListener( this );
    zoomOut.addActionListener( this );
    if ( null != showAsXML ) {
      showAsXML.addActionListener( this );
    }

    // This registration is removed in destroy; an editor that is never destroyed stays registered
    // with the security manager.
    LisaSecurityManager.addPropertyChangeListener(this);
  }
  
  /**
   * Both icon sizes are stored on the button so that switching icon size only needs to swap them,
   * with no further resource lookup.
   */
  private void setIconProperties( final String recordIconName, final JButton button ) {
    button.putClientProperty( ICON_LARGE_PROPERTY, getTBIcon( recordIconName, true  ) );
    button.putClientProperty( ICON_SMALL_PROPERTY, getTBIcon( recordIconName, false ) );
    button.setIcon( getTBIcon( button) );
  }

  // Add the ITR-based buttons based on user and test case type data
  private void addConditionalButtons() {
    // Track the start of the conditional buttons, everything before this is considered part of the static buttons
    conditionalButtonsStartIndex = toolBar.getComponentCount();

    // Get a hold on the baseline TCTD
    TestCaseTypeData typeData = testCaseInfo.getTestCaseTypeData();
    // The count before adding is compared afterwards so that a separator follows the conditional
    // buttons only when at least one was added.
    int count = toolBar.getComponentCount();

    // Each button needs both the command support of the test case type and the current user's
    // permission.
    if ( typeData.supportsCommand( 1006 ) ) {
      boolean hasExecuteITRPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_ITR, false);
      if (hasExecuteITRPermission) {
        toolBar.add( itr );
      }
    }
    if ( typeData.supportsCommand( 1015 ) ) {
      boolean hasExecuteITRPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_ITR, false);
      if (hasExecuteITRPermission) {
        toolBar.add( viewTrackedItr );
      }
    }
    if ( typeData.supportsCommand( 1007 ) ) {
      boolean hasQuickStageTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.QUICK_STAGE_TEST, false);
      if (hasQuickStageTestPermission) {
        toolBar.add( stageQuickTest );
      }
    }
    if ( typeData.supportsCommand( 1008 ) ) {
      boolean hasInstantReplayPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_INSTANT_REPLAY, false);
      if (hasInstantReplayPermission) {
        toolBar.add( replay );
      }
    }
    if ( count < toolBar.getComponentCount() ) {
      toolBar.addSeparator();
    }
  }
  
  // Update the ITR buttons after a User change event
  private void updateConditionalButtons() {
    // Remove the conditional buttons and their separator, then add them back past the
    // static buttons, followed by a separator if any were added
    int             count = toolBar.getComponentCount();
    toolBar.remove( itr );
    toolBar.remove( viewTrackedItr );
    toolBar.remove( stageQuickTest );
    toolBar.remove( replay );
    int index = conditionalButtonsStartIndex;
    // The separator is removed only when buttons were actually removed, since otherwise none was
    // added after them.
    if ( count > toolBar.getComponentCount() ) {
      if ( toolBar.getComponentAtIndex( index ) instanceof JToolBar.Separator ) {
        toolBar.remove( index );
      }
    }

    // Get a hold on the baseline TCTD & add the buttons past the static ones
    TestCaseTypeData typeData = testCaseInfo.getTestCaseTypeData();
    count = toolBar.getComponentCount();

    if ( typeData.supportsCommand( 1006 ) ) {
      boolean hasExecuteITRPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_ITR, false);
      if (hasExecuteITRPermission) {
        // Each insertion advances the index so the buttons keep the order itr, viewTrackedItr,
        // stageQuickTest, replay.
        toolBar.add( itr, index++ );
      }
    }
    if ( typeData.supportsCommand( 1015 ) ) {
      boolean hasExecuteITRPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_ITR, false);
      if (hasExecuteITRPermission) {
        toolBar.add( viewTrackedItr, index++ );
      }
    }
    if ( typeData.supportsCommand( 1007 ) ) {
      boolean hasQuickStageTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.QUICK_STAGE_TEST, false);
      if (hasQuickStageTestPermission) {
        toolBar.add( stageQuickTest, index++ );
      }
    }
    if ( typeData.supportsCommand( 1008 ) ) {
      boolean hasInstantReplayPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_INSTANT_REPLAY, false);
      if (hasInstantReplayPermission) {
        toolBar.add( replay, index++ );
      }
    }
    if ( count < toolBar.getComponentCount() ) {
      Component separator = new JToolBar.Separator(null);
      toolBar.add( separator, index );
    }
  }

  // Create the record based menu for the "record" button
  private void createRecordMenu() {
    // The record menu gets the web testing menu only when that feature is available and the menu
    // has items; an empty popup means recording is not possible.
    recordContext = new JPopupMenu();
    if (FeatureMatrix.canDoWebTesting()) {
      JMenu menu = testCaseEditor.getUITesterMenuItem();
      if ( menu.getItemCount() > 0 ) {
        recordContext.add( menu );
      }
    }
    recordContext.pack();
  }
  
  /**
   * Whether the record button is added to the toolbar depends on the record menu having been
   * filled first.
   */
  boolean isRecordingPossible() {
    return recordContext.getComponentCount() > 0;
  }
  
  // Create the add menu dialog for whom ever asks
  void createAddMenus( final JPopupMenu context ) {
    stepInspector.createAddMenus( context );
  }

  /**
   * Buttons without stored icons keep their current icon, since a null icon is not applied.
   */
  private void updateToolbarIcons() {
    for ( Component component : toolBar.getComponents() ) {
      if ( component instanceof JButton ) {
        JButton  button = ( JButton )component;
        Icon     icon = getTBIcon( button );
        if ( null != icon ) {
          button.setIcon( icon );
        }
      }
    }
  }

  /*-------------------------------------------
     Public interface
   *------------------------------------------*/
  // Returns the model information we hold  
  public TestCaseInfo getModelInfo() {
    return testCaseInfo;
  }

  // Returns the step info currently selected OR NULL   
  public TestNodeInfo getSelectedStep() {
    Step step = graph.getSelectedStep();
    return null == step ? null : step.getInfo();
  }

  // The associated controller has been selected elsewhere: act accordingly.    
  public void selectController(final Controller controller) {
    stepInspector.selectController( controller );
  }
  
  // Open the editor of the associated controller
  public void editController( final Controller controller) {
    stepInspector.editController( controller );
  }
  
  // Delete the associated controller
  public void deleteController( final Controller controller, final boolean doQuestions ) {
    stepInspector.deleteController( controller, doQuestions );
  }
  
  // Closes the tray if it holds the editor of the deleted controller
  void controllerDeleted( final Controller controller ) {
    if ( trayPanel.isTrayOpen() ) {
      if ( null != controller ) {
        CustomEditor editor = ( CustomEditor )trayPanel.getTrayContent();
        if ( (null != editor) && (controller.equals(editor.getController()) )) {
          // The retraction gate is removed so the editor of a deleted controller closes without
          // validating or saving it, and the finally block restores it.
          try {
            // Remembering the deleted editor lets closeCurrentEditor skip the rename and
            // trayClosed handling for a controller that no longer exists.
            deletedEditor = editor;
            trayPanel.setRetractionGate(null);
            trayPanel.closeTray();
          } finally {
            trayPanel.setRetractionGate(this);
          }
        }
      }
    }
  }

  // The underlying data model for this editor has changed, take appropriate actions  
  public void dataModelChanged() {
    currentInspector.display();
  }
  
  // Forwards paste notices to the step inspector
  void forwardPasteNotice( final BaseCarrier carrier ) {
    if ( currentInspector == stepInspector ) {
      stepInspector.forwardPasteNotice( carrier );
    }
  }
  
  // So others can tell us when something has been dropped on their watch
  void forwardDropNotice( final Object dropped, final boolean didMove ) {
    currentInspector.forwardDropNotice( dropped, didMove );
  }

  // Shows the controller's editor titled by its type and name
  void showEditor( final Controller controller ) {
    // The title is "<type> - <name>", or just the name when the controller has no type.
    String title = "";
    if ( !StrUtil.isEmpty(EditorUtils.getType(controller)) ) {
      title = title + EditorUtils.getType( controller ) + " - ";
    }
    title = title + EditorUtils.getName( controller );
    showEditor( title, controller );
  }
  
  // Ask the specified controller to be edited  
  public void showEditor( final String title, final Controller controller ) {
    graph.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
    
    ControllerBase.setNameType( controller );
    CustomEditor editor = controller.showEditor();

    // The retraction gate is removed while the tray is swapped so that closing the old content
    // does not run the validation prompt again; the finally block always restores it, including on
    // the early return.
    try {
      trayPanel.setRetractionGate(null);
      // Only a different editor needs the dismissal check; reopening the same editor skips it.
      if ( trayPanel.isTrayOpen() ) {
        if ( !editor.equals(trayPanel.getTrayContent()) ) {
          if ( !mayDismissTray() ) {
            return;
          }
        }
      }

      closeCurrentEditor();

      originalName = EditorUtils.getName( controller );
      editor.setMinimumSize( new Dimension( currentInspector.getWidth(), 10 ) );
      editorControlBar.setTitle( title );
      editorControlBar.setExpanded(true);

      //set the maximum tray size so it doesn't fill the whole screen width if the editor is small
      if (editor.haveOverrideMaxInitialTrayWidth()) {
        // The editor's own width limit is capped at the current tray width; for example an
        // override of 900 with a tray 600 wide gives 600.
        final int maxWidth = Math.min(editor.getOverrideMaxInitialTrayWidth(), trayPanel.getWidth());
        trayPanel.setMaxInitialTraySize(maxWidth);
      } else {
        // Without an override the tray opens at two thirds of the panel width, so 900 pixels give
        // 600.
        trayPanel.setMaxInitialTraySize(trayPanel.getWidth() * 2 / 3);
      }

      trayPanel.openTray( editor );
      // A docked tray takes the place of the inspector deck, so the deck is hidden while the tray
      // is docked.
      inspectorDeck.setVisible( !trayPanel.isTrayDocked() );
      editor.requestFocusInWindow();
      graph.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
    } finally {
      trayPanel.setRetractionGate(this);
    }
  }

  // Refreshes the model name, the graph and the inspector
  public void refresh() {
    modelInspector.resetModelName();
    rebuildGraph();
    dataModelChanged();
  }

  public void rebuildGraph() {
    graph.rebuild();
  }

  // Ask the VSE helper to show the tracked ITR data of this model
  public void viewTrackedItrData() {
    VSE_HELPER.viewTrackedItrData( testCaseInfo );
  }

  // Ask the graph to select the specified step
  public void setSelectedStep( final String name ) {
    graph.setSelectedStep( name );
  }

  // Edit the current step if one's selected
  public void openCurrentStepEditor() {
    Step step = graph.getSelectedStep();
    if ( null != step ) {
      editController( step.getInfo() );
    }
  }

  //select an assertion inspector if it exists in the selected step
  public void setSelectedAssertion( final String name ) {
    Step step = graph.getSelectedStep();
    if (step != null) {
      // The first assertion whose name matches is selected; names are compared exactly.
      for (Controller assertion : step.getInfo().results) {
        if (EditorUtils.getName(assertion).equals(name)) {
          selectController(assertion);
          break;
        }
      }
    }
  }

  // Edit the current assertion if one's selected
  public void openCurrentAssertionEditor() {
    AssertControllerBase assertion = getSelectedAssertion();
    if ( null != assertion ) {
      editController( assertion );
    }
  }

  //select a data dataSet inspector if it exists in the selected step
  public void setSelectedDataSet( final String name ) {
    Step step = graph.getSelectedStep();
    if (step != null) {
      for (Controller dataSet : step.getInfo().dataSets) {
        if (EditorUtils.getName(dataSet).equals(name)) {
          selectController(dataSet);
          break;
        }
      }
    }
  }

  // Edit the current data set if one's selected
  public void openCurrentDataSetEditor() {
    DataSetController dataSet = getSelectedDataSet();
    if ( null != dataSet ) {
      editController( dataSet );
    }
  }

  // Returns the graph
  public Graph getGraph() {
    return graph;
  }

  public void stepCountChanged() {
    // The ITR, quick test and replay buttons are enabled only when the model holds more than five
    // nodes; with five or fewer all open ITRs are destroyed as well.
    boolean haveSteps = testCaseInfo.getNodes().size() > 5;
    itr.setEnabled( haveSteps );
    stageQuickTest.setEnabled( haveSteps );
    replay.setEnabled( haveSteps );
    if ( !haveSteps ) {
      destroyAllITRs();
    }
  }

  /*-------------------------------------------
     TrayRetractionGate interface
   *------------------------------------------*/
  public boolean mayTrayRetract( final TrayPanel trayPanel ) {
    return mayDismissTray();
  }

  /**
   * Returns true when no tray is open. Otherwise an open custom editor is validated, and if the
   * user accepts, its controller is saved and its name adjusted before the tray may close.
   */
  private boolean mayDismissTray() {
    if ( !trayPanel.isTrayOpen() ) {
      return true;
    }

    boolean result = true;
    Component component = trayPanel.getTrayContent();
    if ( (null != component) && (component instanceof CustomEditor) ) {
      CustomEditor editor = (CustomEditor)component;
      Controller controller = editor.getController();
      // A validation message from the controller makes proceedWith ask the user; a null message
      // passes without asking.
      result = proceedWith( editorControlBar.getTitle().toString(), controller.isEditorValid() );
      if ( result ) {
        controller.save();
        ControllerBase.adjustName( controller );
      }
    }
    return result;
  }

  /**
   * Returns true when there is no message, when the bypass system property is set at all, or when
   * the user answers yes to the wrapped error text.
   */
  private boolean proceedWith( final String title, String message ) {
    if ( message != null ) {
      // The message is wrapped at 175 columns so a long validation error stays readable in the
      // dialog.
      message = StrUtil.wrapText( MessageFormat.format(ModuleLegacy.resources.get("model.editor.continue.anyway"), new Object[]{message}), 175 ).toString();
      if ( (null != System.getProperty("lisa.internal.bypass.model.error")) || LisaGuiPanel.askYesNoError( this, title, message ) ) {
        // Ok to proceed
        message = null;
      }
    }
    return (message == null);
  }

  /*-------------------------------------------
     Step editing related calls.
   *------------------------------------------*/
  // Highlight the path defined by the two step names    
  void highlightPaths( final TestNodeInfo s1, final TestNodeInfo s2 ) {
    graph.highlightPaths( s1, s2 );
  }
  
/*-----------------------------------------------------
   Processes events caused by selecting a step node.
 *----------------------------------------------------*/
  @Override
  public void valueChanged( final ListSelectionEvent event ) {
    // Intermediate events of a drag or multi-step selection are ignored; only the final selection
    // is acted on.
    if ( event.getValueIsAdjusting() ) {
      return; // Wait for action
    }

          Step       step      = graph.getSelectedStep();
    final String     title     = ModuleLegacy.resources.get("model.editor.title");

    // The current inspector is saved before anything else so that its edits are captured even when
    // the selection change is later refused.
    currentInspector.save();
    // Reselecting the current step closes the tray
    if ( step == currentStep ) {
      closeTray();
    } else {
      boolean okToProceed = true;

      // With an open tray the tray editor decides whether the selection may move; otherwise only
      // the controller selected in the step inspector is validated.
      if ( trayPanel.isTrayOpen() ) {
        okToProceed = mayDismissTray();
        
      } else {
        String message = null;
        if ( currentInspector == stepInspector ) {
          Controller controller = stepInspector.getSelectedController();
          if ( null != controller ) {
            message = controller.isEditorValid();
          }
        }
        
        okToProceed = proceedWith( title, message );
        if ( okToProceed ) {
          currentInspector.save();
        }
      }
      
      if ( !okToProceed ) {
        // The listener is detached while the old selection is restored so that resetting it does
        // not re-enter this method and prompt the user a second time.
        graph.getSelectionModel().removeListSelectionListener( this );
        graph.setSelectedStep( currentStep );
        graph.getSelectionModel().addListSelectionListener( this );
        return;
      }

      /*---------------------------------------------
         Ok, change to the step editor if necessary &
         tell the thing to display itself.
       *--------------------------------------------*/
      if ( step == null ) {
        // Clearing the selection switches back to the model inspector, closing any open tray first
        // because its editor belongs to the previous inspector.
        if (currentInspector != modelInspector) {
          if (trayPanel.isTrayOpen()) {
            startTrayClose();
          }
          deckManager.show(inspectorDeck, MODEL_INSPECTOR);
          currentInspector = modelInspector;
        }
      } else {
        if ( currentInspector != stepInspector ) {
          if (trayPanel.isTrayOpen()) {
            startTrayClose();
          }
          deckManager.show( inspectorDeck, STEP_INSPECTOR );
          currentInspector = stepInspector;
        }
        stepInspector.setStepInfo( step );
      }
      currentInspector.display();
      currentStep = step;
      // Cut and copy are only meaningful with a selected step, so both follow whether a step is
      // selected.
      ccpActions.setCutEnabled( step != null );
      ccpActions.setCopyEnabled( step != null );
    }
  }

  // Reacts to user changes, tray changes and the editor bar collapsing
  @Override
  public void propertyChange( final PropertyChangeEvent event ) {
    // A user change rebuilds the conditional buttons
    if (LisaSecurityManager.class == event.getSource() &&
        "user".equals( event.getPropertyName() ) ) {
      SwingUtilities.invokeLater( new Runnable() {
          @Override
          public void run() {
            updateConditionalButtons();
            toolBar.revalidate();
            toolBar.repaint();
          }
        } );
      return;
    }
    // Every remaining event source is registered for boolean properties, so the new value is cast
    // to Boolean.
    String   name    =                          event.getPropertyName();
    boolean  value   = ( ( Boolean )            event.getNewValue() ).booleanValue();

    // Docking state decides whether the inspector deck is shown beside the tray.
    if ( "TrayDockedProperty".equals( name ) ) {
      inspectorDeck.setVisible( !value );
    }

    // Only false values are acted on: a collapsed bar or a hidden tray.
    if ( value ) {
      return;
    }

    // Collapsing the editor bar is turned into closing the tray, with the bar put back to expanded
    // for the next editor.
    if ( "ExpandedProperty".equals( name ) ) {
      editorControlBar.setExpanded( true );
      trayPanel.closeTray();
      
    } else if ( "TrayVisibleProperty".equals( name ) ) {
      closeCurrentEditor();
      trayPanel.clearTrayContent();
      editorControlBar.setExpanded( false );
      inspectorDeck.setVisible( true );
    }
  }

  /**
   * Ends the editing session of the tray content: reports a rename against the name recorded when
   * the editor opened, then tells the current inspector that the tray closed.
   */
  private void closeCurrentEditor() {
    CustomEditor editor = ( CustomEditor )trayPanel.getTrayContent();
    if ( null != editor ) {
      if ( (null == deletedEditor) || !deletedEditor.equals(editor) ) {
        // The flag guards against trayClosed causing a nested close that would run this handling
        // twice for the same controller.
        if ( !inTheMiddleOfACloseAlready )  {
          Controller controller = editor.getController();
          String     newName    = EditorUtils.getName( controller );

          // originalName is set by showEditor before a tray opens, so here it is expected to be
          // non-null for any editor found in the tray.
          if ( !originalName.equals(newName) ) {
            objectNameChanged( originalName, controller );
          }

          inTheMiddleOfACloseAlready = true;
          currentInspector.trayClosed( controller );
          inTheMiddleOfACloseAlready = false;
        }
      }
      
      // Both markers are cleared for every closed editor so they never carry over to the next one.
      originalName = null;
      deletedEditor = null;
      // Node names or other references may have changed; rebuild the graph in a later Swing pass
      SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run() {
          graph.rebuild();
        }
      } );

    }
  }

  /*-------------------------------------------
     Called when the name of any object changes.
   * @param oldName name prior to change
   * @param controller object that has been modified
   *------------------------------------------*/
  void objectNameChanged( final String oldName, final Controller controller ) {
    broadcastNameChange( modelInspector, oldName, controller );
    broadcastNameChange( stepInspector , oldName, controller );
  }

  /**
   * Listeners nested in a twisty editor are reached through its center component; only direct
   * children of the inspector are visited.
   */
  private void broadcastNameChange(final Inspector inspector, final String oldName, final Controller controller) {
    if ( inspector instanceof ObjectNameChangeListener ) {
      ( ( ObjectNameChangeListener )inspector ).objectNameChanged( oldName, controller );
    }
    for ( Component component : inspector.getComponents() ) {
      if ( component instanceof TwistyEditor ) {
        component = ( ( TwistyEditor )component).getCenterComponent();
      }
      if ( component instanceof ObjectNameChangeListener ) {
        ( ( ObjectNameChangeListener )component).objectNameChanged( oldName, controller );
      }
    }
  }
  
  /*-------------------------------------------
     Called when the target step of a conditional transfers changes.
   * @param cnxn transfer that has been modified
   * @param newTargetStep name of step transfer jumps to now
   *------------------------------------------*/
  void stepReferenceChanged( final StepConnection cnxn, final String newTargetStep ) {
    broadcastCnxnChange( modelInspector, cnxn, newTargetStep );
    broadcastCnxnChange( stepInspector , cnxn, newTargetStep );
  }

  /**
   * Connection changes reach the inspector itself and its direct children, unwrapping twisty
   * editors the same way as name changes.
   */
  private void broadcastCnxnChange(final Inspector inspector, final StepConnection cnxn, final String newTargetStep ) {
    if ( inspector instanceof StepReferenceChangeListener ) {
      ( ( StepReferenceChangeListener )inspector ).stepReferenceChanged( cnxn, newTargetStep );
    }
    for ( Component component : inspector.getComponents() ) {
      if ( component instanceof TwistyEditor ) {
        component = ( ( TwistyEditor )component).getCenterComponent();
      }
      if ( component instanceof StepReferenceChangeListener ) {
        ( ( StepReferenceChangeListener )component).stepReferenceChanged( cnxn, newTargetStep );
      }
    }
  }
  
  /*-------------------------------------------
     Returns the currently edited assertion or NULL if no
     assertions are selected or we're in Model Edit mode.
   *------------------------------------------*/
  AssertControllerBase getSelectedAssertion() {
    return ( currentInspector == stepInspector ) ? stepInspector.getSelectedAssertion() : null;
  }

  /*-------------------------------------------
     Returns the currently edited data set or NULL if none are
     selected or we're in Model Edit mode.
   *------------------------------------------*/
  DataSetController getSelectedDataSet() {
    return ( currentInspector == stepInspector ) ? stepInspector.getSelectedDataSet() : null;
  }

  /*-------------------------------------------
     Called by other classes to add a step
   *------------------------------------------*/
  public void addNewStep() {
    if ( null != addStep ) {
      addStep.doClick( 0 );
    }
  }

  /*-------------------------------------------
     Called by other classes to open properties
   *------------------------------------------*/
  public void openProperties() {
    propertiesButton.open();
  }

  
  /*------------------------------------------------------
     events from assorted inputs
   *------------------------------------------------------*/
  @Override
  public void actionPerformed( final ActionEvent event ) {
    Object source = event.getSource();
    String cmd = event.getActionCommand();

    if ( source == record ) {
      showRecordPopup();
      
    } else if ( source == selenium ) {
      showSeleniumPopup();
      
    } else if ( source == itr ) {
      handleITRButton();
      
    } else if ( source == viewTrackedItr ) {
      viewTrackedItrData();
      
    } else if ( source == stageQuickTest ) {
      startQuickTest();
      
    } else if ( source == replay ) {
      startReplay();
      
    } else if ( source == showProperties ) {
      propertiesButton.toggle();
      
    } else if ( source == resetZoom ) {
      graph.setScale( 1.0 );
      
    } else if ( source == zoomIn ) {
      // Each zoom step multiplies or divides the scale by 1.1, so 1.0 becomes 1.1 and then about
      // 1.21.
      graph.setScale( graph.getScale() * 1.1 );
      
    } else if ( source == zoomOut ) {
      graph.setScale( graph.getScale() / 1.1 );
      
    } else if ( source == showAsXML ) {
      openXMLView();
      
    } else if ( (source instanceof JMenuItem) && cmd.startsWith( "itr:" ) ) {
      if ( cmd.endsWith(":new") ) {
        openNewITR();
      } else {
        lastITR = cmd.substring( 4 );
        showEditor( lastITR, itrs.get( lastITR ) );
      }
    }
  }

  /*-------------------------------------------
     ITR button handling:
     - if the editors are not valid, display an error.
     - if there are no currently open ITRs, open a new one
     - otherwise show a menu of the open ITRs and a new one
   *------------------------------------------*/
  private void handleITRButton() {
    // Everything is validated and saved before an ITR starts, so it runs against the current
    // edits.
    String message = isEditorValid();
    if ( message == null ) {
      save();
      if ( itrs.size() == 0 ) {
        openNewITR();
      } else {
        itrContext.removeAll();
        for ( String key : itrs.keySet() ) {
          JMenuItem item = new JMenuItem( key );
          item.setActionCommand( "itr:" + key + ""  );
          item.addActionListener( this );
          itrContext.add( item );
        }
        // The popup is shown at the button's x position and at the top edge of the graph in
        // toolbar coordinates.
        Point point = SwingUtilities.convertPoint( graph, graph.getLocation(), itr.getParent() );
        JMenuItem start = new JMenuItem(ModuleLegacy.resources.get("model.editor.itr.new"));
        start.setActionCommand( "itr:new"  );
        start.addActionListener( this );
        itrContext.addSeparator();
        itrContext.add( start );
        itrContext.pack();
        itrContext.show( itr.getParent(), itr.getX(), point.y );
      }
    } else {
      LisaGuiPanel.errorMsg( this, ModuleLegacy.resources.get("model.editor.title"), message );
    }
  }

  /*-------------------------------------------
     ITR auto-open:
     - if the editors are not valid, display an error.
     - if there are no currently open ITRs, open a new one
     - otherwise show whichever is on tap
   *------------------------------------------*/
  public void openITR() {
    String message = isEditorValid();
    if ( message == null) {
      save();
      if ( itrs.size() == 0 ) {
        openNewITR();
      } else {
        // With no last ITR remembered, the loop leaves lastITR at the final key in insertion
        // order, the most recently opened ITR.
        if ( null == lastITR ) {
          for ( String key : itrs.keySet() ) {
            lastITR = key;
          }
        }
        showEditor( lastITR, itrs.get( lastITR ) );
      }
    } else {
      LisaGuiPanel.errorMsg( this, ModuleLegacy.resources.get("model.editor.title"), message );
    }
  }

  /*-------------------------------------------
    Open a new ITR walk-thru panel tied to our model info.
  *------------------------------------------*/
  private void openNewITR() {
    WalkThruPanel itr = new WalkThruPanel();

    String configName = getModelInfo().getConfig().getName();
    // Keys are numbered by a running count of opened ITRs with the config name appended, so a second
    // ITR is named "<editor name> - 2 (<config>)"; the name is also the map key.
    String key = itr.getEditorName() + " - " + String.valueOf( ++itrNumber + " (" + configName + ")" );
    itr.setName( key );
    itr.setEditorTarget( testCaseInfo, null );

    itrs.put( key, itr );
    showEditor( key, itr );
  }
  
  /*-------------------------------------------
     Closes the tray, destroys the instance
     and removes the ITR from our storage.
   *------------------------------------------*/
  public void closeITR( final WalkThruPanel itr ) {
    // The tray is closed before the ITR is destroyed so that its editor is not still showing.
    closeTray();
    try {
      LisaGuiPanel.doProcessingDialog( ModuleLegacy.resources.get("model.editor.title"), LisaFrame.getInstance(), ModuleLegacy.resources.get("model.editor.destroying.itr"),
        new ProcessingCallback() {
          @Override
          public void doCallback( final Object handback ) {
            destroyITR( itr );
          }
        }
      );
    } catch ( Throwable th ) {
      LisaGuiPanel.errorMsg( LisaFrame.getInstance(), ModuleLegacy.resources.get("model.editor.title"), ModuleLegacy.resources.get("model.editor.destroying.itr.error"), th );
    }
  }

  /*-------------------------------------------
     Loops through all open ITRs & destroys each one.
   *------------------------------------------*/
  private void destroyAllITRs() {
    if ( !itrs.isEmpty() ) {
      try {
        LisaGuiPanel.doProcessingDialog( ModuleLegacy.resources.get("model.editor.title"), LisaFrame.getInstance(), ModuleLegacy.resources.get("model.editor.destroying.itrs"),
          new ProcessingCallback() {
            @Override
            public void doCallback( final Object handback ) {
              // Each pass removes one entry through destroyITR, so the loop ends once the map is
              // empty.
              while ( !itrs.isEmpty() ) {
                destroyITR( itrs.values().iterator().next() );
              }
            }
          }
        );
      } catch ( Throwable th ) {
        LisaGuiPanel.errorMsg( LisaFrame.getInstance(), ModuleLegacy.resources.get("model.editor.title"), ModuleLegacy.resources.get("model.editor.destroying.itr.error"), th );
      }
    }
  }
  
  /**
   * The map entry is removed by the panel name, which openNewITR set equal to its key; lastITR is
   * cleared when it referred to this ITR.
   */
  private void destroyITR( final WalkThruPanel itr ) {
    String name = itr.getName();
    itrs.remove( name );
    itr.destroy();
    if ( name.equals(lastITR) ) {
      lastITR = null;
    }
  }

  /*----------------------------------------------
     Ask the test case editor to start a quick test.
   *---------------------------------------------*/
  private void startQuickTest() {
    testCaseEditor.startQuickTest();
  }

  /*----------------------------------------------
     Ask the test case editor to replay.
   *---------------------------------------------*/
  private void startReplay() {
    testCaseEditor.replay();
  }

  /*-------------------------------------------
     Show the record popup menu
   *------------------------------------------*/
  private void showRecordPopup() {
    Point point = SwingUtilities.convertPoint( graph, graph.getLocation(), record.getParent() );
    recordContext.show( record.getParent(), record.getX(), point.y );
  }

  public void showSeleniumPopup() {
    // The dialog is shared across editors through a static field: an existing one is shown again,
    // otherwise a new one is created.
    if ( !testCaseEditor.isEditorChangeAllowed() ) {
      return;
    } else if ( null != currentSeleniumDlg ) {
      currentSeleniumDlg.show();

    } else {
      currentSeleniumDlg = SELENIUM_HELPER.createSeleniumDlg( testCaseEditor );
      currentSeleniumDlg.setup();
    }
  }
  
  /**
   * Clearing the shared dialog lets the next request create a new one; the editor refresh is
   * queued on the Swing thread.
   */
  public void postSeleniumDialog() {
    currentSeleniumDlg = null;
    final TestCaseEditor tce = testCaseEditor;
    SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run() {
          tce.refresh();
        }
      }
    );
  }

  /*-------------------------------------------
     Opens the XML view of the test case in the tray.
   *------------------------------------------*/
  private void openXMLView() {
    // The XML editor is created on first use and reused afterwards, starting at half the panel
    // width.
    if ( xmlEditor == null ) {
      xmlEditor = new TCXmlEditor( testCaseEditor );
      xmlEditor.setEditorTarget( testCaseInfo, null );
      xmlEditor.setPreferredSize( new Dimension( getWidth() / 2, 10 ) );
    }

    String title = EditorUtils.getType( xmlEditor ) + " - " + testCaseInfo.name;
    showEditor( title, xmlEditor );
  }

  /*-------------------------------------------
    Tray accessor for the graph:
    retrieves the tray open state isTrayDocked(): retrieves dock state
  *------------------------------------------*/
  boolean isTrayOpen() {
    return trayPanel.isTrayOpen();
  }
  
  boolean isTrayDocked() {
    return trayPanel.isTrayDocked();
  }
  
  /*-------------------------------------------
    Tray controller:
    closeTray(): closes the tray if it can be closed & returns final state
  *------------------------------------------*/
  public boolean closeTray() {
    // The tray is only closed when mayDismissTray agrees; the result tells the caller whether
    // closing was allowed.
    boolean result = mayDismissTray();
    if(result) {
      if(isTrayOpen()) {
        startTrayClose();
      }
    }
    return result;
  }

  private void startTrayClose() {
    trayPanel.closeTray();
    currentInspector.revalidate();
    currentInspector.repaint();
    graph.rebuild();
  }
  
  /*-------------------------------------------
    Returns our tray panel, which provides back pointers to
    any visible editor, if one's open.
  *------------------------------------------*/
  public TrayPanel getTray() {
    return trayPanel;
  }
  
  /*-------------------------------------------
     Checks the open tray editor, the inspectors and
     the graph for errors. Returns the first error or
     null if all passes
   *------------------------------------------*/
  public String isEditorValid() {
    // Checks run in order: tray content, model inspector, step inspector when a step is selected,
    // then the graph; the first message found is returned.
    String  message = null;

    // If the tray is formed, does its contents ok?
    if ( (null == message) && trayPanel.isTrayOpen() ) {
      Component component = trayPanel.getTrayContent();
      if ( component instanceof Editor ) {
        message = ( (Editor)component).getErrorMessage();

      } else if ( component instanceof CustomEditor ) {
        CustomEditor editor = ( CustomEditor )component;
        Controller      c      = editor.getController();
        message = c.isEditorValid();
      }
    }
    if ( message == null ) {
      message = modelInspector.getErrorMessage();
    }
    if ( ( message == null ) && ( graph.getSelectedStep() != null ) ) {
      message = stepInspector.getErrorMessage();
    }
    if ( message == null ) {
      message = graph.getErrorMessage();
    }

    return message;
  }

  /*-------------------------------------------
     Ensures all changes to the current selection are tracked
   *------------------------------------------*/
  public void save() {
    // Active editors in the tray
    if ( trayPanel.isTrayOpen() ) {
      Component component = trayPanel.getTrayContent();
      if ( component instanceof Editor ) {
        ( ( Editor ) component).save();
      } else if ( component instanceof CustomEditor ) {
        ( ( CustomEditor ) component).save();
        ControllerBase.adjustName( ( ( CustomEditor )component).getController() );
      }
    }
    // Graph
    graph.save();
    // Model
    modelInspector.save();
    // Everything else
    if ( graph.getSelectedStep() != null ) {
      stepInspector.save();
    }
  }

  /*-------------------------------------------
     Destroy any state we are containing.
   *------------------------------------------*/
  public void destroy() {
    // Removes the security listener registered in the constructor after releasing ITRs, inspectors
    // and the cut, copy and paste helper.
    destroyAllITRs();
    modelInspector.destroy();
    stepInspector .destroy();
    ccpHelper.cleanup();

    LisaSecurityManager.removePropertyChangeListener( this );
  }

  /*-------------------------------------------
     Rebuilds the graph on any property change
   *------------------------------------------*/
  private final class GraphRebuilder implements PropertyChangeListener {
    @Override
    public void propertyChange( final PropertyChangeEvent event ) {
      graph.rebuild();
    }
  }

  /*----------------------------------------
   * Replays the session of the named step.
   * @param name Name of the step
   */
  public void replay(String name) {
	testCaseEditor.replay(name);
  }
}
