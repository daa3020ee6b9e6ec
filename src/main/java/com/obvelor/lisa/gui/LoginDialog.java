/*
 * Shows a modal dialog that collects a username, a password and a remember-me choice. The caller
 * makes it visible, which blocks until the Login button, the Cancel button or Escape hides it, and
 * then reads the getters. The canceled flag records which way it closed. Both buttons share one
 * listener that tells them apart by their action command. The password can be read as plain text
 * or as a hash made by HashUtils.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.utils.HashUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.WindowDragListener;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A dialog for logging in.
 */
public class LoginDialog extends JDialog {
    @NonNls
    private static final ImageIcon TITLE_ICON =
            ModuleLegacy.resources.getIcon("lisaframe.icon"); // $NON-NLS-1$
    private static final ImageIcon TITLEPANEL_ICON =
            ModuleLegacy.resources.getIcon("icon.quick-start-selected"); // NON-NLS-1$

    private JTextField usernameTextField;
    private JPasswordField passwordField;
    private JCheckBox rememberMeCheckBox;


    /**
     * Starts true, so any way of hiding the dialog other than the Login action, such as Escape or
     * Cancel, leaves isCanceled() returning true; only the Login action sets it to false.
     */
    private boolean canceled = true;

    /**
     * Creates a new LoginDialog object.
     *
     * @param ownerFrame the owner Frame.
     */
    public LoginDialog(Window ownerFrame) {
        this(ownerFrame, null);

    }

    /**
     * Creates a new LoginDialog object.
     *
     * @param ownerFrame the owner Frame.
     * @param initUserName - will be setup as initial value
     */
    public LoginDialog(Window ownerFrame, String initUserName) {
        // initialize() builds the fields and pack() sizes the dialog before the initial user name
        // is filled in, so usernameTextField must exist by then.
        super(ownerFrame);
        initialize();
        pack();
        // When a user name is supplied, it is filled in and focus goes straight to the password
        // field; with null, both fields start empty.
        if (initUserName != null) {
            usernameTextField.setText(initUserName);
            passwordField.requestFocusInWindow();
        }

    }

    private void initialize() {
        setIconImage(TITLE_ICON.getImage());

        WindowDragListener.setupDragAndLook(this);
        setTitle(ModuleCore.resources.get("autogen.gui.LoginDialog.str.0")); // $NON-NLS-1$
        // Modal, so setVisible(true) does not return until one of the close actions calls
        // setVisible(false); the caller can then read the result.
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        ClientUtils.LisaTitlePanel titlePanel = new ClientUtils.LisaTitlePanel(ModuleCore.resources.get("autogen.gui.LoginDialog.str.0"), 150);
        titlePanel.setFont(titlePanel.getFont().deriveFont(13f));
        titlePanel.setTitleIcon(TITLEPANEL_ICON);
        getContentPane().add(titlePanel, BorderLayout.NORTH);
        WindowDragListener.setupDrag(titlePanel);

        GridPanel contentPanel = new GridPanel();

        JLabel registryURLLabel = new JLabel();
        usernameTextField = new JTextField();
        passwordField = new JPasswordField();
        rememberMeCheckBox = new JCheckBox();
        JPanel buttonPanel = new JPanel();
        JButton loginButton = new JButton();
        JButton cancelButton = new JButton();
        new CellConstraints();
        registryURLLabel.setFont(registryURLLabel.getFont().deriveFont(Font.BOLD));
        // The bold label shows the value of TestAdmin.getOurLocalName() as read-only context above
        // the separator.
        registryURLLabel.setText(TestAdmin.getOurLocalName());
        contentPanel.add(ModuleLegacy.resources.get("trdlg.trname.l"), registryURLLabel); //$NON-NLS-1$
        contentPanel.addSeparator();

        contentPanel.add(ModuleCore.resources.get("autogen.util.licensemgr.LicenseActivationProxySettingsPanel.str.7"), usernameTextField); // $NON-NLS-1$
        contentPanel.add(ModuleCore.resources.get("autogen.util.licensemgr.LicenseActivationPanel.str.4"), passwordField); // $NON-NLS-1$
        rememberMeCheckBox.setText(ModuleCore.resources.get("autogen.gui.LoginDialog.str.2")); // $NON-NLS-1$

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        loginButton.setText(ModuleCore.resources.get("autogen.gui.LoginDialog.str.0")); // $NON-NLS-1$
        cancelButton.setText(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6")); // $NON-NLS-1$
        // On macOS the Cancel button is placed first and Login second; every other platform gets
        // Login then Cancel.
        if (OSUtils.isOSX()) {
            buttonPanel.add(cancelButton);
            buttonPanel.add(loginButton);
        } else {
            buttonPanel.add(loginButton);
            buttonPanel.add(cancelButton);
        }

        LoginActionListener loginActionListener = new LoginActionListener();

        // The action command is the same resource string as the button's label.
        // LoginActionListener compares it against that resource, ignoring case, so the command and
        // that comparison must use the same key.
        loginButton.setActionCommand(ModuleCore.resources.get("autogen.gui.LoginDialog.str.0")); // $NON-NLS-1$
        loginButton.setMnemonic('L');
        loginButton.addActionListener(loginActionListener);
        // Makes Login the default button, so pressing Enter in either field takes the Login path
        // and sets canceled to false.
        getRootPane().setDefaultButton(loginButton);

        // Cancel's command is the same resource string as its label, which is the second value
        // LoginActionListener checks for.
        cancelButton.setActionCommand(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6")); // $NON-NLS-1$
        cancelButton.addActionListener(loginActionListener);

        JPanel panel = contentPanel.getPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(panel, BorderLayout.CENTER);
        WindowDragListener.setupDrag(panel);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        WindowDragListener.setupDrag(buttonPanel);
        // Escape behaves like Cancel: it marks the dialog canceled and hides it, which returns
        // control to the caller of setVisible.
        Utils.registerEscapeKeyAction(this, "closeLoginDialog", new AbstractAction() { // $NON-NLS-1$
            public void actionPerformed(ActionEvent actionEvent) {
                canceled = true;
                setVisible(false);
            }
        });
    }


    /**
     * Shared by both buttons; it dispatches on the action command rather than on the event source.
     * A null command, or one matching neither resource string, is ignored and the dialog stays
     * open.
     */
    private class LoginActionListener implements ActionListener {

        public void actionPerformed(ActionEvent actionEvent) {
            String actionCommand = actionEvent.getActionCommand();
            if (actionCommand != null) {
                if (ModuleCore.resources.get("autogen.gui.LoginDialog.str.0").equalsIgnoreCase(actionCommand)) { // $NON-NLS-1$
                    canceled = false;
                    setVisible(false);
                } else if (ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6").equalsIgnoreCase(actionCommand)) { // $NON-NLS-1$
                    canceled = true;
                    setVisible(false);
                }
            }
        }
    }

    /**
     * Gets the username.
     *
     * @return The username.
     */
    public String getUsername() {
        return usernameTextField.getText();
    }

    /**
     * Gets the password
     *
     * @return the password
     */
    public String getPassword() {
        // Builds a new String from the char array that JPasswordField returns; an empty field
        // gives an empty string.
        return new String(passwordField.getPassword());
    }

    /**
     * Gets the hashed password
     *
     * @return the hashed password
     * @throws NoSuchAlgorithmException if hashing algorithm is not available
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    public String getHashedPassword() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashes the same plain-text password through HashUtils.hashPassword; any
        // NoSuchAlgorithmException or UnsupportedEncodingException it throws is passed on to the
        // caller.
        return HashUtils.hashPassword(new String(passwordField.getPassword()));
    }

    /**
     * Returns if the <i>RememberMe</i> checkbox has been checked.
     *
     * @return true if checked.
     */
    public boolean isRememberMe() {
        return rememberMeCheckBox.isSelected();
    }

    /**
     * Checks to see if the dialog box was canceled.
     *
     * @return true if canceled.
     */
    public boolean isCanceled() {
        return canceled;
    }
}
