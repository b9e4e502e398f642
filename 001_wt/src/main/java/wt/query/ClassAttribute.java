package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.dataservice.DatastoreUtilities;
import wt.dataservice.ReservedWords;
import wt.fc.EvolvableHelper;
import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PDSObjectInput;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Reference to one persistent attribute of a target class, used as a column expression in a query.
 * The column descriptor and Java type are caches derived from the target class and attribute name.
 * Both setters clear them, and they are not externalized, so they are rebuilt on first use.
 */
public class ClassAttribute implements ColumnExpression, Externalizable {
   private static final String RESOURCE = "wt.query.queryResource";
   private static final String CLASSNAME = ClassAttribute.class.getName();
   private String attributeName;
   private String alias;
   private boolean useExplicitAlias = false;
   private transient ColumnDescriptor columnDescriptor = null;
   private String viewTableAlias;
   private java.lang.Class viewTableClass;
   private boolean useViewTableAlias = false;
   private boolean correlated = false;
   private TableExpression correlatedTable = null;
   private java.lang.Class targetClass;
   private String columnAlias;
   
   // cache: transient
   private transient java.lang.Class javaType = null;
   /**
    * Neither externalized nor transient-restored, so it is false after deserialization.
    */
   private transient boolean advancedQueryEnabled;
   static final long serialVersionUID = 1;
   
   /**
    * Version written at the start of the externalized form of this class.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -6853772106295659905L;

   /**
    * Version of the older externalized form that can still be read.
    */
   protected static final long OLD_FORMAT_VERSION_UID = 2725393976734714559L;

   /**
    * The version UID goes first so readExternal can dispatch on it. The field order below must
    * match readVersion_6853772106295659905L exactly, or every later field is read as the wrong
    * type.
    */
   public void writeExternal(ObjectOutput output)
      throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(alias);
      output.writeObject(attributeName);
      output.writeObject(columnAlias);
      output.writeBoolean(correlated);
      output.writeObject(correlatedTable);
      output.writeObject(targetClass);
      output.writeBoolean(useExplicitAlias);
      output.writeBoolean(useViewTableAlias);
      output.writeObject(viewTableAlias);
      output.writeObject(viewTableClass);
   }

   public void readExternal(ObjectInput input)
      throws IOException, java.lang.ClassNotFoundException {
      long versionUID = input.readLong();
      readVersion(this, input, versionUID, false, false);
   }

   /**
    * Only the current version is read directly. Any other UID goes to readOldVersion, which
    * accepts only OLD_FORMAT_VERSION_UID and throws InvalidClassException for anything else.
    */
   protected boolean readVersion(ClassAttribute instance, ObjectInput input, long versionUID, boolean lastCall, boolean useCurrentVersion)
      throws IOException, java.lang.ClassNotFoundException {
      // reconstruct an older (or current) version of this object
      if (versionUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion_6853772106295659905L(input, versionUID, useCurrentVersion);
      }
      boolean result = readOldVersion(input, versionUID, lastCall, useCurrentVersion);
      // After an older form is read from a PDSObjectInput, a rewrite of the stored blob is
      // requested so later reads find the current form.
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return result;
   }

   private boolean readOldVersion(ObjectInput input, long versionUID, boolean lastCall, boolean skipEtableVersion)
      throws IOException, java.lang.ClassNotFoundException {

      {
         // The older form holds the same fields in the same order as the current one, so the reads
         // mirror readVersion_6853772106295659905L.
         if (versionUID == OLD_FORMAT_VERSION_UID) {
            this.alias = (String) input.readObject();
            this.attributeName = (String) input.readObject();
            this.columnAlias = (String) input.readObject();
            this.correlated = input.readBoolean();
            this.correlatedTable = (TableExpression) input.readObject();
            this.targetClass = (java.lang.Class) input.readObject();
            this.useExplicitAlias = input.readBoolean();
            this.useViewTableAlias = input.readBoolean();
            this.viewTableAlias = (String) input.readObject();
            this.viewTableClass = (java.lang.Class) input.readObject();
            return true;
         } else
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                                            "stream classdesc " + "externalizationVersionUID=" + versionUID +
                                            " local class " + "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
   }

   /**
    * Get attribute name.
    *
    * @return java.lang.String the name.
    */
   public java.lang.String getAttributeName() {
      return attributeName;
   }

   /**
    * Set attribute name. The attribute name must be valid for the current
    * target class.
    *
    * @param newAttributeName java.lang.String
    * @exception wt.util.WTPropertyVetoException If a change is disallowed.
    * @see #getTargetClass
    * @see #setTargetClass
    */
   public void setAttributeName(java.lang.String newAttributeName)
      throws wt.util.WTPropertyVetoException {
      boolean valid = false;
      WTException ex = null;
      try {
         // A WTException from validation is kept and becomes the cause of the veto, so the caller
         // sees why the name failed.
         valid = validate(targetClass, newAttributeName);
      } catch (WTException we) {
         ex = we;
      }

      if (!valid) {
         // changes canceled, throw exception that is self describing
	 Object[] args = {newAttributeName, targetClass};
	 PropertyChangeEvent evt =
	    new PropertyChangeEvent(this,
					      "attributeName",
					      attributeName,
					      newAttributeName);
	 if (ex == null) {
	    throw new wt.util.WTPropertyVetoException(RESOURCE,
			   "2",
			   args,
			   evt);
	 } else
	    throw new wt.util.WTPropertyVetoException(ex,
			   RESOURCE,
			   "2",
			   args,
			   evt);
      }
      // The caches are cleared only on a real change, so re-setting the same name keeps the
      // resolved descriptor.
      if (attributeName == null || !attributeName.equals(newAttributeName)) {
         // change made
         attributeName = newAttributeName;
         columnDescriptor = null;
         javaType = null;
      }
   }
   /**
    * Gets the ColumnDescriptor
    */
   public ColumnDescriptor getColumnDescriptor() throws wt.pom.PersistenceException {
      // Resolved lazily. Because it is transient and cleared by both setters, it always matches
      // the current class and name.
      if (columnDescriptor == null)
         columnDescriptor = DatabaseInfoUtilities.getValidColumnDescriptor(targetClass,attributeName);
      return columnDescriptor;
   }

   public String getViewTableAlias() {
      return this.viewTableAlias;
   }

   public void setViewTableAlias(String viewTableAlias1) {
      this.viewTableAlias = viewTableAlias1;
   }

   public java.lang.Class getViewTableClass() {
      return this.viewTableClass;
   }

   public void setViewTableClass(java.lang.Class viewTableClass1) {
      this.viewTableClass = viewTableClass1;
   }

   public boolean isUseViewTableAlias() {
      return this.useViewTableAlias;
   }

   public void setUseViewTableAlias(boolean useViewTableAlias1) {
      this.useViewTableAlias = useViewTableAlias1;
   }

   public boolean isCorrelated() {
      return this.correlated;
   }

   public void setCorrelated(boolean correlated1) {
      this.correlated = correlated1;
   }

   public TableExpression getCorrelatedTable() {
      return this.correlatedTable;
   }

   public void setCorrelatedTable(TableExpression correlatedTable1) {
      this.correlatedTable = correlatedTable1;
   }

   /**
    * Get target class.
    *
    * @return java.lang.Class the target class.
    */
   public java.lang.Class getTargetClass() {
      return targetClass;
   }

   /**
    * Set target class. Changing the target class establishes a reference to
    * an instance of a persistent Class.  This will cause attribute name to
    * validate.
    *
    * @param newTargetClass java.lang.Class
    * @exception wt.util.WTPropertyVetoException If a change is disallowed.
    * @see #getAttributeName
    */
   public void setTargetClass(java.lang.Class newTargetClass)
      throws wt.util.WTPropertyVetoException {
      // Null is rejected here first, because validate() treats a null class as valid.
      targetClassValidate(newTargetClass);
      boolean valid = false;
      WTException ex = null;
      try {
         // This validates the current attribute name against the new class. During construction
         // the name is still null, so this step passes and setAttributeName does the real check
         // against the class set here.
         valid = validate(newTargetClass, attributeName);
      } catch (WTException we) {
         ex = we;
      }
      if (!valid) {
         // changes canceled, throw exception that is self describing
         PropertyChangeEvent evt =
	    new PropertyChangeEvent(this,
			      "targetClass",
			      targetClass,
			      newTargetClass);
	 Object[] args = {attributeName, newTargetClass};
	 if (ex == null)
	    throw new wt.util.WTPropertyVetoException(RESOURCE,
			   "2",
			   args,
			   evt);
	 else
	    throw new wt.util.WTPropertyVetoException(ex,
			   RESOURCE,
			   "2",
			   args,
			   evt);
      }
      if (targetClass == null || !targetClass.equals(newTargetClass)) {
         targetClass = newTargetClass;
         columnDescriptor = null;
         javaType = null;
      }
   }
   /**
    * Rejects a null target class.
    */
   private void targetClassValidate(java.lang.Class claz)
      throws wt.util.WTPropertyVetoException {
      if (claz ==null) {
         Object[] args = {new PropertyDisplayName(CLASSNAME,"targetClass")};
         PropertyChangeEvent evt =
	    new PropertyChangeEvent(this,
			      "targetClass",
			      targetClass,
			      claz);
         throw new wt.util.WTPropertyVetoException(
                               "wt.introspection.introspectionResource",
                               "22",
                               args,
                               evt);
      }
   }
   /**
    * Build a ClassAttribute Object, specifying the two required parameters.
    *
    * @param clazz target of the query.
    * @param attribute_name name of the attribute that will be selected.
    * @exception wt.query.QueryException a wrapper around various other exceptions.
    */
   public ClassAttribute(java.lang.Class clazz, String attribute_name)
      throws QueryException {
      try {
         setTargetClass(clazz);
         setAttributeName(attribute_name);
      } catch (WTPropertyVetoException pve) {
         throw new QueryException(pve);
      }
   }

   /**
    * Build a ClassAttribute Object, specifying the required parameters and an
    * alias for the target class.
    *
    * @param clazz target of the query.
    * @param attribute_name name of an attribute.
    * @param class_alias the alias used for the class.
    * @exception wt.query.QueryException a wrapper around various other exceptions.
    */
   public ClassAttribute(java.lang.Class clazz,
			 String attribute_name,
			 String class_alias)
      throws QueryException {
      this(clazz,attribute_name);
      alias = class_alias;
      // Only a non-null class alias counts as explicit. An explicit alias makes getFromCount and
      // validate return 0, and stops setFromAlias from overwriting it.
      useExplicitAlias = (alias != null);
   }

   /**
    * Public constructor for the Externalizable interface.
    *
    */
   public ClassAttribute() {
      super();
   }

   /**
    * @return initial value of alias (class_alias parameter of the constructor)
    */
   public String getFromAlias() {
      return alias;
   }

   /**
    * Get SQL alias for this attribute.
    *
    * @return java.lang.String SQL alias name.
    */
   public java.lang.String getColumnAlias() {
      return columnAlias;
   }

   /**
    * Set SQL alias for this attribute.
    *
    * @param newColumnAlias java.lang.String SQL alias name.
    * @exception wt.util.WTPropertyVetoException if name is a reserved word or
    * not a valid datastore identifier.
    */
   public void setColumnAlias(java.lang.String newColumnAlias)
      throws wt.util.WTPropertyVetoException {
      // A column alias must be a datastore identifier and not a reserved word; otherwise the
      // change is vetoed with message "119".
      if (ReservedWords.isReservedWord(newColumnAlias) ||
	  (!DatastoreUtilities.isDatastoreIdentifier(newColumnAlias))) {
         // changes canceled, throw exception that is self describing
	 Object[] args = {newColumnAlias};
	 PropertyChangeEvent evt =
	    new PropertyChangeEvent(this,
					      "columnAlias",
					      columnAlias,
					      newColumnAlias);
	 throw new wt.util.WTPropertyVetoException(RESOURCE,
			   "119",
			   args,
			   evt);
      }
      columnAlias = newColumnAlias;
   }

   /**
    * Get Java class of this attribute.
    *
    * @return java.lang.Class class of attribute.
    */
   public java.lang.Class getJavaType()
      throws WTException {
      if (javaType == null) {
	// Cached and cleared together with the column descriptor.
	javaType = DatabaseInfoUtilities.getJavaClass(getColumnDescriptor().getJavaType());
      }

      return javaType;
   }

   public boolean isAdvancedQuery() throws WTException {
      // Always false for a plain attribute reference, whatever advancedQueryEnabled holds.
      return false;
   }

   public boolean isAdvancedQueryEnabled() {
      return advancedQueryEnabled;
   }

   public void setAdvancedQueryEnabled(boolean newAdvancedQueryEnabled) {
      advancedQueryEnabled = newAdvancedQueryEnabled;
   }

   //
   // ColumnExpression Public Methods
   //
   /**
    * Gets the fromCount attribute: 0 when an explicit alias is used, otherwise 1.
    */
   public int getFromCount() {
      // The number of FROM-clause aliases this expression consumes: 0 with an explicit alias,
      // otherwise 1.
      return (useExplicitAlias ? 0 : 1);
   }

   /**
    * Validates the target class against the table expression at the given index.
    * @param fromClauseExpressions
    * @param startIndex the starting index for table expressions (index of non-ClassAttribute)
    * @return 0 when an explicit alias is used, otherwise 1.
    * @exception wt.query.QueryException Thrown if the table expression is missing or the target class
    * does not fit it.
    */
   public int validate(TableExpression[] fromClauseExpressions, int startIndex)
      throws QueryException {

      // With an explicit alias no check is made and 0 is returned. Otherwise the entry at
      // startIndex must exist. The target class is then accepted if any of these holds, tried in
      // order: it is a supertype of a valid class; there is no valid-class restriction; it is a
      // foreign key link sharing a base table with a valid subclass; or it is a subtype of the
      // table expression's class.
      if (!useExplicitAlias) {
	 boolean valid = false;
	 Class[] validClasses = null;
	 if (fromClauseExpressions == null || fromClauseExpressions[startIndex] == null) {
	    throw new QueryException(RESOURCE, "41", null);
	 } else {
	    TableExpression tableExpression = fromClauseExpressions[startIndex];
	    // use the targetClass defined in the From clause to validate
	    Class tableExpressionClazz = tableExpression.getTableClass();
	    try {
	       validClasses = tableExpression.getValidClasses();
	    } catch (WTException ex) {
	       throw new QueryException(ex);
	    }
	    if (validClasses != null) {
	       for (int n = 0; n < validClasses.length; ++n) {
		  // The assignment inside the condition is deliberate: the loop stops at the first valid
		  // class the target class is assignable from.
		  if (valid = targetClass.isAssignableFrom(validClasses[n]))
		     break;
	       }
	    } else {
	       // no restriction on valid classes
	       valid = true;
	    }
	    // targetClass may be a foreign key link and hence not shown
	    // by AutoNavigate as validClasses
	    try {
	       if(!valid && DatabaseInfoUtilities.isForeignKeyLink(targetClass)) {
	          valid = false;
		  for (int n = 0; n < validClasses.length; ++n) {
	             Enumeration subClasses = DatabaseInfoUtilities.getValidSubClassInfos(validClasses[n]).elements();
	          	    while(subClasses.hasMoreElements()) {
		       	       ClassInfo subClass = (ClassInfo)subClasses.nextElement();
		       	       // since FK links connect base tables also in this test classes/non-classes are merged
		       	       if(DatabaseInfoUtilities.getBaseTableName(targetClass).equals(DatabaseInfoUtilities.getBaseTableName(subClass))) {
                                  valid = true;
	            	          break;
		       	       }
	                    }
	            	if(valid) {
	               	   break;
	            	}
		    }
	    	}
	    }
	    catch (PersistenceException e) {
	       throw new QueryException(e);
	    }
	    // final check: if all else fails is the class the class of the TableExpression
	    if(!valid) {
	       valid = (tableExpressionClazz.isAssignableFrom(targetClass));
	    }
	    if (!valid) {
               // The error lists the valid classes comma-separated. For two classes X and Y this
               // gives "class X,class Y"; the last comma is trimmed only when something was
               // appended.
               StringBuffer msg = new StringBuffer();
	       for (int n = 0; n < validClasses.length; ++n) {
                msg.append(validClasses[n].toString() + ",");
               }
               if (msg.length() > 0) msg.setLength( msg.length()-1);
               Object[] args = {targetClass, msg.toString()};
	       throw new QueryException(RESOURCE,"38",args);
	    }
	 }

         // Always 1 here, since this branch runs only without an explicit alias.
         return (useExplicitAlias ? 0 : 1);
      } else {
         return 0;
      }
   }

   /**
    * Sets the alias using the passed-in aliases.
    * @param aliases
    * @param index index of this expression in the aliases list
    * @return the number of aliases the expression uses: 0 when an explicit alias is used, otherwise 1.
    */
   public int setFromAlias(String[] aliases, int index) {
      // The alias at index is taken only when there is no explicit alias. The return value tells
      // the caller how far to advance the index: two attributes without explicit aliases take
      // index 0 and then 1.
      if (aliases != null && !useExplicitAlias) {
	 alias = aliases[index];
      }

      return (useExplicitAlias ? 0 : 1);
   }

   /**
    * Attempts to retrieve the "dynamic" attribute value (ie this.getValue() ) for use as a bind variable.
    * Returns null since ClassAttribute does not hold a value.
    */
   public Object getBindParameter()
      throws WTException {
      // An attribute reference carries no value to bind.
      return null;
   }

   /**
    * Gets the columnExpression text that the PersistenceManager uses. When the alias,
    * table expressions and aliases are all available, the alias is used to find the
    * table expression whose class the attribute is resolved against.
    * @param doForeignAttribute not used.
    * @param tableExpressions vector of class/table expressions to look for actual class being queried.
    * @param aliases the set of table aliases available for each expression. Should correspond exactly to each element of tableExpressions.
    * @param isOuterJoin set to true if this columnExpression is part of an outerJoin condition.
    */
   public String getExpression(boolean doForeignAttribute,
			       Vector tableExpressions,
			       Vector aliases,
			       boolean isOuterJoin)
      throws QueryException {

      boolean isNameKnown = false;
      StringBuffer xBuffer = new StringBuffer();
      AliasDescriptor aliasDescriptor = null;

      try {
	 // There are three ways to build the column text: through the view table class, through the
	 // auto-navigated target class, or as a plain persistable column prefixed with the alias.
	 if (viewTableClass != null) {
            try {
               aliasDescriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(viewTableClass, attributeName);
            } catch (java.lang.ClassCastException ex) {
               //There are viewTableClasses that have corrupt database views.
               System.out.println(" Corrupt Database View for targetClass:   " + viewTableClass);
               System.out.println("   attributeName: " + attributeName);
            }
	    xBuffer.append(alias).append('.');
	    xBuffer.append(aliasDescriptor.getBaseColumnName());

	    isNameKnown = true;
	 } else if (DatabaseInfoUtilities.isAutoNavigate(WTIntrospector.getClassInfo(targetClass))) {
	    if (isCorrelated()) {
	       TableExpression begTableExpression=getCorrelatedTable();
	       if(begTableExpression == null) {
		  if (alias != null) {
		     xBuffer.append(alias).append('.');
		  }

                  try {
                     aliasDescriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(targetClass, attributeName);
                  } catch (java.lang.ClassCastException ex) {
                     System.out.println("Corrupt Database View for targetClass:   " + targetClass);
                     System.out.println("   attributeName: " + attributeName);
                  }
		  xBuffer.append(aliasDescriptor.getBaseColumnName());
	       } else {
                  try {
                    aliasDescriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(begTableExpression.getTableClass(), attributeName);
                  } catch (java.lang.ClassCastException ex) {
                    System.out.println("Corrupt Database View for targetClass:   " + begTableExpression.getTableClass());
                    System.out.println("   attributeName: " + attributeName);
                  }
                  String alias1 = aliasDescriptor.getTableAlias();
		  if (alias != null) {
		     xBuffer.append(alias);
		     // Table alias "A" is never appended. Any other table alias is joined to the from
		     // alias when the table expression uses view table aliases. For example, from alias
		     // "A0" and table alias "B" give "A0B.column".
		     if (begTableExpression.isUseViewTableAlias() && !alias1.equals("A") ) {
			xBuffer.append(alias1);
		     }
		     xBuffer.append('.');
		  }
		  // if the correlated table expression is not using the view table alias
		  // and this attribute is not using the view table alias
		  // then append the view table alias to the column name
		  if (!begTableExpression.isUseViewTableAlias() && !this.isUseViewTableAlias() && !alias1.equals("A") && (this.getViewTableAlias() != null)){
		     // When neither side uses the view table alias and a view table alias is set, the
		     // suffix goes on the column name instead. For example, "A0.columnB".
		     xBuffer.append(aliasDescriptor.getBaseColumnName()+alias1);
		  }
		  else {
		     xBuffer.append(aliasDescriptor.getBaseColumnName());
		  }
	       }

	       isNameKnown = true;
	    } else {
	       // if from/using aliases are available, use that info to find
	       // the table that the targetClass attribute is found on.
	       // Otherwise, use the targetClass.
	       if (alias != null && aliases != null &&
		   tableExpressions != null) {
		  // If the alias is not in the list, xInx stays 0 and the first table expression is used.
		  int xCount = aliases.size();
		  int xInx = 0;
		  for (int n = 0; n < xCount; ++n) {
		     if (alias.equals((String) aliases.elementAt(n))) {
			xInx = n;
			break;
		     }
		  }

		  TableExpression begTableExpression = (TableExpression)tableExpressions.elementAt(xInx);
                  try {
                    aliasDescriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(begTableExpression.getTableClass(), attributeName);
                  } catch (java.lang.ClassCastException ex) {
                    System.out.println("Corrupt Database View for targetClass:   " + begTableExpression.getTableClass());
                    System.out.println("   attributeName: " + attributeName);
                  }
                  String alias1 = aliasDescriptor.getTableAlias();
		  if (alias != null) {
		     xBuffer.append(alias);
		     if (begTableExpression.isUseViewTableAlias() && !alias1.equals("A") ) {
			xBuffer.append(alias1);
		     }
		     xBuffer.append('.');
		  }
		  if (!begTableExpression.isUseViewTableAlias() && !this.isUseViewTableAlias() && !alias1.equals("A") && (this.getViewTableAlias() != null)){
		     xBuffer.append(aliasDescriptor.getBaseColumnName()+alias1);
		  }
		  else {
		     xBuffer.append(aliasDescriptor.getBaseColumnName());
		  }
	       } else {
                     // If the table can be found
                     // append the table alias
		     try {
                        aliasDescriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(targetClass, attributeName);
                     } catch (java.lang.ClassCastException ex) {
                       System.out.println("Corrupt Database View for targetClass:   " + targetClass);
                       System.out.println("   attributeName: " + attributeName);
                     }
		     String alias1 = aliasDescriptor.getTableAlias();
		     if (alias != null) {
		        xBuffer.append(alias);
		        if (this.isUseViewTableAlias() && !alias1.equals("A") ) {
			   xBuffer.append(alias1);
		        }
		        xBuffer.append('.');
		     }
		     // Same suffix rule as above, but only this attribute's own view-alias flag is
		     // consulted.
		     if (!this.isUseViewTableAlias() && !alias1.equals("A") && (this.getViewTableAlias() != null)){
		        xBuffer.append(aliasDescriptor.getBaseColumnName()+alias1);
		     }
		     else {
			xBuffer.append(aliasDescriptor.getBaseColumnName());
		     }
	       }

	       isNameKnown = true;
	    }
	 } else {
	    String colname = DatabaseInfoUtilities.getPersistableColumnName(targetClass,
								      attributeName);
	    if (alias != null) {
	       xBuffer.append(alias).append('.');
	    }

	    xBuffer.append(colname);
	    isNameKnown = true;
	 }
      } catch (WTIntrospectionException we) {
	 throw new QueryException(we);
      } catch (PersistenceException e2) {
		throw new QueryException(e2);
      } finally {
	  // The "(+)" outer-join marker is added in finally, but only once a name has been built. If
	  // an exception escapes, the buffer is discarded anyway.
	  if (isNameKnown && isOuterJoin)  {
	      xBuffer.append("(+)");
	  }
      }

      return (isNameKnown ? xBuffer.toString() : null);
   }

   public List getClassAttributes() {
      // A single-element list holding this attribute.
      List listAttributes = new ArrayList(1);

      listAttributes.add(this);

      return listAttributes;
   }

   /**
    * Reads the fields in exactly the order writeExternal writes them.
    */
   private boolean readVersion_6853772106295659905L(ObjectInput input, long versionUID, boolean skipEtableVersion)
   throws IOException, java.lang.ClassNotFoundException {

      this.alias = (String) input.readObject();
      this.attributeName = (String) input.readObject();
      this.columnAlias = (String) input.readObject();
      this.correlated = input.readBoolean();
      this.correlatedTable = (TableExpression) input.readObject();
      this.targetClass = (java.lang.Class) input.readObject();
      this.useExplicitAlias = input.readBoolean();
      this.useViewTableAlias = input.readBoolean();
      this.viewTableAlias = (String) input.readObject();
      this.viewTableClass = (java.lang.Class) input.readObject();

      return true;
   }


   /**
    * The alias is looked up in alias_names, falling back to index 0 when absent. If the class is
    * auto-navigated, its table alias picks the matching class from the view's class list. With
    * duplicate aliases the last match wins, since the loop does not break.
    */
   public Class getActualTargetClass(Vector tableInfos, Vector alias_names) throws WTException {
	   Class classToQuery = null;
	   AliasDescriptor aliasDescriptor = null;
	   if(tableInfos != null && alias_names != null) {
		   // view attribute
		   int clsCount = alias_names.size();
		   int ndx = 0;
		   for (int j = 0; j < clsCount; ++j) {
			   if (alias.equals((String) alias_names.elementAt(j))) {
				   ndx = j;
				   break;
			   }
		   }
		   classToQuery = ((ClassInfo)tableInfos.elementAt(ndx)).getBusinessClass();
	   }
	   else {
		   // doesn't belong to a view
		   classToQuery = this.getTargetClass();
	   }

	   // now check if we need to replace the class to query with one in the class/list in the view
	   aliasDescriptor = getAliasDescriptor(classToQuery);
	   if (aliasDescriptor != null) { // class inside the view

		   String tblAlias = aliasDescriptor.getTableAlias();
		   DatabaseViewInfo dvi = (DatabaseViewInfo)DatabaseInfoUtilities.getValidTableInfo(classToQuery);
		   ClassInfo[] classList = dvi.getClasses();
		   String[] tblAliasList = dvi.getTableAliases();

		   for (int k = 0; k < tblAliasList.length; k++) {
			if(tblAlias.equals(tblAliasList[k])) {
			   classToQuery = classList[k].getBusinessClass();
			}
		   }

	   }
	   return classToQuery;
   }

/**
 * When the targetClass is in a View, you need to get the table alias that it uses in the view definition.
 * The actual table to query can be this tableAlias or another table where the row needs to be located.
 * @param tableInfos a single entry for the ClassTableExpression whose alias is the one found in this.alias
 * @param alias_names the single table alias found in this.Alias.
 */
	public String getTableAliasInView(Vector tableInfos, Vector alias_names) throws WTException {
	// Returns null when the class is not auto-navigated, meaning no table alias in a view.
	String tblAliasInView = null;
		Class classToQuery=null;
		AliasDescriptor aliasDescriptor = null;
		if(tableInfos != null && alias_names != null) { // view attribute
			int clsCount = alias_names.size();
			int ndx = 0;
			for (int j = 0; j < clsCount; ++j) {
				if (alias.equals((String) alias_names.elementAt(j))) {
					ndx = j;
					break;
				}
			}
			classToQuery = ((ClassInfo)tableInfos.elementAt(ndx)).getBusinessClass();
		} else {
			classToQuery = this.getTargetClass();   // doesn't belong to a view
		}

	 // now check if we need to replace the class to query with one in the class/list in the view
		aliasDescriptor = getAliasDescriptor(classToQuery);
		if (null != aliasDescriptor) { // class inside the view
			tblAliasInView = aliasDescriptor.getTableAlias();
		}
		return tblAliasInView;
	}

   public String getActualTableAlias(Vector tableInfos, Vector alias_names) throws WTException {
	   String candidateTblAlias = alias; // start with this attribute's from alias
	   String tblAliasInView = getTableAliasInView(tableInfos, alias_names);
	   // Table alias "A" leaves the from alias unchanged. Any other is appended: "A0" with "B"
	   // gives "A0B".
	   if (null != tblAliasInView && !tblAliasInView.equals("A")) { // class inside the view
		candidateTblAlias += tblAliasInView;
	   }
		return candidateTblAlias;
	}


/**
 * The query may specify an attribute "thePersistInfo.theObjectIdentifier.classname".
 * If this is attribute to query on, and the tableExpressions contains only one ClassTableExpressions,
 * at the index of the attribute alias, then we can see if the objects of that classtable may be only of
 * the type defined in the classtable target class.
 * @param tableInfos vector of TableExpressions that are located in the FROM clause.
 * @param alias_names vector of the alias objects in the tableInfos vector.
 * return the SQL fragment that is a string constant, in SQL format, that has the full className of the TableInfo classTable.
 */
   public String getClassnameConstant(Vector tableInfos, Vector alias_names) throws WTException {
		String className = null;

		// A constant is built only when there is exactly one table expression and the attribute is
		// the classname attribute; otherwise null is returned.
		int clsCount = (null == tableInfos) ? 0 : tableInfos.size();
		if ((clsCount == 1) && (attributeName.equals("thePersistInfo.theObjectIdentifier.classname"))){
			int ndx=-1;
			if(alias_names != null && tableInfos != null) { // view attribute
				// indexOf gives -1 when the alias is absent, and the bounds check below then
				// leaves className null.
				ndx = alias_names.indexOf(alias);
			}
			if((ndx >= 0) && (ndx < clsCount)) {
				TableExpression te = (TableExpression)tableInfos.get(ndx);
				if (te instanceof ClassTableExpression) {
					Class clazzToQuery = (null == te) ? null : te.getTableClass();
					className = (null == clazzToQuery) ? null : clazzToQuery.getName();
					if(className != null) {
						// The class name is quoted as an SQL string literal, e.g. 'a.b.Foo'.
						// Without a column alias it is followed by the persistable column name, so
						// the constant stands in under that column's name.
						StringBuilder s = new StringBuilder();
						s.append('\'');
						s.append(className);
						s.append('\'');
						if(this.columnAlias == null) {
							s.append(' ');
							s.append(DatabaseInfoUtilities.getPersistableColumnName(this.targetClass, this.attributeName));
						}
						className = s.toString();
					}
				}
			}
		}
		return className;
	}

   /**
    * Returns the column expression of this attribute, or null if it cannot be built.
    *
    * @return java.lang.String
    */
   public java.lang.String toString() {
      try {
	 // Built with no table expressions or aliases, so only this attribute's own alias is
	 // available. A QueryException is printed and null returned.
	 String attrexpr = getExpression(false, null, null, false);

	 return attrexpr;
      } catch (QueryException e) {
	 e.printStackTrace();
	 return null;
      }
   }

   // -- private methods.

   /**
    * Returns the alias descriptor of this attribute when the class is auto-navigated, otherwise null.
    */
   private AliasDescriptor getAliasDescriptor(Class clazz) throws WTException {
	   AliasDescriptor aliasDescriptor = null;
	   // Whether the class is auto-navigated is checked on the given class, or on targetClass when
	   // it is null. The descriptor itself is always looked up on targetClass.
	   if (DatabaseInfoUtilities.isAutoNavigate(WTIntrospector.getClassInfo( (null == clazz) ? targetClass : clazz))) { // there is a ColumnDescriptor, get the tableAlias
		   aliasDescriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(targetClass, attributeName);
	   }
	   return aliasDescriptor;
   }

   /**
    * Validates the attributeName and targetClass using PM helper.
    */
   private boolean validate(Class cls, String attName)
      throws WTException {
      // A null class or a null name counts as valid and skips the descriptor lookup. This is what
      // lets the two-argument constructor set the class before the name.
      boolean valid = true;

      if (attName != null && cls != null) {
	 ColumnDescriptor desc =  DatabaseInfoUtilities.getPersistableColumnDescriptor(cls, attName);

	 valid = (desc != null);
      }
      return valid;
   }
}
