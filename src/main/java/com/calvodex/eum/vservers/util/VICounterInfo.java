/*
 * Holds one performance counter's name, numeric id and rollup type, printed as name#id.
 */
package com.calvodex.eum.vservers.util;

public class VICounterInfo {
    public String name = "";
    public int id = -1;
    public String rollupType = "";

    @Override
    public String toString() {
      return name + "#" + id;
   }
}
