package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.WizardPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class WhatNextWizard extends WizardPanel {
   private String title;
   /**
    * Number of steps fixed ahead of the option steps. ChooseOption prunes from index
    * NUM_BUILTIN_STEPS - 1 when grafting the chosen option's steps.
    */
   static int NUM_BUILTIN_STEPS = 1;

   /**
    * Constructor for Wizard based things object
    *
    * @param title the wizard title
    */
   public WhatNextWizard(String title) {
      this(title, null);
   }

   /**
    * Constructor including a List of Options
    * 
    * @param title the wizard title
    * @param optionList List of WhatNextOptions or null
    */
   public WhatNextWizard(String title, List optionList) {
      this.title = title;
      if (optionList != null) {
         setOptions(optionList);
      }
   }

   /**
    * Builds the wizard steps for the given options and shows the wizard
    * without its Cancel and Finish buttons.
    * 
    * @param optionList List of WhatNextOptions
    */
   public void setOptions(List optionList) {
      ChooseOption chooseOption = new ChooseOption(this, optionList);

      // Order matters: ChooseOption is the first step and EmptyOption follows it, and both must
      // exist before showWizard.
      addPanel(chooseOption);
      addPanel(new EmptyOption(this));
      showWizard();

      // The buttons are hidden after showWizard so the wizard can only be left by finishing or
      // restarting an option; cancel simply returns to the first step.
      getCancel().setVisible(false);
      getFinish().setVisible(false);
   }

   /**
    * Gets the title
    * 
    * @return String of what the wizard title was when constructed
    */
   public String getTitle() {
      return title;
   }

   /** {@inheritDoc} */
   public void cancel(boolean shouldConfirm) {
      first(true);
   }


   /**
    * @return the needed widget for the HyperText links from a whatnext wiz action.
    */
   public static JEditorPane makeMessagePanel(final Component owner) {
      final JEditorPane ep = new JEditorPane();
      ep.setContentType("text/html");
      ep.setEditable(false);
      ep.setBackground(ClientUtils.getSystemWindowBgColor());
      ep.addHyperlinkListener(new HyperlinkListener() {
         public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks open documentation; hover events are ignored. A link without a URL
            // causes getURL to return null and the call to fail.
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()))
               GuiMenuBar.launchDoco(owner, e.getURL().toString());
         }
      });
      // The small fixed preferred size keeps the explanation area from taking over the layout; the
      // surrounding scroll pane handles longer text.
      ep.setMinimumSize(new Dimension(100, 100));
      ep.setPreferredSize(new Dimension(100, 100));

      return ep;
   }
}
