package com.calvodex.eum.servermonitor.datacollection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * This <code> convertToPostFix </code> method is a convertToPostFix method which converts the classic expression to 
  * postfix notation (Reverse polish notation), which is space efficient and easy to evaluate by machine. 
  * Rules applied to convert expression to postfix are:- <BR>
  *	<code> 1)	Scan the infix expression from left to right.
  * 2)	If the scanned character is an operand (variable or constant) output it. 
  * In case of a stack (size >=1) if top of the stack is other than operator, then output the operator along with the variable and 
  * make the stack null.
  * 3)	If the scanned character is an operator, and if the operator stack is empty push the operator in the stack. 
  * In a stack if the top operator is an operator with priority same or lower than the new operator output the operator. 
  * Push the new operator in the stack.
  * 4)	If the scanned character an '('. Push it to the operator stack. 
  * If a '(' is followed immediately by an operator, '-' or '+'. 
  * The unary '-' or '+' has to be dealt with by treating '0'(zero) as precedent to the unary operator. 
  * The other operator is handled normally.
  * 5)	If the scanned character an ')', pop and output from the stack until an '(' is encountered.
  * 6)	Repeat steps 2 to 4 until the scanning is complete. Pop each operator from the stack and print it.
  *</code>
 */
public class ExpressionParser implements  Serializable{
	private Map variablesHash;
	
	String errorMessage = "";
	/**
	 * Returns a comma-separated postfix string, or null with errorMessage set. For example
	 * "a*(b+c)" gives "a,b,c,+,*,". Each call resets the variable map to the names found, all
	 * mapped to "".
	 */
	public String convertToPostFix(String expression){
		variablesHash = new HashMap();
		Vector operStack = new Vector();
		// "#" marks the bottom of the stack; it has priority 0, so operator popping always stops
		// there.
		operStack.addElement("#");
		StringBuffer sb = new StringBuffer();
		String prevTok = "";
		boolean unaryFlag = false;
		boolean operFlag = false;
		boolean left_Paren = false;
		boolean right_Paren = false;
		boolean variableFlag = false;
		int paren_count = 0;
		String token = "";
		// "#" is appended as an end marker, so the final branch flushes the stack and ends the
		// loop.
		StringTokenizer expr = new StringTokenizer(expression + "#","+-*/^%()# ",true);
		do{
			token = expr.nextToken();
			if(token.equals(" ")){
				continue;
			}
			if(oper(token)){
				  if(unaryFlag){
					  errMsg("two/three operators consequtively");
					  return null;
				  }
				  if(left_Paren){
					  errMsg("Invalid Expression satement at 46" + sb);
					  return null;
				  }
				  // After an operator or "(", a "+" is dropped as unary, and a "-" sets unaryFlag
				  // so that the next operand is emitted as 0 minus that operand.
				  if(operFlag || sb.length() == 0){
					  if(token.equals("+")){
						  continue;
					  }else{
						  if(token.equals("-")){
							  unaryFlag = true;
						  }else{
							  errMsg("Two operators together");
							  return null;
						  }
					  }
				  }else{
					  prevTok = pop(operStack);
					  // Pops operators of equal or higher priority first, so operators of the same
					  // level are applied left to right.
					  while(priority(prevTok) >= priority(token)){
						  sb.append(prevTok + ",");
						  prevTok = pop(operStack);
					  }
					  push(operStack,prevTok);
					  push(operStack,token);
					  operFlag = true;
					  variableFlag = false;
					  left_Paren = false;
					  right_Paren = false;
				  }
			}else if(token.equals("(")){
				if(right_Paren){
					errMsg("Invalid Expression satement at 87 " + sb);
					return null;
				}
				paren_count = paren_count + 1;
				if(variableFlag){
					errMsg("Invalid Input a variable should be followed by an operator");
					return null;
				}
				push(operStack,token);
				operFlag = true;
				left_Paren = true;
				right_Paren = false;
			}else if(token.equals("#")){
				prevTok = pop(operStack);
				if(paren_count !=0)	{
					errMsg("mismatched paranthesis");
					return null;
				}
				if(operFlag || left_Paren){
				    errMsg("Incomplete Expression");
				    return null;
				}
				while(!prevTok.equals("#")){
					sb.append(prevTok + ",");
					prevTok = pop(operStack);
				}
				operFlag = false;
				variableFlag = false;
				left_Paren = false;
				right_Paren = false;
			}else if(token.equals(")")){
				prevTok = pop(operStack);
				paren_count = paren_count - 1;
				if(paren_count < 0){
					errMsg("mismatched paranthesis");
					return null;
				}
				if(operFlag){
					errMsg("Invalid Expression satement at 132 " + sb);
					return null;
				}
				while(!prevTok.equals("(")){
					sb.append(prevTok +",");
					prevTok = pop(operStack);
				}
				operFlag = false;
				variableFlag = false;
				left_Paren = false;
				right_Paren = true;
			}else{
				  if(right_Paren){
					  errMsg("Invalid Expression satement at 149" + sb);
					  return null;
				  }
				  if(unaryFlag){
					  // A unary minus on x becomes "0,x,-", which evaluates to 0 - x.
					  sb.append("0,");
					  sb.append(token + ",");
					  sb.append("-,");
					  unaryFlag = false;
				  }else{
					  sb.append(token + ",");
				  }
				  operFlag = false;
				  variableFlag = true;
				  left_Paren = false;
				  right_Paren = true;
				  if(!isNumber(token)){
						variablesHash.put(token,"");  
				  }
			  }
		}while(!token.equals("#"));
		return sb.toString();
	}
	
	/**
	 * Variable values come from the map given through setVariablesHash; after convertToPostFix
	 * alone every variable maps to "". Returns -1 for an empty or null input.
	 */
	public double evaluateExpr(String postfixForm){
		Vector exprStack = new Vector();
		String token;
		String var1;
		String var2;
		double value;
		if((postfixForm == null) || postfixForm.equals("")){
			errMsg("String not proper");
			return -1;
		}
		StringTokenizer st = new StringTokenizer(postfixForm,",");
		while(st.hasMoreTokens()){
			token = st.nextToken();
			if(isNumber(token)){
				push(exprStack,token);
			}else if(oper(token)){
				  // The top of the stack is the right operand, so var1 is the right side and var2
				  // the left, e.g. "8,2,/" gives 8 / 2 = 4.
				  var1 = pop(exprStack);
				  var2 = pop(exprStack);
				  String result = applyOperator(var1,var2,token);
				  if(result == null){
					  return -1;
				  }
				  push(exprStack,result);
			}else{
				push(exprStack,(String)variablesHash.get(token));
			}
		}
		value = (new Double(pop(exprStack))).doubleValue();
		return value;
	}

	private String applyOperator(String var1, String var2, String op){
		double value1 = (new Double(var1)).doubleValue();
		double value2 = (new Double(var2)).doubleValue();
		double result = 0;
		if(op.equals("^")){
			result = Math.pow(value2,value1);
		}else if(op.equals("*")){
			  result = value2 * value1;
		}else if(op.equals("/")){
			  result = value2 / value1;
		}else if(op.equals("+")){
			  result =  value2 + value1;
		}else if(op.equals("-")){
			  result = value2 - value1;
		}else if(op.equals("%")){
			  // Only "%" is checked for zero; "/" by zero gives infinity or NaN as a double.
			  if(value1 == 0){
				  errMsg("Can't Proceed Since a Divide by Zero Operation attempted");
				  return null;				  
			  }
			  result = value2 % value1;
		}
		return String.valueOf(result);
	}

	private boolean oper(String token){
		if(token.equals("+")){
			return true;
		}
		if(token.equals("-")){
			return true;
		}
		if(token.equals("*")){
			return true;
		}
		if(token.equals("/")){
			return true;
		}
		if(token.equals("^")){
			return true;
		}
		if(token.equals("%")){
			return true;
		}
		return false;
	}
	private int priority(String tok){
		// "^" and "%" bind tighter than "*" and "/", which bind tighter than "+" and "-".
		if(tok.equals("^") || tok.equals("%")){
			return 3;
		}
		else if(tok.equals("*") || tok.equals("/")){
			return 2;
		}
		else if(tok.equals("+") || tok.equals("-")){
			return 1;
		}
		else if(tok.equals(")") || tok.equals("#") || tok.equals("(")){
			return 0;
		}
		else{
			errMsg("Given Precedece Character is invalid " + tok);
			return 0;
		}
	}

	private boolean isNumber(String str){
		try{
			Double.parseDouble(str.trim());
			return true;
		}
		catch(NumberFormatException nfe){
			return false;
		}
	}

	public String pop(Vector stack){
		if(stack.size() == 0){
			return null;
		}
		String str = (String) stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		return str;
	}

	public void push(Vector stack,String str){
		stack.addElement(str);		
	}

	public void errMsg(String errStr){
		this.errorMessage = errStr;
	}
	public void setVariablesHash(Map tmpHash){
		this.variablesHash = tmpHash;
	}

	public Map getVariablesHash(){
		return variablesHash;
	}

	public static void main(String args[]){
		ExpressionParser parser = new ExpressionParser();
		parser.convertToPostFix(args[0]);
	}

	public String getErrorMessage(){
		return errorMessage;
	}
	public void setErrorMessage(String str){
		errorMessage = str;
	}
}
