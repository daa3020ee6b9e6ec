/*
 * Quick-start options panel that shows a NewProjectPanel form with a create button below it.
 * Pressing the button builds a project from the form and opens it in the main window. The content
 * is laid out with an ExpressionLayout inside a scroll pane, and the panel is always included in
 * the activity list and does nothing on activation.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The class that handles all activity indicated when the user wants to make
 * a new project.
 */
public class CreateProjectPanel extends OptionsPanel {

    private NewProjectPanel pnlNewProject;

    /**
     * <p>Creates a new <code>CreateProjectPanel</code> instance.</p>
     */
    public CreateProjectPanel() {
        JPanel content = null;
        JButton btnCreate = null;
        setLayout(new GridLayout(1, 1));
        content = createPanel(new ExpressionLayout(), false);
        pnlNewProject = new NewProjectPanel();
        pnlNewProject.setOpaque(false);
        // The name 'newpp' lets the button's constraint refer to this form's bounds.
        content.add(pnlNewProject, "name = 'newpp'; place: rx = parent.rx");
        btnCreate = new JButton(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.2"));
        btnCreate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Project currentProject = NewProjectPanel.createProject(pnlNewProject);
                // On a null result nothing is opened and the form stays as it is.
                if (currentProject != null) {
                    LisaFrame.getLisaMainPanel().openProject(currentProject);
                }
            }
        });
        // Puts the button 20 pixels below the form and centres it on the form's width; for
        // example, a form 400 wide and a button 100 wide give x = 200 - 50 = 150.
        content.add(btnCreate, "name = 'create'; y = newpp.by + 20 ; x = newpp.w/2 - create.w/2");
        content.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        add(createScrollPane(content));
    }

    /**
     * @inheritDoc
     */
    void activate() {
    }

    /**
     * @inheritDoc
     */
    boolean shouldBeIncluded() {
        return true;
    }
}
