package wt.workflow.externalize;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.WTConnection;
import wt.util.WTException;

public class WFExternMethodGenerator extends WFExternCodeGenerator 
{ 
    String className;
    String methodName;
    String code;
	HashMap classVariableBlock = new HashMap();
	HashMap variableBlock = new HashMap();
	boolean routingExpression = false;
	boolean syncExpression = false;
	boolean syncExpressionObject = false;
	private final static Logger logger = LogR.getLogger("wt.workflow.externalize");


	public void setVariableBlock(HashMap code) 
	{
		if (!code.isEmpty())
		{
			Iterator it = code.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String)it.next();
				if (!this.variableBlock.containsKey(key))
				{
					String typeName = code.get(key).toString();
					this.variableBlock.put(key, typeName);
				}
			}
		}
	}

 
	public String getMethodName()
	{
		return this.methodName;
	} 
 
 
	public void setRoutingExpression(boolean code) 
	{
		this.routingExpression = code;
	} 
 

 
	public void setSyncExpression(boolean code) 
	{
		this.syncExpression = code;
	} 
 
 

 
	public void setSyncExpressionObject(boolean code) 
	{
		this.syncExpressionObject = code;
	} 
 
 
	public void setClassVariableBlock(HashMap code) 
	{
		this.classVariableBlock.put("self","wt.fc.ObjectReference");
		if(this.routingExpression)
		{
			this.classVariableBlock.put("result","Object");
			this.classVariableBlock.put("user_events","Object []");
		}
		else
		{
			this.classVariableBlock.put("result","boolean");

		}
		if(this.syncExpression)
		{
			if(this.syncExpressionObject)
			{
				this.classVariableBlock.put("event_key","String");
				this.classVariableBlock.put("target_id","ObjectIdentifier");
			}
			else
			{
				this.classVariableBlock.put("event","Object");

			}
		}
		if (!code.isEmpty()) 
		{ 
			Iterator it = code.keySet().iterator(); 

			while(it.hasNext()) 
			{     
				String key = (String)it.next();  

				if(!this.classVariableBlock.containsKey(key)) 
				{ 
					String typeName = code.get(key).toString(); 
					this.classVariableBlock.put(key, typeName); 
				} 
			} 
		} 
	} 
 
	public void setMethodName(String code) 
	{
		this.methodName = convert2Java(code); 
	} 
	 
 
	/**
	 * The constructor method 
	 */ 
	public WFExternMethodGenerator(String code, String className) throws Exception
	{ 
		this.setCode(code);   
		this.className = className; 
	} 
 
	public void setPrintWriter(PrintWriter outfile) 
	{ 
		this.printWriter = outfile; 
	} 
 
	/**
	 * Initializes/ accepts the method code 
	 * @param code java code 
	 */ 
	public void setCode(String code) throws Exception 
	{ 
		this.code = code;     
		if (this.code == null || 
				this.code.trim().length() == 0 || 
				this.code.equalsIgnoreCase("null")) 
		{  
			throw new Exception("Cannot process empty code"); 
		}
		this.code = this.code.replaceAll("@","\n\t\t"); 
		this.code = this.code.replaceAll("&quot;","\""); 
		this.code = this.code.replace('#',','); 
	} 

	/**
	 * Returns the call for the generated method with arguments  
	 * 
	 * @return Call for the generated method 
	 */ 

	public String buildCall() throws Exception 
	{ 
		if (this.methodName == null || this.methodName.trim().length() == 0)
			throw new Exception("Method has no name"); 
		//construct method
		String packageName = WFExternProperties.getExtPackageName();

		String callStatement="";  

		callStatement=callStatement+"/* Start externalized code. WARNING: Do NOT modify this code */"+"@";
		
		String resultVar = getResultVariable();
		callStatement=callStatement+"Object[] "+ resultVar +" ="+packageName+"."+this.className+"."+getMethodNameJavaised()+this.getArgumentsAsString(false)+";"+"@";
		//write the return code
		callStatement=callStatement+createConvertReturnCode();

		callStatement=callStatement+"/* End externalized code */"+"@";
		return callStatement; 
	} 

	String getMethodNameJavaised()
	{
		return this.methodName.substring(0,1).toLowerCase() + this.methodName.substring(1);
	}

	public void print() throws Exception 
	{ 
		String methodName = getMethodNameJavaised();

		String componentName = "";

		componentName = getComponentName(methodName);


		this.printWriter.println("	// Externalized code for  - "+componentName);
		this.generatedCode.append("	// Externalized code for  - "+componentName+"\n");

		this.printWriter.print("	public static Object[] "+ methodName); 
		this.generatedCode.append("	public static Object[] "+ methodName);

		this.printWriter.print(getArgumentsAsString(true)); 
		this.generatedCode.append(this.getArgumentsAsString(true));

		this.printWriter.println(" throws Exception {");
		this.generatedCode.append(" throws Exception {\n");
		//check whether the code has externalized begin and end markers
		//remove them before continuing. it will be added back while generating rest of the code. 
		this.code = this.code.replace("/* Start externalized code. WARNING: Do NOT modify this code */", "");
		this.code = this.code.replace("/* End externalized code */", "");

		if(!this.code.trim().endsWith(";"))
		{
			this.code=this.code+";";
		}
		printCode("\n");
		printCode(this.code);
		printCode(""); 

		if(doMethodhaveReturnCodeVariable(methodName))
		{
			//construct code for returing result object
			String returnCode=createReturnCode();
			printCode(returnCode);
		}
		printCode("return " + getResultVariable() + ";");
		String transitionName=getExpressionTransitionNameByMethod(methodName);

		this.printWriter.println("	}//"+methodName+" - TRANSITION : "+transitionName); 
		this.generatedCode.append("	}//"+methodName+" - TRANSITION : "+transitionName);
		this.printWriter.println(); 
		this.generatedCode.append("\n");
	} 

	String getResultVariable()
	{
		return "wfAutoExternResult";
	}

	/**
	 * Returns ConvertReturnCode 
	 * @exception Exception 
	 */ 

	public String createConvertReturnCode() throws Exception
	{   
		String returnCode=""; 
		HashMap returnMap = getCombinedVariableBlock(); 
		Iterator r = returnMap.keySet().iterator(); 
		String key = "";
		int i = 0;
		while(r.hasNext()) 
		{ 
			key = (String)r.next();
			if(key.equalsIgnoreCase("user_events"))
				continue;
			String typeName = (String)returnMap.get(key);
			returnCode = returnCode + key + "="  + objectUnWrapAsRequired(key, typeName, i)  + ";@";
			i++;
		}
		return returnCode;
	} 
 

	/**
	 * Returns Return Code 
	 * @exception Exception 
	 */ 

	public String createReturnCode() throws Exception
	{   
		String resultVar = getResultVariable();
		String returnCode = "Object[] "+ resultVar + " = {"; 

		HashMap returnMap = getCombinedVariableBlock(); 
		Iterator r = returnMap.keySet().iterator(); 
		String key = "";
		int i = 0;
		while(r.hasNext()) 
		{ 
			key = (String)r.next();
			if(key.equalsIgnoreCase("user_events"))
				continue;
			String typeName = (String)returnMap.get(key);
			returnCode = returnCode + objectWrapAsRequired(key, typeName);
			if(r.hasNext()) 
			{ 
				returnCode = returnCode+","; 
			} 
			i++;
		} 
		returnCode=returnCode+"};"; 
		return returnCode; 
	} 
 

	public String objectUnWrapAsRequired(String varName, String varType, int i) throws Exception
	{
		String ret = "";
		String resultVar = getResultVariable();
		varName = resultVar + "["+i+"]";
		if(varType.equals("int"))
			ret = "((Integer) "+varName+").intValue()";
		else if(varType.equals("boolean"))
			ret = "((Boolean) "+varName+").booleanValue()";
		else if(varType.equals("float"))
			ret = "((Float) "+varName+").floatValue()";
		else if(varType.equals("double"))
			ret = "((Double) "+varName+").doubleValue()";
		else if(varType.equals("char"))
			ret = "((Character) "+varName+").charValue()";
		else if(varType.equals("byte"))
			ret = "((Byte) "+varName+").byteValue()";
		else if(varType.equals("short"))
			ret = "((Short) "+varName+").shortValue()";
		else if(varType.equals("long"))
			ret = "((Long) "+varName+").longValue()";
		else
			ret = "("+varType+") "+varName;
		return ret;
	}

	public String objectWrapAsRequired(String varName, String varType) throws Exception
	{
		String ret = "";
		if(varType.equals("int"))
			ret = "new Integer("+varName+")";
		else if(varType.equals("boolean"))
			ret = "new Boolean("+varName+")";
		else if(varType.equals("float"))
			ret = "new Float("+varName+")";
		else if(varType.equals("double"))
			ret = "new Double("+varName+")";
		else if(varType.equals("char"))
			ret = "new Character("+varName+")";
		else if(varType.equals("byte"))
			ret = "new Byte("+varName+")";
		else if(varType.equals("short"))
			ret = "new Short("+varName+")";
		else if(varType.equals("long"))
			ret = "new Long("+varName+")";
		else ret = varName;
		return ret;
	}

	/**
	 * Returns arguments which has to be passed through the generated method call 
	 * @param isMethod true for a parameter list with types, false for a call with names only
	 */ 

	public String getArgumentsAsString(boolean isMethod) 
	{ 
		int i= 0;
		HashMap classVarBlocks = (HashMap)this.classVariableBlock.clone();
		HashMap varBlocks = new HashMap();
		Iterator it = variableBlock.keySet().iterator(); 
		while(it.hasNext()) 
		{       
			String key = (String)it.next();  
			if(classVarBlocks.containsKey(key)) classVarBlocks.remove(key);
		}
		String args = getArguments(getCombinedVariableBlock(), isMethod); 
		args = "("+args+")"; 
		return args; 
	} 
	HashMap getCombinedVariableBlock()
	{
		HashMap newStruct = new HashMap();

		Iterator it = this.variableBlock.keySet().iterator(); 
		while(it.hasNext()) 
		{    
			String key = (String)it.next();
			String type = (String)this.variableBlock.get(key);
			logger.debug("variableBlock     Name :: " +key +"  Type : " +type);
			if(!newStruct.containsKey(key)) 
			{ 
				if(code.indexOf(key) != -1)
					newStruct.put(key, type);
			}
		}
		String componentType = getComponentType(this.getMethodName());
		boolean routerType = isRouterType(this.getMethodName());
		logger.debug("componentType == " + componentType + "isRouteType:" + routerType);
		if(componentType.contains("ActivityTemplate"))
			{
			if(routerType) newStruct.put("result", "java.lang.Object");
			else newStruct.put("result", "java.lang.Boolean");
			}
		else
		{
			it = this.classVariableBlock.keySet().iterator(); 
			while(it.hasNext()) 
			{       
				String key = (String)it.next();
				String type = (String)this.classVariableBlock.get(key);
				logger.debug("classVariableBlock     Name :: " +key +"  Type : " +type);
				if(!newStruct.containsKey(key)) 
				{ 
					if(code.indexOf(key) != -1)
					{
					String codeSpaceLess = code.replaceAll("\\s+","");
					if(codeSpaceLess.indexOf("String"+key+";") == -1 &&
							codeSpaceLess.indexOf("String"+key+"=") == -1 &&
							codeSpaceLess.indexOf("Object"+key+";") == -1 &&
							codeSpaceLess.indexOf("Object"+key+"=") == -1)
					{
						newStruct.put(key, type);
					}
				}
			}
		}		
		}
		return newStruct;
	}

	public String getArguments(HashMap arguments, boolean isMethod) 
	{ 
		//when calling method generated the arguments are just comma seperated names of parameters. 
		String argumentstr = ""; 
		boolean firstEntry = true;
		Iterator it = arguments.keySet().iterator(); 
		while(it.hasNext()) 
		{     
			String key = (String)it.next();         
			String value = (String)arguments.get(key);
			if(!firstEntry) 
			{ 
				argumentstr=argumentstr+","; 
			} 
			if(isMethod) 
			{ 
				argumentstr=argumentstr+value+" "+key; 
			} 
			else 
			{
				argumentstr=argumentstr+key; 
			} 
			firstEntry = false;

		} 

		return argumentstr; 
	} 


	private String getComponentName(String methodNamePart) throws SQLException, WTException
	{
		String methodEle		=	"";
		String wfObjName		=	"";
		String wfObjNameId		=	"";
		String componentName	=	"";
		Connection connection=null;
		logger.debug("===> WFExternMethodGenerator =>getComponentName Begin");

		try
		{
			wfObjName	= methodNamePart.substring(0, methodNamePart.indexOf("_"));
			methodEle	= methodNamePart.substring(methodNamePart.indexOf("_")+1);
			wfObjNameId = methodEle.substring(0, methodEle.indexOf("_"));

			logger.debug(" Old componentTable = " +wfObjName );
			String left = methodNamePart.substring(0,1);
			wfObjName = wfObjName.replaceFirst(left, left.toUpperCase());
			logger.debug(" New componentTable = " +wfObjName );
			connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
			PreparedStatement pstm = null;
			String captureComponentName = "Select name from "+wfObjName+" where idA2A2 =?";
			pstm = connection.prepareStatement(captureComponentName);
			pstm.setLong(1,Long.valueOf(wfObjNameId).longValue());
			logger.debug("===> WFExternMethodGenerator =>getComponentName captureComponentName:"+captureComponentName);
			ResultSet rset = pstm.executeQuery();
			while(rset.next()){
				componentName = rset.getString(1);
			}
			if(pstm != null) pstm.close();
			if(rset != null) rset.close();
			logger.debug("===> WFExternMethodGenerator =>getComponentName Exit");
		}
		catch(Exception exception)
		{
			logger.debug("Name cannot be retrived for this component : "+wfObjName+":"+wfObjNameId);
			logger.debug ("Exception Occured in WFExternMethodGenerator =>getComponentName ",exception);
		}finally
		{
			connection=null;
		}


		return componentName;
	}

	private static String getExpressionTransitionNameByMethod(String methodNamePart)
	{
		String wfObjName		=	"";
		String wfObjNameId		=	"";
		String transition		=	"";
		Vector hashCodeAndValueVector=null;

		wfObjName	= methodNamePart.substring(0, methodNamePart.indexOf("_"));
		methodNamePart	= methodNamePart.substring(methodNamePart.indexOf("_")+1);
		wfObjNameId = methodNamePart.substring(0, methodNamePart.indexOf("_"));
		methodNamePart	= methodNamePart.substring(methodNamePart.indexOf("_")+1);
		hashCodeAndValueVector = WFExternProperties.getHashData(5,methodNamePart);
		if(hashCodeAndValueVector != null && !hashCodeAndValueVector.isEmpty())
		{
			transition = (String)hashCodeAndValueVector.get(0);
			return transition;
		}
		else
		{
			transition = null;
		}
		return transition;
	}

	private boolean doMethodhaveReturnCodeVariable(String methodName) throws Exception
	{
		String resultVar = getResultVariable();
		String returnCodeVariable = "Object[] "+resultVar;
		boolean existFlag = true;
		int startPlace = 0;
		startPlace = this.generatedCode.indexOf(methodName);
		char[] charArray = new char[this.generatedCode.length()];
		this.generatedCode.getChars(startPlace, this.generatedCode.length(), charArray, 0);
		existFlag = String.valueOf(charArray).contains(returnCodeVariable);


		if(existFlag) 
		{
			existFlag = false;
		}
		else
		{
			existFlag = true;
		}
		return existFlag;
	}



	private String getComponentType(String methodNamePart)
	{
		String wfObjName		=	"";
		wfObjName	= methodNamePart.substring(0, methodNamePart.indexOf("_"));
		return wfObjName;
	}
	private boolean isRouterType(String methodNamePart)
	{
		if(methodNamePart.indexOf("_INITIAL_SYNCH_EXPRESSION_") != -1 ||
				methodNamePart.indexOf("_SYNCH_EXPRESSION_") != -1 ||
				methodNamePart.indexOf("_ROUTER_EXPRESSION_") != -1) return true;
		else return false;
	}


}
