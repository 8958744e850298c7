/*
 * Post-processes a raw value for an entity using two entries from its parse-option list. The entry
 * under "0" cuts the value at its first occurrence. The entry under "1" is an expression that
 * ExpressionParser evaluates with the entity ID bound to the cut value. The numeric result is
 * returned as text unless evaluation yields -1, in which case the cut value is returned.
 */
package com.calvodex.eum.servermonitor.datacollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Option Parser.
 */
class OptionParser
{


  /**
   * Applies the entity's parse options to the obtained value.
   */
	public static String parseOptionForString(EntityObject eo,String valueObtainedString)
  {
    String name= eo.getEntityId();
    String value= null;
    if (valueObtainedString == null)
    {
      return null;
    }
    Properties optionsList= eo.getParseOptionList(eo.getEntityId());
    // For example, with "0" set to "%", the value "45%" becomes "45"; when the text does not
    // occur, the value is unchanged.
    String optionValue= optionsList.getProperty(Integer.toString(0));
    if( optionValue != null && valueObtainedString.indexOf(optionValue) != -1)
    {
                 valueObtainedString= valueObtainedString.substring(0,valueObtainedString.indexOf(optionValue));
    }
    optionValue= optionsList.getProperty(Integer.toString(1));
    if( optionValue != null )
    {
	    Map exprTable= new HashMap();
	    exprTable.put(name,valueObtainedString);
	    long result= evaluateExpression(optionValue,exprTable);
	    // A genuine result of -1 cannot be told apart from a failed evaluation, so it also returns
	    // the cut string.
	    if( result != -1 )
	    {
		    return String.valueOf(result);
	    }
    }
    return valueObtainedString;
  }

  /**
   Evaluate Expression.
  */
  private static long evaluateExpression(String expression,Map exprTable)
  {
    if( expression == null )
    {
      return -1;
    }
    long result= -1;
    try
    {
      ExpressionParser expParser= new ExpressionParser();
      String postfixForm= expParser.convertToPostFix(expression);
      expParser.setVariablesHash(exprTable);
      result= (long)expParser.evaluateExpr(postfixForm);
    }
    catch(NullPointerException e )
    {
      e.printStackTrace();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return result;
  }

}
