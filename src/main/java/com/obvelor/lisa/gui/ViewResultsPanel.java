/*
 * Base panel for the per-type result views held by a ViewResultMasterPanel: subclasses build their
 * GUI in setup, take a result in setResult and render it in display. Gaining focus calls display,
 * so each view redraws whenever it is focused. It keeps a nothing-to-show message that subclasses
 * replace and render with showNothingDoing, and it offers a transaction-info panel filled from an
 * Integrator taken from either walk-through execution data or the node's response.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WalkThruNodeExecInfo;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.lisaint.ui.TransInfoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Title: ViewResultsPanel</p>
 * <p>Description: This is a base class that other view panels extend, there 
 *    should be a implementing class for each result that the system returns</p>
 */

public abstract class ViewResultsPanel extends JPanel implements PropertyUser {

    
	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";
	/**
	 * Default message until a subclass calls setNothingToShowMsg.
	 */
	private String nothingToShowMsg = ModuleLegacy.resources.get("gui.viewrespan.nores", new String[0]);
	private ViewResultMasterPanel mp = null;
	
	
	private TransInfoPanel tp;
  public ViewResultsPanel(ViewResultMasterPanel mp) {
	this.mp = mp;
	
      addFocusListener(new FocusListener() {
      // display runs on every focus gain, so implementations must be safe to call repeatedly.
      public void focusGained(FocusEvent e) { display(); }
      public void focusLost(FocusEvent e) { }
    });
   }

   public ViewResultMasterPanel getViewResultMasterPanel() {
	   return mp;
   }
   
   
   /**
    * show this msg when there is nothing to show, this is
    * used by the panel when there is no data for it
    */
  public void setNothingToShowMsg(String msg) {
    nothingToShowMsg = msg;
  }
  
  /**
   * show the nothing to show message on the panel p, being shown
   */
  protected void showNothingDoing(JPanel p) {
    // Replaces all children with the message label in the center position of the panel's layout.
    p.removeAll();
    p.add(new JLabel(nothingToShowMsg), BorderLayout.CENTER);
    p.setBackground(ClientUtils.generalThemeBackground);
  }

  protected abstract void setup();  // override to build GUI

  public abstract void setResult(Object result);

  public void setResultCharset(Object result) {
	}
  
  public abstract void display(); 

  public void cleanUpViewFromITRTabSwitch(String selected) {
  }
  /*********************** Property Users stuff *********************/
  public void fillAllPropertiesReferenced(Collection props) { }
  public void fillAllPropertiesSet(Collection props) { }
  
  
  protected Component makeIntegratorPanel() {
	  
	  // The created panel is also kept in tp, though updateIntegratorPanel works on the component
	  // it is passed.
	  this.tp = new TransInfoPanel();
		tp.setPreferredSize(new Dimension(300,250));
		
		return this.tp;
  }
	  
	  protected boolean updateIntegratorPanel(Component panel) {
		  
		  // Returns false, leaving the panel untouched, whenever the feature is off or any needed
		  // piece is missing; true only after setTransInfo was called.
		  if (!FeatureMatrix.canLisaInt()){
			  return false;
		  }
			if(panel==null) {
				 return false;
			}
			TransInfoPanel tp = (TransInfoPanel) panel;
		
			if(mp==null) {
				 return false;
			}
			Integrator intg = null;
			// Outside editor mode the integrator comes from the walk-through stamp; in editor mode
			// it is read from the node's stored response.
			if(!mp.isEditorMode()) {
				
				WalkThruNodeExecInfo nei = mp.getNei();
				if(nei == null) {
					 return false;
				}
				if(nei.pathfinderStamp == null) {
					 return false;
				}
				
				
				
				// Resolves the executed node in the walk-through's test case by name.
				TestNodeInfo tni = nei.wi.getTc().findNode(nei.node.getName());
					
				intg = (PathfinderSupport.getIntegratorFromHolder(nei.pathfinderStamp));
				if(intg==null) {
					 return false;
				}
					
				
				tp.setTransInfo(intg.getCurTrans(), tni, nei.wi.getTs());
					
			}
			else  {
				
				TestNodeInfo tni = mp.getNode();
				if(tni==null) {
					 return false;
				}
				

				intg = (PathfinderOneSupport.getPF1IntegratorFromResponse(tni.getRet()));
			    if(intg==null) {
					 return false;
				}
			    
			    tp.setTransInfo(intg.getCurTrans(), tni);
			      
			}
			
			return true;
	  }
  
  public void destroy() {
  }
}
