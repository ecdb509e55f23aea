/*
 * Shows a fixed-size Swing window with absolute positioning that collects a server URL, account ID
 * and serial key, and passes them to setAndCheckSettings when OK is clicked or Enter is pressed on
 * the OK button. On an "OK" result it informs the user, runs a restart command and ends the
 * process; on any other result it shows a warning with the returned text and keeps the window
 * open. Cancel, Escape in any listened field or button, and closing the window all end the process
 * through PerformWindowClosing. The constructor alone builds and shows the window, so main and
 * setup only set the look and feel before constructing it.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class AgentSetupJDialog
  extends JFrame
{
	private static final long serialVersionUID = 3688504394090098738L;
	JPanel buttonsPanel = new JPanel();
	JPanel topPanel = new JPanel();
	JButton CancelButton = new JButton();
	JButton OkButton = new JButton();
	TitledBorder tb = new TitledBorder("");
	JTextField serverUrlTextField = new JTextField();
	JTextField accountIdTextField = new JTextField();
	JTextField serialKeyTextField = new JTextField();
	JLabel label1 = new JLabel();
	JLabel label2 = new JLabel();
	JLabel label3 = new JLabel();
	JLabel label4 = new JLabel();
	JLabel label5 = new JLabel();
	JLabel label6 = new JLabel();
	
	public AgentSetupJDialog()
	{
		// With a null layout every component is placed only by its setBounds coordinates, which
		// addNotify later offsets by the frame insets.
		getContentPane().setLayout(null);
		setBackground(Color.lightGray);
		setBounds(250, 250, 500, 350);
		ClassLoader loader = AgentSetupJDialog.class.getClassLoader();
		// The icon is looked up on the classpath; when it is absent the frame keeps its default
		// icon.
		URL setupPng = loader.getResource("setup.png");
		if (setupPng!=null) {
			Image image = Toolkit.getDefaultToolkit().getImage(setupPng);
			if (image != null) 
				setIconImage(image);
		}
		setResizable(false);
		setTitle("Setup - SysAid");
		// The buttons sit at y=10 inside this panel, so they land at y=316 of the content pane,
		// near the bottom of the 350-high frame.
		buttonsPanel.setBounds(-10, 306, 700, 74);
		buttonsPanel.setLayout(null);
		getContentPane().add(buttonsPanel);
		topPanel.setBounds(0, 0, 500, 60);
		topPanel.setLayout(null);
		topPanel.setBackground(Color.WHITE);
		getContentPane().add(topPanel);
		Font boldFont = new Font("times", Font.BOLD, 12);
		Font plainFont = new Font("times", Font.PLAIN, 12);
		label1.setText("SysAid Server URL:");
		label1.setBounds(40, 90, 120, 24);
		getContentPane().add(label1);
		label1.setFont(plainFont);
		serverUrlTextField.setBounds(40, 110, 420, 22);
		serverUrlTextField.setText("");
		getContentPane().add(serverUrlTextField);
		
		label2.setText("Account ID:");
		label2.setBounds(40, 150, 120, 24);
		getContentPane().add(label2);
		label2.setFont(plainFont);
		accountIdTextField.setBounds(40, 170, 420, 22);
		accountIdTextField.setText("");
		getContentPane().add(accountIdTextField);
		
		label3.setText("Serial Key:");
		label3.setBounds(40, 200, 120, 24);
		getContentPane().add(label3);
		label3.setFont(plainFont);
		serialKeyTextField.setBounds(40, 220, 420, 22);
		serialKeyTextField.setText("");
		getContentPane().add(serialKeyTextField);
		
		label4.setText("Account Information");
		label4.setFont(boldFont);
		label4.setBounds(20, 10, 120, 24);
		topPanel.add(label4);
		label5.setText("Please specify your account id and the serial key, then click ok. ");
		label5.setBounds(40, 30, 420, 24);
		topPanel.add(label5);
		label5.setFont(plainFont);
		// If pic.gif is missing, label6 stays empty but still occupies its 53x53 slot at the right
		// of the header.
		URL picGif = loader.getResource("pic.gif");
		if(picGif != null) {
			label6.setIcon(new ImageIcon(picGif));
		}
		label6.setBounds(447, 3, 53, 53);
		topPanel.add(label6);
		
		setVisible(true);
		CancelButton.setText("Cancel");
		CancelButton.setBounds(406, 10, 74, 24);
		OkButton.setText("Ok");
		OkButton.setBounds(312, 10, 74, 24);
		OkButton.setFont(plainFont);
		CancelButton.setFont(plainFont);
		buttonsPanel.add(CancelButton);
		buttonsPanel.add(OkButton);
		// One TitledBorder instance with an empty title is shared by both panels.
		buttonsPanel.setBorder(tb);
		topPanel.setBorder(tb);
		
		// Container.add on a component that already has a parent removes it first, so these calls
		// reorder the panels rather than duplicate them.
		getContentPane().add(buttonsPanel);
		getContentPane().add(topPanel);
		
		
		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		OkButton.addActionListener(lSymAction);
		CancelButton.addActionListener(lSymAction);
		// A single key listener serves all five components: Escape from any of them closes, while
		// Enter acts only when OkButton has focus.
		SymKey aSymKey = new SymKey();
		this.OkButton.addKeyListener(aSymKey);
		this.CancelButton.addKeyListener(aSymKey);
		this.serverUrlTextField.addKeyListener(aSymKey);
		this.accountIdTextField.addKeyListener(aSymKey);
		this.serialKeyTextField.addKeyListener(aSymKey);
	}
	
	/**
	 * A construction failure here ends the process with status 1, whereas setup only logs it and
	 * returns to its caller.
	 */
	public static void main(String[] args)
	{
		try
		{
			// A look-and-feel failure is only logged, and the window is still built with the
			// default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			new AgentSetupJDialog();
		} catch (Throwable t)
		{
			System.err.println(t);
			t.printStackTrace();
			// Construction failure ends the process here, with a failing status.
			System.exit(1);
		}
	}
	
	public static void setup() {
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			new AgentSetupJDialog();
		} catch (Throwable t)
		{
			System.err.println(t);
			t.printStackTrace();
		}
		
	}
	
	// Grows the frame by its insets once and shifts the components accordingly
	public void addNotify()
	{
		// The size is read before super.addNotify because insets are known only once the native
		// peer exists; e.g. insets 8/8/30/8 grow 500x350 to 516x388 and move each direct child,
		// for a JFrame its root pane, by (8,30).
		Dimension size = getSize();
		super.addNotify();
		// The flag keeps a repeated addNotify call from growing the frame and shifting children a
		// second time.
		if (this.fComponentsAdjusted)
			return;
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width, insets.top
				+ insets.bottom + size.height);
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		}
		this.fComponentsAdjusted = true;
	}
	boolean fComponentsAdjusted = false;
	
	class SymWindow
	extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == AgentSetupJDialog.this)
				AgentSetupJDialog.this.PerformWindowClosing();
		}
	}
	
	class SymAction
    implements ActionListener
  	{
	public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == AgentSetupJDialog.this.OkButton)
			{
				runSetup();
			}
			else if (object == AgentSetupJDialog.this.CancelButton)
			 PerformWindowClosing();
		}
	}
	
	class SymKey
	extends KeyAdapter
	{
		public void keyPressed(KeyEvent event)
		{
			// '\033' is the Escape character and '\n' is what getKeyChar reports for Enter.
			char key = event.getKeyChar();
			Object object = event.getSource();
			if (key == '\033')
				AgentSetupJDialog.this.PerformWindowClosing();
			else if (key == '\n')
			{
				if (object == AgentSetupJDialog.this.OkButton)
				{
					runSetup();
				}
			}
		}
	}
	
	void runSetup () {
		// The three texts are passed as typed, possibly empty; a null result falls into the
		// warning branch, whose message then contains the text null.
		String res = MacSysAidAgent.setAndCheckSettings(serverUrlTextField.getText(), accountIdTextField.getText(), serialKeyTextField.getText());
		if (res != null && res.equals("OK")) {
			Object[] options = {"OK"};
		 	// The option dialog is modal, so the restart command runs only after the user
		 	// dismisses it.
		 	JOptionPane.showOptionDialog(null, "Account information validated. \nClick OK to continue.", "Information", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
			try {
		    		// exec is not waited on, and a failure is only logged; the window still closes
		    		// and the process exits with status 0.
		    		Runtime.getRuntime().exec("/Library/StartupItems/sysaid/sysaid restart");
			} catch(Exception e) {
		    		e.printStackTrace();
			}
			PerformWindowClosing();
		} else {
			Object[] options = {"OK"};
		 	JOptionPane.showOptionDialog(null, "Invalid account information. " +res+ "\nClick OK to continue.", "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		}
	}
	
	
	/**
	 * Status 1 is returned only if dispose or gc throws before System.exit(0) is reached.
	 */
	void PerformWindowClosing()
	{
		try
		{
			 dispose();
			 System.gc();
			 System.exit(0);
		} catch (Exception e)
		{
			System.exit(1);
		}
	}
}
