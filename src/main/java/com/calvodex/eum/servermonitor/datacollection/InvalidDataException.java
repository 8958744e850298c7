/*
 * Checked exception that carries only a message string, visible within this package.
 */
package com.calvodex.eum.servermonitor.datacollection;

class InvalidDataException
  extends Exception
{

  public InvalidDataException(String s)
  {
    super(s);
  }
}
