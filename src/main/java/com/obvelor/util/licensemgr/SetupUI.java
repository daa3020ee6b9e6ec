/*
 * Collects license setup values through either a modal Swing dialog or console prompts, writing
 * them into a LicenseSettings or ClientInitInfo object. Five static flags decide which fields must
 * be non-empty. The static setters change these flags, and every later call in the process sees
 * the change. The dialog methods copy the flags into a SetupPanel before showing it, while the
 * command-line methods check them inside their prompt loops. To affect a run, the setters must
 * therefore be called before doDialog or doCommandLine.
 */
package com.obvelor.util.licensemgr;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.license.LicenseSettings;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SetupUI {
	public static final String title = ModuleLegacy.resources.get("itko.ils.setup.title"); //$NON-NLS-1$
	/**
	 * All flags start as true, so every field they cover is required until a setter turns it off.
	 */
	private static boolean userRequire = true;
	private static boolean challengeRequire = true;
	private static boolean domainRequire = true;
	private static boolean serviceRequire = true;
	private static boolean serverRequire = true;
	
	/**
	 * Shows a modal setup dialog for ci and returns that same instance on OK, or null if the
	 * dialog was canceled. When owner is null, a 10x10 centered frame stands in as owner and is
	 * disposed once the dialog returns.
	 */
	public static LicenseSettings doDialog(Component owner,final LicenseSettings ci, ImageIcon left) {
		JFrame frame=null;
		
		if (owner==null) {
			frame = new JFrame();
			frame.setSize(10, 10);
			SwingMisc.centerWindow(frame);
			owner=frame;
		}
		final JDialog dlg = ITKODialog.makeDialog(owner);
		final OkCancelPanel okc = new OkCancelPanel();
		final SetupPanel w = new SetupPanel(ci,okc,left,frame);
		w.setUserRequired(userRequire);
		w.setChallengeRequired(challengeRequire);
		w.setDomainRequired(domainRequire);
		w.setServiceRequired(serviceRequire);
		w.setServerRequired(serverRequire);
        dlg.setTitle(title);
        final JPanel p = new JPanel(new BorderLayout());
        p.add(w,BorderLayout.CENTER);
        p.setPreferredSize(new Dimension(700,400));
        // Binds Enter and Escape to the OK and Cancel buttons of the content panel.
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);
        okc.getOk().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// OK closes the dialog only when saveData reports success, so a failed save leaves
				// the dialog open for correction.
				boolean r = w.saveData(title);
				if (r) dlg.dispose();
			}});
        okc.getCancel().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dlg.dispose();
			}});
        SwingMisc.showDialogBox(dlg);
        if (frame!=null) frame.dispose();
        // The return value depends only on the cancel state of the button panel, not on whether
        // saveData ran.
        if (okc.isCanceled()) {
        	return null;
        }else {
        	return ci;
        }
	}
	
	/**
	 * Same flow as the LicenseSettings overload, but fills a ClientInitInfo; both overloads pass
	 * all five flags to the panel.
	 */
	public static ClientInitInfo doDialog(Component owner,final ClientInitInfo ci, ImageIcon left) {
		JFrame frame=null;
		if (owner==null) {
			frame = new JFrame();
			frame.setSize(10, 10);
			SwingMisc.centerWindow(frame);
			owner=frame;
		}
		final JDialog dlg = ITKODialog.makeDialog(owner);
		final OkCancelPanel okc = new OkCancelPanel();
		final SetupPanel setupPanel = new SetupPanel(ci,okc,left,frame);
		setupPanel.setUserRequired(userRequire);
		setupPanel.setChallengeRequired(challengeRequire);
		setupPanel.setDomainRequired(domainRequire);
		setupPanel.setServiceRequired(serviceRequire);
		setupPanel.setServerRequired(serverRequire);
        dlg.setTitle(title);
        final JPanel p = new JPanel(new BorderLayout());
        p.add(setupPanel,BorderLayout.CENTER);
        p.setPreferredSize(new Dimension(700,400));
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);
        okc.getOk().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				boolean r = setupPanel.saveData(title);
				if (r) dlg.dispose();
			}});
        okc.getCancel().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dlg.dispose();
			}});
        SwingMisc.showDialogBox(dlg);
        if (frame!=null) frame.dispose();
        if (okc.isCanceled()) {
        	return null;
        }else {
        	return ci;
        }
	}
	
	
	/**
	 * Prompts on standard input in a fixed order: user, challenge (only if required), domain,
	 * server, then proxy host, port, user and password. Unlike the ClientInitInfo overload, it
	 * asks for no service name. Each required field loops until a non-empty line is entered, and
	 * the same ls is returned.
	 */
	public static LicenseSettings doCommandLine(LicenseSettings ls) {
		BufferedReader br = null;
		InputStreamReader is = null;
		try {

			is = new InputStreamReader(System.in);
			br = new BufferedReader(is);
			System.out.print(ModuleLegacy.resources.get("itko.ils.cmd.setup.info")); //$NON-NLS-1$
			String tmp = null;
			String s = ModuleLegacy.resources.get("itko.ils.verr.def"); //$NON-NLS-1$
			boolean next = false;
			while (!next) {
				tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.user.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				// An empty line is rejected only when the field is required; otherwise it ends the
				// loop and is stored as read. The setter runs on every pass, rejected input
				// included, so the last line read is what remains.
				if (StrUtil.isEmpty(tmp) && userRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.user"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ls.setUserName(tmp);
			}
			next = false;
			// When the challenge is not required, the prompt is skipped and the password already
			// in ls is left unchanged.
			if (challengeRequire) {
				while (!next) {
					tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.challenge.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
					if (StrUtil.isEmpty(tmp)) {
						// A rejected empty challenge is stored as null, never as an empty string.
						tmp = null;
						s = ModuleLegacy.resources.get("itko.ils.verr.challenge"); //$NON-NLS-1$
						System.out.println(s);
					} else
						next = true;
					ls.setPassword(tmp);
				}
				next = false;
			}
			while (!next) {
				tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.domain.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				if (StrUtil.isEmpty(tmp) && domainRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.domain"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ls.setDomain(tmp);
			}
			next = false;

			while (!next) {
				tmp = promptAndRead(
						ModuleLegacy.resources.get("itko.ils.server.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				if (StrUtil.isEmpty(tmp) && serverRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.server"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ls.setUrl(tmp);
			}
			next = false;
			// The four proxy values are optional and read once each; blank input clears the
			// setting (null for text, -1 for the port).
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.host.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ls.setHttpProxyServer(tmp);
			}else {
				ls.setHttpProxyServer(null);
			}
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.port.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				// The fallback passed to safeIntValue is -1, the same value used for blank input;
				// for example, typing 8080 gives port 8080.
				ls.setHttpProxyPort(StrUtil.safeIntValue(tmp, -1));
			}else {
				ls.setHttpProxyPort(-1);
			}
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.user.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ls.setHttpProxyUserName(tmp);
			}else {
				ls.setHttpProxyUserName(null);
			}
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.pwd.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ls.setHttpProxyPassword(tmp);
			}else {
				ls.setHttpProxyPassword(null);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		return ls;
	}
	
	/**
	 * Console flow for ClientInitInfo, with the same order and rules as the LicenseSettings
	 * overload plus a service-name prompt between domain and server that loops only while
	 * serviceRequire is set.
	 */
	public static ClientInitInfo doCommandLine(ClientInitInfo ci) {
		BufferedReader br = null;
		InputStreamReader is = null;
		try {

			is = new InputStreamReader(System.in);
			br = new BufferedReader(is);
			System.out.print(ModuleLegacy.resources.get("itko.ils.cmd.setup.info")); //$NON-NLS-1$
			String tmp = null;
			String s = ModuleLegacy.resources.get("itko.ils.verr.def"); //$NON-NLS-1$
			boolean next = false;
			while (!next) {
				tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.user.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				if (StrUtil.isEmpty(tmp) && userRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.user"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ci.setUser(tmp);
			}
			next = false;
			if (challengeRequire) {
				while (!next) {
					tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.challenge.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
					if (StrUtil.isEmpty(tmp)) {
						tmp = null;
						s = ModuleLegacy.resources.get("itko.ils.verr.challenge"); //$NON-NLS-1$
						System.out.println(s);
					} else
						next = true;
					ci.setPasswd(tmp);
				}
				next = false;
			}
			while (!next) {
				tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.domain.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				if (StrUtil.isEmpty(tmp) && domainRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.domain"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ci.setDomain(tmp);
			}
			next = false;

			while (!next) {
				tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.service.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				// The service prompt is the only place on the console path where serviceRequire is
				// checked.
				if (StrUtil.isEmpty(tmp) && serviceRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.service"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ci.setServiceName(tmp);
			}
			next = false;

			while (!next) {
				tmp = promptAndRead(
						ModuleLegacy.resources.get("itko.ils.server.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
				if (StrUtil.isEmpty(tmp) && serverRequire) {
					s = ModuleLegacy.resources.get("itko.ils.verr.server"); //$NON-NLS-1$
					System.out.println(s);
				} else
					next = true;
				ci.setServerUrl(tmp);
			}
			next = false;
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.host.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ci.setProxyHost(tmp);
			}else {
				ci.setProxyHost(null);
			}
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.port.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ci.setProxyPort(StrUtil.safeIntValue(tmp, -1));
			}else {
				ci.setProxyPort(-1);
			}
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.user.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ci.setProxyUser(tmp);
			}else {
				ci.setProxyUser(null);
			}
			tmp = promptAndRead(ModuleLegacy.resources.get("itko.ils.proxy.pwd.L") + " ", br); //$NON-NLS-1$ //$NON-NLS-2$
			if (!StrUtil.isEmpty(tmp)) {
				ci.setProxyPassword(tmp);
			}else {
				ci.setProxyPassword(null);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		return ci;
	}
	
	
	/**
	 * Prints the prompt without a newline and returns the next line of input. It returns null at
	 * end of stream, or after printing the stack trace when reading throws.
	 */
	public static String promptAndRead(String prompt,BufferedReader in) {
		String out = null;
		try {
			System.out.print(prompt);
			out = in.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	/**
	 * Each setter changes a shared flag used by both the dialog and console paths for all later
	 * calls.
	 */
	public static void setUserRequired(boolean require) {
		userRequire=require;
	}
	public static void setChallengeRequired(boolean require) {
		challengeRequire=require;
	}
	public static void setDomainRequired(boolean require) {
		domainRequire=require;
	}
	public static void setServiceRequired(boolean require) {
		serviceRequire=require;
	}
	public static void setServerRequired(boolean require) {
		serverRequire=require;
	}
}
