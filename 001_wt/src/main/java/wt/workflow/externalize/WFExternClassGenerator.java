/*
 * Turns the externalized workflow expressions of each template into one generated Java class,
 * writes it to a source file while mirroring every line into the inherited generatedCode buffer,
 * runs the configured java command on that file, loads the result and stores the buffered code in
 * the template's blob. print drives the whole run: per template it sets the class name, opens the
 * file at the first modified expression, writes the header, the method bodies and the footer, then
 * compiles and persists and records a status message. The static log writer fw is opened by print
 * and used by the persist and compile helpers, so those must only run inside print. The inherited
 * printWriter and generatedCode are replaced per template by createPackageDirAndJavaFile and
 * printClassHeaderCode, and must be set before any method generator prints.
 */
package wt.workflow.externalize;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.version.WindchillVersion;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpressionLoader;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;

public class WFExternClassGenerator extends WFExternCodeGenerator {
	/**
	 * Opened by createPackageDirAndJavaFile and closed by print after the footer is written, so
	 * the compiler sees a complete file.
	 */
	private FileOutputStream thisFileOutputStream = null;
	/**
	 * Full path of the last source file opened; compileExpressions passes it to the java command
	 * and writes it to the log.
	 */
	private String fullyQualifiedSourceFilePath = "";
	/**
	 * Shared by all instances: listAllFiles only appends names to it, and isFileExist clears it
	 * before each search.
	 */
	protected static ArrayList<String> files = new ArrayList<String>();
	/**
	 * Stays null until setClassName runs, so getClassName and everything that prints code throw
	 * before that.
	 */
	protected String className = null;
	/**
	 * Taken from the wt.logs.dir property; the append-mode WfExternalization.log is written there.
	 */
	private static String logsDir = "";
	/**
	 * Static and reopened at the start of each print call, then closed in its finally block; the
	 * persist and compile helpers write to it and fail if it is not open.
	 */
	private static FileWriter fw = null;
	/**
	 * Day name, month/day/two-digit year and 24-hour time; used only for some log lines, while
	 * others print a raw Timestamp.
	 */
	static SimpleDateFormat sdfDate = null;

	private static final Logger logger = LogR.getLogger("wt.workflow.externalize");

	/**
	 * Log text fragments are looked up from it by numeric string keys and joined with timestamps.
	 */
	static ResourceBundle rb = null;

	static {
		WTProperties wtProperties;
		try {
			wtProperties = WTProperties.getLocalProperties();
			logsDir = wtProperties.getProperty("wt.logs.dir");
			sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss");
			rb = ResourceBundle.getBundle("wt.workflow.externalize.wfExternalizeResource");
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	public WFExternClassGenerator() throws Exception {
	}

	/**
	 * The class name is the prefix WFExtExp followed by whatever convert2Java returns for the
	 * template id, so each template gets its own class.
	 */
	public void setClassName(String wfTemplateId) throws Exception {
		String classNameVersion = convert2Java(wfTemplateId);

		className = "WFExtExp" + classNameVersion;
	}

	public String getClassName() throws Exception {
		if (className == null)
			throw new Exception("Class name has not been set, cannot generate code");
		return className;
	}

	public WFExternMethodGenerator processCode(String nodeExpr) throws Exception {

		if (nodeExpr != null && nodeExpr.trim().length() > 0) {
			if (nodeExpr.trim().startsWith("// Auto Generated - Do not modify after this point")) {

				return null;
			} else {
				return new WFExternMethodGenerator(nodeExpr, getClassName());
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns a map from template id to whether that template's class was regenerated; a failure
	 * in file creation, compiling or blob writing is rethrown and stops all remaining templates.
	 */
	public HashMap<String, Boolean> print() throws Exception {
		boolean modified = false;
		// Opened in append mode so each run adds to the same log; the outer finally block closes
		// it on every exit.
		fw = new FileWriter(logsDir + File.separator + "WfExternalization.log", true);

		// Offset in milliseconds of the context time zone at this moment, added to system time for
		// log stamps; a zone two hours ahead of UTC gives 7,200,000.
		long timeDifferenceSystemAndAppContext = WTContext.getContext().getTimeZone().getOffset(System.currentTimeMillis());
		HashMap<String, Boolean> classModifiedMap = new HashMap<String, Boolean>();

		// Keys are template ids as decimal strings; Long.valueOf below throws
		// NumberFormatException for any key that is not numeric.
		HashMap uniqueTemplates = WFExternProperties.getHash(1);
		try {

			if (!uniqueTemplates.isEmpty()) {
				Set<String> templates = uniqueTemplates.keySet();
				for (String wfTemplateId : templates) {
					WfTemplateObject templateObject = StandardWfExternalizeService.getNodeTemplateObject(Long.valueOf(wfTemplateId),
							WFExternProperties.getHashDataForTemplateType(wfTemplateId));

					if (uniqueTemplates.containsKey(wfTemplateId)) {
						// Ids of the expressions belonging to this template; each id is then used
						// as a key for the expression text and for its method name code.
						Vector<String> wfAcList = WFExternProperties.getHashData(2, wfTemplateId);
						WFExternProperties.getHashData(3, wfTemplateId);
						if (wfAcList != null) {
							// Set per template, before any file or method generator is created, so
							// every generated name refers to this template's class.
							setClassName(wfTemplateId);

							// list holds one flag per expression that has stored text;
							// unmodifiedExpressions collects the ids that are skipped, so the
							// mixed case can copy their stored methods.
							ArrayList<Boolean> list = new ArrayList<Boolean>();
							ArrayList<String> unmodifiedExpressions = new ArrayList<String>();
							int modifiedExpressionCount = 0;
							for (int i = 0; i < wfAcList.size(); i++) {
								String wfAc = wfAcList.elementAt(i).toString();
								String nodeExpr = "";
								String wfExpCode = "";

								Vector exprVector = WFExternProperties.getHashData(4, wfAc);
								if (exprVector != null) {
									// Only the first element of the stored vector is used as the
									// expression text.
									nodeExpr = exprVector.elementAt(0).toString();

									modified = checkModification(nodeExpr);
									list.add(Boolean.valueOf(modified));

									logger.debug("The nodeExpr:" + nodeExpr);

									if (modified) {
										modifiedExpressionCount++;

										// The file and its header are created only at the first
										// modified expression, so a template where nothing changed
										// never touches the output directory.
										if (modifiedExpressionCount == 1) {
											try {
												// On an IOException the failure is logged, the
												// template's status becomes FAILURE_FILE_CREATION
												// and the exception leaves print, so no later
												// template is processed.
												createPackageDirAndJavaFile();
											} catch (IOException e) {

												fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("12") + rb.getString("0") + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + " =================== ");
												fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("12") + rb.getString("2") + "WFExtExp" + "_" + wfTemplateId);
												fw.write("\n" + rb.getString("16") + e.getMessage());
												fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("3") + rb.getString("6"));
												fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("17") + rb.getString("6"));
												fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("12") + rb.getString("8") + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + " ====== ");

												WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "FAILURE_FILE_CREATION");

												fw.close();
												throw e;
											}
											// Must follow file creation because it writes through
											// the printWriter opened there, and it starts a fresh
											// generatedCode buffer for this template.
											printClassHeaderCode(templateObject, wfAcList);
										}

									} else {
										// Unmodified expressions keep their current replacement
										// code, which calls the method of the stored class; a
										// regenerated class carries that method over.
										unmodifiedExpressions.add(wfAc);
										continue;
									}

								}

								// First element is the method name code; it picks the method name
								// and, below, the kind of expression.
								Vector statusExprVector = WFExternProperties.getHashData(3, wfAc);
								if (statusExprVector != null) {
									wfExpCode = statusExprVector.elementAt(0).toString();
									logger.debug("wfExpCode KEY = " + wfExpCode);
								}

								// Variables of this one expression, and on the next line the
								// class-level variables of the whole template, both handed to the
								// method generator.
								HashMap variableBlock = WFExternProperties.getVariableData(wfAc, false);

								HashMap classVariableBlock = WFExternProperties.getVariableData(wfTemplateId, true);

								WFExternMethodGenerator wfMethodGenerator = processCode(nodeExpr);
								wfMethodGenerator.setMethodName(wfExpCode);

								// Classification by substrings of the code: one containing
								// EXPRESSION and Object but neither ROBOT nor ROUTER gets all
								// three flags; EXPRESSION with ROUTER gets only routing; any code
								// containing ROBOT gets none.
								if ((wfExpCode.indexOf("EXPRESSION") > -1) && (wfExpCode.indexOf("ROBOT") == -1)) {
									wfMethodGenerator.setRoutingExpression(true);
									if (wfExpCode.indexOf("ROUTER") == -1) {
										wfMethodGenerator.setSyncExpression(true);
										if (wfExpCode.indexOf("Object") > -1) {
											wfMethodGenerator.setSyncExpressionObject(true);
										}
									}
								}

								wfMethodGenerator.setClassVariableBlock(classVariableBlock);

								wfMethodGenerator.setVariableBlock(variableBlock);

								// The writer opened for this template's file, so the method text
								// lands after the header in the same file.
								wfMethodGenerator.setPrintWriter(printWriter);

								wfMethodGenerator.print();

								// The call built here becomes the expression's replacement code,
								// pointing it at the method just written.
								WFExternProperties.setReplaceExprCode(wfAc, wfMethodGenerator.buildCall());
							}
							// Example: flags true, false, true give truecount 2 and falsecount 1,
							// which selects the mixed branch below.
							int truecount = 0;
							int falsecount = 0;
							for (Boolean flag : list) {
								if (flag.booleanValue() == true) {
									truecount++;
								}
								if (flag.booleanValue() == false) {
									falsecount++;
								}
							}
							boolean compileFlag = false;
							boolean blobPersistFlag = false;
							try {
								if (truecount == list.size()) {
									logger.debug("All are TRUE");
									classModifiedMap.put(wfTemplateId, Boolean.valueOf(true));

									// The footer and closing the streams must come before
									// compiling, because the external command reads the file from
									// disk.
									printClassFooterCode();
									printWriter.close();
									thisFileOutputStream.close();

									fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("12") + rb.getString("0") + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("12"));

									try {
										// Here compiling runs first; a compile failure throws
										// before persistence, so the finally block sees both flags
										// false, records FAILURE_BLOBWRITE, and the exception then
										// leaves print.
										compileFlag = compileExpressions(templateObject);
										blobPersistFlag = persistExternalizedExpressionsInBlob(wfTemplateId, generatedCode);
									} catch (Exception e) {
										throw e;
									} finally {

										fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("1") + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + " ====== ");

										if ((blobPersistFlag == true) && (compileFlag == true)) {
											WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "SUCCESS");
										} else if ((blobPersistFlag == true) && (compileFlag == false)) {
											WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "SUCCESS_" + WFExternProperties.getMessage("COMPILE_ERROR"));
										} else if ((blobPersistFlag == false)) {
											WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "FAILURE_BLOBWRITE");
										}
									}

								} else if (falsecount == list.size()) {
									// Nothing was written for this template: no file, no compile,
									// no blob write, only the NO_MODIFICATION status.
									logger.debug("All are FALSE");
									classModifiedMap.put(wfTemplateId, Boolean.valueOf(false));

									WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "NO_MODIFICATION");

								} else {
									logger.debug("Some are TRUE are some are FALSE");
									classModifiedMap.put(wfTemplateId, Boolean.valueOf(true));

									// Stored methods of the unchanged expressions are appended
									// after the regenerated ones, both to the file and the buffer;
									// getStoredMethod yields an empty string when a method is not
									// found, which adds nothing.
									for (String wfAc : unmodifiedExpressions) {
										String storedMethod = getStoredMethod(wfTemplateId, wfAc);
										printWriter.print(storedMethod);
										generatedCode.append(storedMethod);
									}
									printClassFooterCode();
									printWriter.close();
									thisFileOutputStream.close();

									// In this branch the blob is written before compiling, so a
									// compile failure still leaves the new code stored and, with
									// blobPersistFlag true, records the SOME_MODIFICATION status
									// with the compiler text saved by compileExpressions.
									try {
										blobPersistFlag = persistExternalizedExpressionsInBlob(wfTemplateId, generatedCode);
										compileFlag = compileExpressions(templateObject);
									} catch (Exception e) {
										throw e;
									} finally {
										if ((blobPersistFlag == true) && (compileFlag == true)) {
											WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "SOME_MODIFICATION");
										} else if ((blobPersistFlag == true) && (compileFlag == false)) {
											WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "SOME_MODIFICATION_" + WFExternProperties.getMessage("COMPILE_ERROR"));
										}
										// we are not handling blobPersistFlag=false (which means exception occured in blobwriter_readblob/writeinlineblob)
									}

								}
							} catch (Exception e) {
								throw e;
							}

						} else {
							// A template with no expression list gets a marker comment stored in
							// its blob and is reported as not regenerated.
							WFExternProperties.setExtStatusMessage("WFExtExp_" + wfTemplateId, "NO_EXPRESSIONS");

							StringBuffer noExprStr = new StringBuffer();
							noExprStr.append("/* NO_EXPRESSIONS */");
							persistExternalizedExpressionsInBlob(wfTemplateId, noExprStr);

							classModifiedMap.put(wfTemplateId, Boolean.valueOf(false));
						}
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// Closing here covers normal return and every rethrown exception.
			if (fw != null)
				fw.close();
		}

		return classModifiedMap;
	}

	/**
	 * Returns the method of an expression, from its comment line to its closing line, out of the
	 * class last stored for the template, or "" when that class does not hold it.
	 */
	private String getStoredMethod(String wfTemplateId, String wfAc) throws Exception {
		// Reads the template's blob and takes the code stored under WFExtExp_ plus the template
		// id; a missing blob or code map leaves storedCode null and the method returns an empty
		// string.
		ProcessDataInfo processDataInfo = WfExternBlobWriter.newWfExternBlobWriter().readBlob(WFExternProperties.getHashDataForTemplateType(wfTemplateId), "contextSignature", "blob$contextSignature", wfTemplateId);
		String storedCode = (processDataInfo == null || processDataInfo.getWfExpCode() == null) ? null : processDataInfo.getWfExpCode().get("WFExtExp_" + wfTemplateId);
		String methodName = convert2Java(WFExternProperties.getHashData(3, wfAc).elementAt(0).toString());
		// Only the first character is lowered, so a name RouteCheck becomes routeCheck, matching
		// the generated signature.
		methodName = methodName.substring(0, 1).toLowerCase() + methodName.substring(1);
		int start = (storedCode == null) ? -1 : storedCode.indexOf("public static Object[] " + methodName + "(");
		if (start == -1)
			return "";
		// Backs up from the signature to the tab-indented method-level comment that precedes it,
		// so the copied text starts with that comment.
		start = storedCode.lastIndexOf("\t" + WFExternProperties.CODEGEN_METHOD_LEVEL_COMMENT, start);
		// Ends just after the newline that follows the method's closing marker, so the copy
		// includes that whole line.
		return storedCode.substring(start, storedCode.indexOf("\n", storedCode.indexOf("}//" + methodName + " - TRANSITION", start)) + 1);
	}

	/**
	 * mkdirs also returns false when the directory already exists, which is only logged; opening
	 * the stream replaces any earlier file of the same name.
	 */
	private void createPackageDirAndJavaFile() throws Exception {
		String outputJavaDirectory = WFExternProperties.getOutputJavaDirectory();
		File folder = new File(outputJavaDirectory);

		if (!folder.mkdirs())
			logger.debug("===>WFExternClassGenerator createPackageDirAndJavaFile initializeOutputFolder : Not able to create directory :" + outputJavaDirectory);
		else
			logger.debug("===>WFExternClassGenerator createPackageDirAndJavaFile initializeOutputFolder :create directory :" + outputJavaDirectory);

		String javaFileName = outputJavaDirectory + File.separator + getClassName() + ".java";
		logger.debug("Generating Java file name :: " + javaFileName);
		thisFileOutputStream = new FileOutputStream(javaFileName);
		printWriter = new PrintWriter(thisFileOutputStream);
		fullyQualifiedSourceFilePath = javaFileName;
	}

	/**
	 * Each header line goes both to the file and to generatedCode, so the stored copy matches what
	 * is compiled.
	 */
	private void printClassHeaderCode(WfTemplateObject templateObject, Vector<String> wfAcList) throws Exception {
		generatedCode = null;
		generatedCode = new StringBuffer();
		String extPackageName = WFExternProperties.getExtPackageName();
		printWriter.println("/** ");
		generatedCode.append("/** \n");
		printWriter.println(" * Copyright (c) 2009 Acme Example Inc. (AEI). All Rights Reserved.");
		generatedCode.append(" * Copyright (c) 2009 Acme Example Inc. (AEI). All Rights Reserved.\n");
		printWriter.println(" * ");
		generatedCode.append(" * \n");
		printWriter.println(" * This software is the confidential and proprietary information of AEI");
		generatedCode.append(" * This software is the confidential and proprietary information of AEI\n");
		printWriter.println(" * and is subject to the terms of a software license agreement. You shall");
		generatedCode.append(" * and is subject to the terms of a software license agreement. You shall\n");
		printWriter.println(" * not disclose such confidential information and shall use it only in accordance");
		generatedCode.append(" * not disclose such confidential information and shall use it only in accordance\n");
		printWriter.println(" * with the terms of the license agreement.");
		generatedCode.append(" * with the terms of the license agreement.\n");
		printWriter.println(" * ");
		generatedCode.append(" * \n");
		if ((extPackageName != null) && (extPackageName.length() > 0)) {
			printWriter.println(" * " + extPackageName + "." + getClassName() + ".java");
			generatedCode.append(" * " + extPackageName + "." + getClassName() + ".java" + "\n");
		} else {
			printWriter.println(" * " + getClassName() + ".java");
			generatedCode.append(" * " + getClassName() + ".java" + "\n");
		}
		printWriter.println(" * ");
		generatedCode.append(" * \n");
		printWriter.println(" * Created on " + new Timestamp(System.currentTimeMillis()));
		generatedCode.append(" * Created on " + new Timestamp(System.currentTimeMillis()) + "\n");
		printWriter.println(" * ");
		generatedCode.append(" * \n");
		// Any template object that is not a process template is cast to a block template, whose
		// header line names its parent process.
		if (templateObject instanceof WfProcessTemplate) {
			WfProcessTemplate processTemplate = (WfProcessTemplate) templateObject;

			printWriter.println(" * " + "Expression externalized from Workflow template - " + processTemplate.getName()

					+ " (Iteration " + processTemplate.getIterationIdentifier().getValue()

					+ "), " + "Context - " + processTemplate.getContainerName() + ", "

					+ "Organization - " + processTemplate.getContainer().getOrganizationName());

			generatedCode.append(" * " + "Expression externalized from Workflow template - " + processTemplate.getName()

					+ " (Iteration " + processTemplate.getIterationIdentifier().getValue()

					+ "), " + "Context - " + processTemplate.getContainerName() + ", "

					+ "Organization - " + processTemplate.getContainer().getOrganizationName() + "\n");
		} else {

			WfBlockTemplate blockTemplate = (WfBlockTemplate) templateObject;

			printWriter.println(" * " + "Expression externalized from Block template - " + blockTemplate.getName()

					+ "," + "Parent Workflow Template - " + blockTemplate.getParentProcess().getName()

					+ " (Iteration " + blockTemplate.getParentProcess().getIterationIdentifier().getValue()

					+ "), " + "Context - " + blockTemplate.getParentProcess().getContainerName() + ", "

					+ "Organization - " + blockTemplate.getParentProcess().getContainer().getOrganizationName());

			generatedCode.append(" * " + "Expression externalized from Block template - " + blockTemplate.getName()

					+ "," + "Parent Workflow Template - " + blockTemplate.getParentProcess().getName()

					+ " (Iteration " + blockTemplate.getParentProcess().getIterationIdentifier().getValue()

					+ "), " + "Context - " + blockTemplate.getParentProcess().getContainerName() + ", "

					+ "Organization - " + blockTemplate.getParentProcess().getContainer().getOrganizationName() + "\n");
		}
		printWriter.println(" * ");
		generatedCode.append(" * \n");
		// The author line is the user name of the current method context.
		printWriter.println(" * @author " + MethodContext.getContext().getUserName());
		generatedCode.append(" * @author " + MethodContext.getContext().getUserName() + "\n");
		printWriter.println(" * ");
		generatedCode.append(" * \n");
		printWriter.println(" * @version " + getVersion());
		generatedCode.append(" * @version " + getVersion() + "\n");
		printWriter.println(" */");
		generatedCode.append(" */\n");
		printWriter.println();
		generatedCode.append("\n");
		// The package line is written only when a package name is configured. compileExpressions
		// loads by package plus class name, or by the bare class name when none is configured.
		if ((extPackageName != null) && (extPackageName.length() > 0)) {
			printWriter.println("package " + extPackageName + ";");
			generatedCode.append("package " + extPackageName + ";\n");
		}

		printWriter.println();
		generatedCode.append("\n");

		// A fixed list of wildcard imports written into every generated class.
		String importList = "java.util.*,java.io.*,wt.workflow.work.*,wt.fc.*,wt.epm.*,wt.vc.baseline.*,wt.doc.*,wt.part.*,java.sql.*";
		if (importList != null) {
			StringTokenizer st = new StringTokenizer(importList, ",");
			while (st.hasMoreTokens()) {
				String targetName = st.nextToken();
				printWriter.println("import " + targetName + ";");
				generatedCode.append("import " + targetName + ";\n");
			}
		}

		HashMap processLevelVariable = WFExternProperties.getProcessVariableBlock();
		HashMap variableBlock = WFExternProperties.getVariableBlock();
		// Process-level variables are looked up by the template's object id as a decimal string;
		// each value is a class name.
		HashMap variables = (HashMap) processLevelVariable.get(new Long(templateObject.getPersistInfo().getObjectIdentifier().getId()).toString());

		HashSet<String> classesToImport = new HashSet<String>();
		if (variables != null) {
			for (String key : (Set<String>) variables.keySet()) {
				String className = (String) variables.get(key);
				try {
					// Only class names that load on this side become imports; a name that fails to
					// load is logged at debug level and skipped.
					Class classVariable = Class.forName(className);
					if (classVariable != null) {
						classesToImport.add(className);
					}
				} catch (Exception exception) {
					logger.debug("Exception occured while loading class :: " + className);
				}
			}
		}
		HashMap childVariableBlock = null;
		String ac = null;
		for (String ida2a2 : wfAcList) {
			// Expression-level variables are keyed by the expression id as a decimal string; new
			// Long throws NumberFormatException for an id that is not numeric.
			childVariableBlock = (HashMap) variableBlock.get(new Long(ida2a2).toString());
			if (childVariableBlock != null) {
				for (String variableName : (Set<String>) childVariableBlock.keySet()) {
					String className = (String) childVariableBlock.get(variableName);
					try {
						Class classVariable = Class.forName(className);
						if (classVariable != null) {
							classesToImport.add(className);
						}
					} catch (Exception exception) {
						logger.debug("Exception occured while loading class :: " + className);
					}
				}
			}
		}
		// The HashSet drops names found in more than one block, and its iteration order decides
		// the order of these import lines.
		for (String classStr : (HashSet<String>) classesToImport) {
			printWriter.println("import " + classStr + ";");
			generatedCode.append("import " + classStr + ";\n");
		}

		printWriter.println();
		generatedCode.append("\n");
		printWriter.println("public class " + getClassName() + " {");
		generatedCode.append("public class " + getClassName() + " {\n");
		printWriter.println();
		generatedCode.append("\n");
	}

	/**
	 * Returns the text of the last installed release id whose assembly id equals wnc ignoring
	 * case, or an empty string when none matches or the lookup throws.
	 */
	private String getVersion() {
		ReleaseId[] installedAssemblyReleaseIds;
		String buildNumber = "";
		try {
			installedAssemblyReleaseIds = WindchillVersion.getInstalledAssemblyReleaseIds();
			for (int i = 0; i < installedAssemblyReleaseIds.length; ++i) {
				if (installedAssemblyReleaseIds[i].getAssemblyId().equalsIgnoreCase("wnc")) {
					buildNumber = installedAssemblyReleaseIds[i].toString();
				}
			}
		} catch (ReleaseIdException e) {
			e.printStackTrace();
		}

		return buildNumber;
	}

	/**
	 * The class ends with a closing brace followed by the class name and no final newline.
	 */
	private void printClassFooterCode() throws Exception {
		printWriter.println();
		generatedCode.append("\n");
		printWriter.print("}//" + getClassName());
		generatedCode.append("}//" + getClassName());
	}

	/**
	 * Matches file names only, ignoring case and directories, anywhere under the directory; the
	 * first match prints to standard output and stops the search.
	 */
	public boolean isFileExist(String directoryPath, String fileName) {
		files.clear();
		ArrayList<String> fileList = listAllFiles(new File(directoryPath));
		boolean flag = false;

		for (String temp : fileList) {
			if (temp.equalsIgnoreCase(fileName)) {
				System.out.print(temp + " File Found ");
				flag = true;

				break;
			}
		}

		if (flag == false)
			logger.debug("File Not Found");

		return flag;
	}

	/**
	 * Recurses into subdirectories and adds only file names, without paths, to the static list.
	 * This method never clears the list; isFileExist clears it before each search.
	 */
	public static ArrayList<String> listAllFiles(File dir) {
		// A path that is not a directory, including one that does not exist, counts as a file and
		// its name is added.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					listAllFiles(new File(dir, children[i]));
				}
			} // else nothing to do

		} else {
			logger.debug("Process only files under dir = " + dir.getAbsolutePath() + " NAME = " + dir.getName());
			files.add(dir.getName());
		}
		return files;
	}

	// An expression counts as modified when it carries no externalization markers,
	// or when code follows the end marker.
	private boolean checkModification(String nodeExpr) {
		// Both markers present with only whitespace after the end marker gives false; any text
		// after it gives true; neither marker gives true; only one of the two leaves start or end
		// at -1 and gives false.
		boolean modified = false;

		String majorRel3 = "/* Start externalized code. WARNING: Do NOT modify this code */";

		String result = "";

		String expRetVal = "Object[] wfAutoExternResult";

		String result2 = nodeExpr.replace(majorRel3, "");
		result2 = result2.replace("/* End externalized code */", "");

		// The text differs after removal only if at least one marker was present.
		if (result2.equalsIgnoreCase(nodeExpr) == false) {
			String codeBetweenMajorRel3EndTags = "";
			int count = 0;
			int count_1 = 0;
			int count_2 = 0;
			int start = nodeExpr.indexOf(majorRel3);
			int end = nodeExpr.indexOf("/* End externalized code */");
			boolean codeBetweenMajorRel3And4ModifiedOrNot = false;

			if ((start > -1) && (end > -1)) {
				logger.debug("Start = " + start + " End = " + end);

				codeBetweenMajorRel3EndTags = nodeExpr.substring(start + majorRel3.length(), end);

				boolean doesStartContainMajRel3MethodNM = false;
				boolean doesStartContainMajRel3Config = false;

				doesStartContainMajRel3MethodNM = nodeExpr.contains(expRetVal);
				doesStartContainMajRel3Config = (nodeExpr.contains("WFExtExp_")) || (nodeExpr.contains("WFExtExp_"));

				String CodeBetweenMajorRel3Expression = "";

				if ((doesStartContainMajRel3MethodNM) && ((doesStartContainMajRel3Config) || (doesStartContainMajRel3Config))) {
					CodeBetweenMajorRel3Expression = codeBetweenMajorRel3EndTags;
				}

				String CodeBetweenMajorRel3EndTags = nodeExpr.substring(end + "/* End externalized code */".length()).trim();

				// The tail after the end marker is trimmed, so blank lines alone do not count as a
				// change.
				if ((CodeBetweenMajorRel3EndTags != null) && (CodeBetweenMajorRel3EndTags != "") && (CodeBetweenMajorRel3EndTags.length() > 0)) {

					codeBetweenMajorRel3And4ModifiedOrNot = true;
				}

			}

			modified = codeBetweenMajorRel3And4ModifiedOrNot;
		} else {
			modified = true;
		}
		return modified;

	}

	/**
	 * Reads the template's current blob, puts the code into the map returned by
	 * getWfExpCodeHashMap under WFExtExp_ plus the template id, attaches that map and writes the
	 * blob back; the return value is the writer's result.
	 */
	private boolean persistExternalizedExpressionsInBlob(String wfTemplateId, StringBuffer generatedCode) throws WTException, Exception {

		WfExternBlobWriter wfExternBlobWriter = WfExternBlobWriter.newWfExternBlobWriter();

		String tableName = new String();
		boolean flag = false;

		long timeDifferenceSystemAndAppContext = WTContext.getContext().getTimeZone().getOffset(System.currentTimeMillis());

		try {
			String tableName_ida2a2 = WFExternProperties.getHashDataForTemplateType(wfTemplateId);

			ProcessDataInfo processDataInfo = wfExternBlobWriter.readBlob(tableName_ida2a2, "contextSignature", "blob$contextSignature", wfTemplateId);

			HashMap wfExpCodeHashMap = WFExternProperties.getWfExpCodeHashMap();
			logger.debug("generated code = " + generatedCode);
			wfExpCodeHashMap.put("WFExtExp_" + wfTemplateId, generatedCode.toString());
			processDataInfo.setWfExpCode(wfExpCodeHashMap);

			flag = wfExternBlobWriter.writeInLineBlob(processDataInfo, tableName_ida2a2, "contextSignature", "blob$contextSignature", wfTemplateId);
		} catch (Exception e) {
			throw e;
		} finally {
			// A success or failure line is logged in every case, including when an exception is
			// rethrown, so fw must be open.
			if (flag == true) {
				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("3") + rb.getString("5"));
				logger.debug("Code persisted successfully in blob for ida2a2 = " + wfTemplateId);

			} else {
				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("3") + rb.getString("9"));
			}
		}
		return flag;
	}

	/**
	 * Returns true only after a zero exit code and a successful class load; every failure is
	 * logged and rethrown, so a false return does not occur.
	 */
	private boolean compileExpressions(WfTemplateObject templateObject) throws IOException, Exception {
		boolean success = false;

		long timeDifferenceSystemAndAppContext = WTContext.getContext().getTimeZone().getOffset(System.currentTimeMillis());
		try {
			logger.debug("IN WfExternClassGenerator compileExpressions");

			logger.debug("IN WfExternClassGenerator compileExpressions trying execute following command:" + WfDefinerHelper.getJavaCommand());

			logger.debug("IN WfExternClassGenerator compileExpressions file path is:" + fullyQualifiedSourceFilePath);

			// The configured java command is run with the source path as its only argument.
			// waitFor blocks until that process exits; its output and error streams are read on
			// separate threads meanwhile.
			Process process = Runtime.getRuntime().exec(WfDefinerHelper.getJavaCommand() + " " + fullyQualifiedSourceFilePath);
			StringBuffer errorText = new StringBuffer();
			// Both streams must be drained while the process runs, or it can block once a pipe
			// buffer fills and waitFor would never return.
			Thread outputReader = drainStream(process.getInputStream(), null);
			Thread errorReader = drainStream(process.getErrorStream(), errorText);

			int result = process.waitFor();
			// Joining the readers makes sure all compiler error text is in errorText before it is
			// used below.
			outputReader.join();
			errorReader.join();

			logger.debug("IN WfExternClassGenerator compileExpressions compilation done.result is::" + result);

			if (templateObject instanceof WfProcessTemplate) {
				WfProcessTemplate processTemplate = (WfProcessTemplate) templateObject;

				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("10") +

						processTemplate.getName() + "(" + rb.getString("11") +

						processTemplate.getIterationIdentifier().getValue() + ")," + rb.getString("18") +

						processTemplate.getContainerName() + "," + rb.getString("13") +

						processTemplate.getContainer().getOrganizationName());

				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("14") + fullyQualifiedSourceFilePath);
			} else {
				WfBlockTemplate blockTemplate = (WfBlockTemplate) templateObject;

				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("15") +

						blockTemplate.getName() + "," +

						rb.getString("10") + blockTemplate.getParentProcess().getName() + " (" + rb.getString("11") +

						blockTemplate.getParentProcess().getIterationIdentifier().getValue() + ")," +

						rb.getString("18") + blockTemplate.getParentProcess().getContainerName() + "," +

						rb.getString("13") + blockTemplate.getParentProcess().getContainer().getOrganizationName());

				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("14") + fullyQualifiedSourceFilePath);
			}

			// A non-zero exit code counts as a compile failure. Stderr was collected while the
			// process ran.
			if (result != 0) {

				String errorMessage = null;

				errorMessage = errorText.toString();

				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("4") + rb.getString("7") + "\n" + errorMessage);

				// The error text is saved under COMPILE_ERROR so print can append it to the
				// template's status message.
				WFExternProperties.setMessage("COMPILE_ERROR", errorMessage);
				throw new Exception("Compilation Failure");
			} else {

				// Loading by package plus class name, or the bare class name when no package is
				// configured, matches the package line written in the header.
				WfExpressionLoader exp = new WfExpressionLoader();
				String extPackageName = WFExternProperties.getExtPackageName();
				@SuppressWarnings({ "unused", "unchecked" })
				Class expClass = exp.loadClass(((extPackageName != null) && (extPackageName.length() > 0) ? extPackageName + "." : "") + getClassName());

				success = true;
				fw.write("\n" + new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext) + rb.getString("4") + rb.getString("5"));

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("4") + rb.getString("7") + "\n");

			throw e;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("4") + rb.getString("7") + "\n");

			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			fw.write("\n" + sdfDate.format(new Timestamp(System.currentTimeMillis() + timeDifferenceSystemAndAppContext)) + rb.getString("4") + rb.getString("7") + "\n");

			throw e;
		}

		return success;
	}

	/**
	 * Reads the stream to its end on a daemon thread, appending the text to sink when given.
	 */
	private static Thread drainStream(final InputStream in, final StringBuffer sink) {
		// Reads one character at a time with the platform default charset; with a null sink the
		// text is read and discarded.
		Thread thread = new Thread() {
			public void run() {
				try (InputStreamReader reader = new InputStreamReader(in)) {
					int character;
					while ((character = reader.read()) != -1) {
						if (sink != null)
							sink.append((char) character);
					}
				} catch (IOException e) {
					logger.debug("Exception occured while reading compiler output :: " + e.getMessage());
				}
			}
		};
		// Marked daemon so a reader left blocked on a stream does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
