import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog choosing frames per second. The choice is exposed as a delay in milliseconds per
 * frame.
 */
final class FramerateDialog extends JDialog implements Constants, ActionListener
{
	private static final String keyPrefix="D.ts.";
	private JLabel valueLabel;
	private JSlider fpsSlider;

	private JButton defaultButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;

	private double frameDelay;
	private boolean confirmed;

	public double getFrameDelay()
	{
		return frameDelay;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public FramerateDialog(Frame frame)
	{
		super(frame,Messages.formatOne(keyPrefix+"t","Sample Animator"),true);
		initComponents();
		getRootPane().setDefaultButton(okButton);
		// Loads the default from settings so the slider starts at the stored rate.
		clickDefault();
	}

	public void show()
	{
		// Reset on every show, so closing without OK reports not confirmed.
		confirmed=false;
		super.show();
	}

	public void clickDefault()
	{
		defaultButton.doClick();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==defaultButton)
		{
			String setting=SettingsStore.getSetting("DefFPS");
			// DefFPS must be an integer string; anything else throws NumberFormatException.
			int fps=Integer.parseInt(setting);
			frameDelay=1000d/fps;
			// 25 fps gives 40 ms, which converts back to 25 for the slider. The slider clamps
			// values outside 1 to 50.
			fpsSlider.setValue((int)(1000d/frameDelay));
		}
		else if (e.getSource()==okButton)
		{
			int value=fpsSlider.getValue();
			// The slider minimum of 1 keeps this from dividing by zero. 50 fps gives 20 ms.
			frameDelay=1000d/value;
			confirmed=true;
			setVisible(false);
		}
		else if (e.getSource()==cancelButton)
		{
			setVisible(false);
		}
		else if (e.getSource()==helpButton)
		{
			CommonUtils.openHelpPage("dFramerate.htm");
		}
	}

	private void initComponents()
	{
		valueLabel=new JLabel(Messages.formatOne(keyPrefix+"l.1","25"));
		fpsSlider=new JSlider(JSlider.HORIZONTAL,1,50,1);
		fpsSlider.setMinorTickSpacing(5);
		fpsSlider.setPaintTicks(true);
		Hashtable labelTable=new Hashtable();
		labelTable.put(new Integer(1),new JLabel(Messages.getString(keyPrefix+"l.2")));
		labelTable.put(new Integer(50),new JLabel(Messages.getString(keyPrefix+"l.3")));
		fpsSlider.setLabelTable(labelTable);
		fpsSlider.setPaintLabels(true);
		fpsSlider.addChangeListener(new FpsSliderListener());

		JPanel topPanel=new JPanel();
		topPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		topPanel.setLayout(new GridLayout(0,1));
		topPanel.add(valueLabel);
		topPanel.add(fpsSlider);

		defaultButton=new JButton(Messages.getString("default"));
		defaultButton.setMnemonic(KeyEvent.VK_D);
		defaultButton.addActionListener(this);
		okButton=new JButton(Messages.getString("ok"));
		okButton.addActionListener(this);
		okButton.setDefaultCapable(true);
		cancelButton=new JButton(Messages.getString("cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(this);
		helpButton=new JButton(Messages.getString("help"));
		helpButton.setMnemonic(KeyEvent.VK_H);
		helpButton.addActionListener(this);
		JPanel bottomPanel=new JPanel();
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		bottomPanel.add(defaultButton);
		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);
		bottomPanel.add(helpButton);

		JPanel contentPanel=new JPanel();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		contentPanel.setLayout(new BoxLayout(contentPanel,BoxLayout.Y_AXIS));
		contentPanel.add(topPanel);
		contentPanel.add(bottomPanel);
		setContentPane(contentPanel);
		pack();
	}

	private class FpsSliderListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			// The label changes only once a drag ends, not on every intermediate value.
			if (!fpsSlider.getValueIsAdjusting())
			{
				String fps=Integer.toString(fpsSlider.getValue());
				valueLabel.setText(Messages.formatOne(keyPrefix+"l.1",fps));
			}
		}
	}
}
