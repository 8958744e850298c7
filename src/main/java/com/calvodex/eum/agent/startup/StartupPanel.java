package com.calvodex.eum.agent.startup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The picture of the splash screen with a status line drawn over its bottom edge. The panel takes
 * the size of the image (400x300 when the image cannot be loaded), so SplashScreen can size its
 * window from getWidth()/getHeight() right after construction.
 */
public class StartupPanel extends JPanel
{
	private final Image image;

	private final boolean removeProgress;

	private volatile String message = "";

	public StartupPanel(String imagePath, boolean removeProgress)
	{
		this.removeProgress = removeProgress;
		ImageIcon icon = new ImageIcon(imagePath);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		// ImageIcon reports a width and height of -1 when the image cannot be loaded.
		if (w <= 0 || h <= 0)
		{
			image = null;
			w = 400;
			h = 300;
		}
		else
		{
			image = icon.getImage();
		}
		// With no layout manager, setSize is what makes getWidth()/getHeight() valid before the
		// window is shown.
		setLayout(null);
		setBackground(Color.WHITE);
		setSize(w, h);
		setPreferredSize(new Dimension(w, h));
	}

	/** Shows text as the status line; safe to call from any thread. */
	public void showString(String text)
	{
		// Null becomes "" so that paintComponent can call length() without a null check.
		message = text == null ? "" : text;
		if (SwingUtilities.isEventDispatchThread())
		{
			// On the event thread, repaint() would wait until that thread is free. Painting at
			// once lets messages appear during startup work done on the event thread.
			paintImmediately(0, 0, getWidth(), getHeight());
		}
		else
		{
			repaint();
		}
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (image != null)
		{
			g.drawImage(image, 0, 0, this);
		}
		String text = message;
		if (text.length() > 0)
		{
			g.setFont(new Font("Dialog", Font.PLAIN, 12));
			FontMetrics fm = g.getFontMetrics();
			// without the progress bar below, the line sits closer to the bottom edge
			int y = getHeight() - (removeProgress ? 6 : 12) - fm.getDescent();
			g.setColor(Color.BLACK);
			g.drawString(text, 10, y);
		}
	}
}
