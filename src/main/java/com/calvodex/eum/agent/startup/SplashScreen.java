/*
 * A borderless startup window, owned by a parent frame, that shows a StartupPanel with an image
 * and a status text. An optional progress bar is placed below the panel and counted in the window
 * height. When the progress bar is disabled, no bar is created and the progress methods do
 * nothing. The window is centred on screen once its size is known, and main shows a short timed
 * demo.
 */
package com.calvodex.eum.agent.startup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class SplashScreen extends JWindow
{
	protected JProgressBar jp;

	protected StartupPanel jpa;

	/**
	 * When true, jp is never created, so every use of jp is guarded by this flag.
	 */
	boolean removeProgress = false;

	protected JFrame parentFrame;

	public SplashScreen(JFrame parent, String imageLocArg)
	{
		this(parent, imageLocArg, false);
	}

	public SplashScreen(JFrame parent, String imageLocArg, boolean bool)
	{
		super(parent);
		parentFrame = parent;
		removeProgress = bool;
		if (!removeProgress)
		{
			jp = new JProgressBar();
			jp.setOrientation(JProgressBar.HORIZONTAL);
		}
		jpa = new StartupPanel(imageLocArg, removeProgress);
		getContentPane().setLayout(new BorderLayout(0, 0));
		if (!removeProgress)
		{
			// The window height adds the bar's height below the panel.
			setBounds(100, 103, jpa.getWidth(), jpa.getHeight()
					+ jp.getHeight());
			getContentPane().add(jp, BorderLayout.SOUTH);
		}
		else
		{
			setBounds(100, 103, jpa.getWidth(), jpa.getHeight());
		}
		getContentPane().add(jpa, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter()
		{
		});
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres using the bounds just set, e.g. a 1920x1080 screen and a 400x300 window give
		// (760, 390).
		setLocation(screenSize.width / 2 - (getBounds().width / 2),
				screenSize.height / 2 - (getBounds().height / 2));
	}

	public void showString(String showStrArg)
	{
		jpa.showString(showStrArg);
	}

	public void showProgress(int progress)
	{
		if (!removeProgress)
		{
			jp.setValue(progress);
		}
	}

	public void setProgressValues(int value, int minimum, int maximum)
	{
		if (!removeProgress)
		{
			jp.setMaximum(maximum);
			jp.setMinimum(minimum);
			jp.setValue(value);
		}
	}

	static ImageIcon createImageIcon(String imageName)
	{
		ImageIcon im = new ImageIcon(imageName);
		return im;
	}

	public static void main(String[] args) throws Exception
	{
		// The demo passes true, so no progress bar exists and its showProgress calls have no
		// effect.
		final SplashScreen sp = new SplashScreen(new JFrame(),
				"images/about.gif", true);
		sp.setVisible(true);
		sp.showString("Initializing ....");
		sp.showProgress(0);
		Thread.currentThread().sleep(100);
		sp.showString("Initializing Agent ....");
		sp.showProgress(0);
		Thread.currentThread().sleep(2000);
		sp.showString("Initializing .GOOM...");
		sp.showProgress(0);
		Thread.currentThread().sleep(2000);
		sp.showString("Initializing ....");
		sp.showProgress(90);
		Thread.currentThread().sleep(1000);
		sp.showString("Booom ! ....");
		sp.showProgress(100);
		Thread.currentThread().sleep(100);
		sp.setVisible(false);
	}
}
