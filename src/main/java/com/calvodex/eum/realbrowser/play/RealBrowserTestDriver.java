/*
 * Subclass of RealBrowserDriver that adds no members of its own.
 */
package com.calvodex.eum.realbrowser.play;

public class RealBrowserTestDriver extends RealBrowserDriver{
	
}
