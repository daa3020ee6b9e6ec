/*
 * Builds a Swing form for user, challenge, domain, service and server values, plus a separate
 * dialog for HTTP proxy settings, and copies checked input into a ClientInitInfo. Each constructor
 * takes one source object. A LicenseSettings is only read, by initData, to fill in the fields. A
 * ClientInitInfo is the only object saveData writes to. The constructors run setup, which builds
 * the inputs panel and so calls initData during construction. saveData checks the required fields
 * in a fixed order and stops at the first empty one with an error message.
 */
package com.obvelor.util.licensemgr;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.license.LicenseSettings;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.UserMessage;
import com.obvelor.util.swing.panels.ImagePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class SetupPanel extends JPanel
{
    // passed into the constructor
    private ClientInitInfo c_i;
    /**
     * Set only by the first constructor and read only by initData; saveData never writes back to
     * it, so with this source saveData stores nothing.
     */
    private LicenseSettings ls;                          // OR this one
  
    /**
     * Optional side image. When it is null, createVisualAppealPanel uses an etched border and
     * blank padding instead.
     */
    private ImageIcon left;

    // the userinputs
    private JTextField userTF = new JTextField();
    private JTextField domainTF = new JTextField();
    private JTextField serviceTF = new JTextField ();
    private JTextField serverTF = new JTextField ();
    private JTextField challengeTF = new JTextField(); // no echo char

  // proxy inputs
  private JTextField proxyHostTF = new JTextField();
  private JTextField proxyPortTF = new JTextField();
  private JTextField proxyUserTF = new JTextField();
  /**
   * Declared as a JTextField but created as a password field so the typed proxy password is
   * masked; saveData still reads it through getText.
   */
  private JTextField proxyPwdTF = new JPasswordField();
  
  private JButton proxySetupB = new JButton(ModuleLegacy.resources.get("itko.ils.proxy.BL", new String []{}));
  
  // determines if the field is required for the save to work
  private boolean userRequire = true;
  /**
   * Each flag makes saveData reject an empty value for its field. By default only the challenge
   * may be left blank, and the setters at the end can change any flag before saveData runs.
   */
  private boolean challengeRequire = false;
  private boolean domainRequire = true;
  private boolean serviceRequire = true;
  private boolean serverRequire = true;

  /**
   * Owner window for the proxy dialog, used both when creating it and when showing it.
   */
  private JFrame frame;

    public SetupPanel(LicenseSettings ci,JPanel okCancelButtons,ImageIcon left,JFrame frame)
    {
        this.ls = ci;
        this.left = left;
    this.frame = frame;
        setup(okCancelButtons);
    }
    
    public SetupPanel(ClientInitInfo ci,JPanel okCancelButtons,ImageIcon left,JFrame frame)
    {
        this.c_i = ci;
        this.left = left;
    this.frame = frame;
        setup(okCancelButtons);
    }
    
    
    /**
     * Runs from both constructors, so the fields are already filled from any LicenseSettings once
     * construction ends; the caller's button panel sits under the inputs.
     */
    private void setup(JPanel okCancelButtons){
		setLayout(new BorderLayout(0,0));
		
	        add(createVisualAppealPanel(),BorderLayout.WEST);
	    	JPanel hold = new JPanel(new BorderLayout(0,0));
    		hold.add(getInputsPanel(),BorderLayout.NORTH);
    		hold.add(okCancelButtons,BorderLayout.SOUTH);
    		add(hold,BorderLayout.CENTER);
    }


    private JPanel getInputsPanel(){
		// Runs before the fields are placed, so the form opens with any stored values.
		initData();

		// setup the text fields for user input
		JPanel pa = new JPanel(new GridLayout(6,1,5,10));
		JPanel pb = new JPanel(new GridLayout(6,1,5,10));
		JPanel pc = new JPanel(new GridLayout(6,1,5,10));
		
		// user line
		JPanel uH = new JPanel(new BorderLayout(0,0));
		// Placing the field at NORTH of its own panel keeps it at its natural height instead of
		// stretching it to the grid cell.
		uH.add(userTF,BorderLayout.NORTH);
		pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.user.L", new String [] {}) + " ",SwingConstants.LEFT));
		pb.add(uH);
		pc.add(new JLabel("      ",SwingConstants.LEFT));
		
		// challengeTF
		JPanel uC= new JPanel(new BorderLayout(0,0));
		uC.add(challengeTF,BorderLayout.NORTH);
		pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.challenge.L", new String [] {}) + " ", SwingConstants.LEFT));
		pb.add(uC);
		pc.add(new JLabel("      ",SwingConstants.LEFT));

		// domain line
		JPanel uD = new JPanel(new BorderLayout(0,0));
		uD.add(domainTF,BorderLayout.NORTH);
		pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.domain.L", new String [] {}) + " " ,SwingConstants.LEFT));
		pb.add(uD);
		pc.add(new JLabel("      ",SwingConstants.LEFT));

		// service line
		JPanel uSC = new JPanel(new BorderLayout(0,0));
		uSC.add(serviceTF,BorderLayout.NORTH);
		pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.service.L", new String [] {}) + " ",SwingConstants.LEFT));
		pb.add(uSC);
		pc.add(new JLabel("      ",SwingConstants.LEFT));

		// server line
		JPanel uSV = new JPanel(new BorderLayout(0,0));
		uSV.add(serverTF,BorderLayout.NORTH);
		pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.server.L", new String [] {}) + " ",SwingConstants.LEFT));
		pb.add(uSV);
		pc.add(new JLabel("      ",SwingConstants.LEFT));

    //proxy setup button
    JPanel ups = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
    ups.add(proxySetupB);
    pa.add(new JLabel("      ",SwingConstants.LEFT));
    pb.add(ups);
		pc.add(new JLabel("      ",SwingConstants.LEFT));
    proxySetupB.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        doProxySetupDialog();
      }
    });

		// The blank label at the top adds space above the rows, and the info message sits centred
		// under them.
		JPanel hold = new JPanel(new BorderLayout(20,20));
		hold.add(pa,BorderLayout.WEST);
		hold.add(pb,BorderLayout.CENTER);
		hold.add(pc,BorderLayout.EAST);
		hold.add(new JLabel("       "),BorderLayout.NORTH);
		hold.add(new JLabel(ModuleLegacy.resources.get("itko.ils.info.message", new String [] {}),SwingConstants.CENTER),BorderLayout.SOUTH);
		
		return hold;
    }

  // proxy setup dialog
  
  JDialog proxyJD = null;
  private void doProxySetupDialog(){
    // The dialog is built once and kept, so later clicks reopen the same dialog with the values
    // typed before.
    if (proxyJD == null){
      proxyJD = new JDialog(frame);
      OkCancelPanel ok = new OkCancelPanel(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
          // The buttons' listener only closes the dialog; the proxy fields keep their text until
          // saveData copies it.
          proxyJD.dispose();
        }
      });

      ITKODialog.addEnterToButton(ok.getOk());
      ITKODialog.addEscToButton(ok.getCancel());

      proxyJD.getContentPane().add(getProxySetupPanel(),BorderLayout.NORTH);
      proxyJD.getContentPane().add(new JPanel(),BorderLayout.CENTER);
      proxyJD.getContentPane().add(ok,BorderLayout.SOUTH);
    }
    SwingMisc.showDialogBox(frame,proxyJD,true);
  }
  
  private JPanel getProxySetupPanel(){
    // Four rows, one each for host, port, user and password.
    JPanel pa = new JPanel(new GridLayout(4,1,0,0));
    JPanel pb = new JPanel(new GridLayout(4,1,0,0));
    JPanel pc = new JPanel(new GridLayout(4,1,0,0));
    
    // host
    JPanel h1 = new JPanel(new BorderLayout(0,0));
    h1.add(proxyHostTF,BorderLayout.NORTH);
    pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.proxy.host.L", new String [] {}) + " ", SwingConstants.LEFT));
    pb.add(h1);
    pc.add(new JLabel("      ",SwingConstants.LEFT));
    
    //port
    JPanel h2 = new JPanel(new BorderLayout(0,0));
    h2.add(proxyPortTF,BorderLayout.NORTH);
    pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.proxy.port.L", new String [] {}) + " ", SwingConstants.LEFT));
    pb.add(h2);
    pc.add(new JLabel("      ",SwingConstants.LEFT));
    
    //user
    JPanel h3 = new JPanel(new BorderLayout(0,0));
    h3.add(proxyUserTF,BorderLayout.NORTH);
    pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.proxy.user.L", new String [] {}) + " ", SwingConstants.LEFT));
    pb.add(h3);
    pc.add(new JLabel("      ",SwingConstants.LEFT));
    
    //pwd
    JPanel h4 = new JPanel(new BorderLayout(0,0));
    h4.add(proxyPwdTF,BorderLayout.NORTH);
    pa.add(new JLabel(ModuleLegacy.resources.get("itko.ils.proxy.pwd.L", new String [] {}) + " ", SwingConstants.LEFT));
    pb.add(h4);
    pc.add(new JLabel("      ",SwingConstants.LEFT));

    JPanel hold = new JPanel(new BorderLayout(0,0));
    hold.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("itko.ils.proxy.borderL", new String [] {})));
    hold.add(pa,BorderLayout.WEST);
    hold.add(pb,BorderLayout.CENTER);
    hold.add(pc,BorderLayout.EAST);
    // The fixed preferred size sets the proxy box's size whatever the label widths are.
    hold.setPreferredSize(new Dimension(425,175));
    
    return hold;
  }



    public JPanel createVisualAppealPanel()
    {
	JPanel out = new JPanel(new BorderLayout(0,0));

	// With an image, the image sits at the bottom of the west strip. Without one, the wide blank
	// label reserves the strip's width.
	if(left != null)
	{
	    JPanel im = new ImagePanel(left);
	    out.add(im,BorderLayout.SOUTH);
	}
	else
	{
		out.setBorder(BorderFactory.createEtchedBorder());
		out.add(new JLabel("              "),BorderLayout.WEST);
	}

	return out;
    }
    
    private void initData()
    {
      
      // With a ClientInitInfo the form starts empty, and the service field has no source here.
      // Proxy values are copied only when set, with a port counting as set when above zero, so
      // unset values leave their fields blank.
      if(ls != null)
      {
    	  
			userTF.setText(ls.getUserName());
			domainTF.setText(ls.getDomain());
			serverTF.setText(ls.getUrl());
			challengeTF.setText(ls.getPassword());
			if(ls.getHttpProxyServer() != null)
			  proxyHostTF.setText(ls.getHttpProxyServer());
			if(ls.getHttpProxyPort() > 0)
			  proxyPortTF.setText(Integer.toString(ls.getHttpProxyPort()));
			if(ls.getHttpProxyUserName() != null)
			  proxyUserTF.setText(ls.getHttpProxyUserName());
			if(ls.getHttpProxyPassword() != null)
			  proxyPwdTF.setText(ls.getHttpProxyPassword());
	        
      }
    }

    public boolean saveData(String title)
    {
            // Without a ClientInitInfo nothing is checked or stored, and the result is true.
            if(c_i != null )
            {
			String tmp = null;
			String s = ModuleLegacy.resources.get("itko.ils.verr.def", new String [] {});
			
			tmp = userTF.getText();
			// Fields are checked in the order user, domain, service, server, challenge. The first
			// empty required one shows an error and returns false, but setters already called for
			// earlier fields keep their new values. For example, with user "bob" and an empty
			// required domain, setUser("bob") has run when false is returned.
			if(StrUtil.isEmpty(tmp) && userRequire)
			{
				s = ModuleLegacy.resources.get("itko.ils.verr.user", new String [] {});
				new UserMessage(this, UserMessage.ERROR_MSG,title, s, null).show();
				return false;
			}
			c_i.setUser(tmp);
			
			tmp = domainTF.getText();
			if(StrUtil.isEmpty(tmp) && domainRequire)
			{
				s = ModuleLegacy.resources.get("itko.ils.verr.domain", new String [] {});
				new UserMessage(this, UserMessage.ERROR_MSG,title, s, null).show();
				return false;
			}
			c_i.setDomain(tmp);

			tmp = serviceTF.getText();
			if(StrUtil.isEmpty(tmp) && serviceRequire)
			{
				s = ModuleLegacy.resources.get("itko.ils.verr.service", new String [] {});
				new UserMessage(this, UserMessage.ERROR_MSG,title, s, null).show();
				return false;
			}
			c_i.setServiceName(tmp);
            
			tmp = serverTF.getText();
			if(StrUtil.isEmpty(tmp) && serverRequire)
			{
				s = ModuleLegacy.resources.get("itko.ils.verr.server", new String [] {});
				new UserMessage(this, UserMessage.ERROR_MSG,title, s, null).show();
				return false;
			}
			c_i.setServerUrl(tmp);
			
			tmp = challengeTF.getText();
			// An empty challenge is stored as null, not as an empty string, whether or not it is
			// required.
			if(StrUtil.isEmpty(tmp))
			{
				tmp = null;
				if(challengeRequire)
				{
					s = ModuleLegacy.resources.get("itko.ils.verr.challenge", new String [] {});
					new UserMessage(this, UserMessage.ERROR_MSG,title, s, null).show();
					return false;
				}
			}
			c_i.setPasswd(tmp);
			
			//proxy data
			if(!StrUtil.isEmpty(proxyHostTF.getText()))
			  c_i.setProxyHost(proxyHostTF.getText());
			else
			  c_i.setProxyHost(null);
			if(!StrUtil.isEmpty(proxyPortTF.getText()))
			  c_i.setProxyPort(StrUtil.safeIntValue(proxyPortTF.getText(),-1));
			else
			  c_i.setProxyPort(-1);
			if(!StrUtil.isEmpty(proxyUserTF.getText()))
			  c_i.setProxyUser(proxyUserTF.getText());
			else
			  c_i.setProxyUser(null);
			if(!StrUtil.isEmpty(proxyPwdTF.getText()))
			  c_i.setProxyPassword(proxyPwdTF.getText());
			else
			  c_i.setProxyPassword(null);

            }
            return true;

    }

    /**
     * Like the other setters, this changes only the checks in later saveData calls; the form looks
     * the same either way.
     */
    public void setUserRequired(boolean require)
    {
	userRequire = require;
    }

    public void setChallengeRequired(boolean require)
    {
	challengeRequire = require;
    }

    public void setDomainRequired(boolean require)
    {
	domainRequire = require;
    }

    public void setServiceRequired(boolean require)
    {
	serviceRequire = require;
    }

    public void setServerRequired(boolean require)
    {
	serverRequire = require;
    }

}
