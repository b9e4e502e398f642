/*
 * Builds the SQL select column lists and table aliases for an item that is read through a view
 * class rather than its own class. The builder stores a view class and an optional view table
 * alias. It writes both after a version id and the superclass data, and it reads older stream
 * layouts by version id. getClassInfo checks that the queried business class can be assigned to
 * the view class and caches the view's ClassInfo. buildSQLSelect picks one of four column loops,
 * depending on whether a view table alias is set and whether the class auto-navigates.
 */
package wt.pds;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The persistable view item builder construct the SQL clauses needed
 * to retrieve properties of a wt.fc.PersistableView.
 */
public class PersistableViewItemBuilder extends PersistableItemBuilder implements Externalizable {

	private final static String RESOURCE = "wt.pds.pdsResource";
	private final static String CLASSNAME = PersistableViewItemBuilder.class.getName();
	private Class viewClass;
	/**
	 * Filled lazily by getClassInfo and reset by setViewClass. Being transient, it is not
	 * serialized and is rebuilt on first use after reading.
	 */
	private transient ClassInfo viewClassInfo = null;
	private String viewTableAlias;

	static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 6721858857243775102L;

	  // Version of the older externalized form
      protected static final long OLD_FORMAT_VERSION_UID = 1128781024750631424L;

	  public void writeExternal(ObjectOutput output) throws IOException {
			// The version id goes first so readVersion can choose a layout. The order after it,
			// superclass data then viewClass then viewTableAlias, must match
			// readVersion6721858857243775102L.
			output.writeLong(EXTERNALIZATION_VERSION_UID);
			super.writeExternal(output);
      		output.writeObject(viewClass);
      		output.writeObject(viewTableAlias);
	  }

	  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            long versionID = input.readLong(); 
            readVersion(this, input, versionID, false, false);
	  }

	  protected boolean readVersion(PersistableViewItemBuilder child, ObjectInput input, long versionID, boolean buildHashCodes, boolean newHashCode) throws IOException, ClassNotFoundException {
		 boolean loaded = true;

		 if (versionID == EXTERNALIZATION_VERSION_UID) {
		   loaded = readVersion6721858857243775102L(input, versionID, newHashCode);
	     }
		 // maintain compatibility with old externalized forms
		 else {
		   // Any id other than the current one goes here, including ids that belong to the
		   // superclass layout.
		   loaded = readOldVersion(input, versionID, buildHashCodes, newHashCode);
           if (input instanceof PDSObjectInput) {
             // An object read from the database in an old format is requested
             // to be written back so it is stored in the current version.
             EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		   }
		 }		 
		   
		 return loaded;
	  }
	  
	  private boolean readOldVersion(ObjectInput input, long versionID, boolean buildHashCodes, boolean newHashCode) throws IOException, ClassNotFoundException {
	    boolean loaded = true;
	    // This older layout holds only the two fields, with no superclass data in front of them.
	    if (versionID == OLD_FORMAT_VERSION_UID) {
		  viewClass = (Class) input.readObject();
		  viewTableAlias = (String) input.readObject();
	    } else {
		  // failed to recognize the version.  Try to call super anyway.
		  if (newHashCode) {
			// newHashCode is true only on the recursive call below, so a second unknown id fails
			// here instead of recursing again.
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID="
			  + versionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		  }
		  else {
			// The id is handed to the superclass as its own version. If that read succeeds, a
			// second long follows in the stream and is read with newHashCode true. The
			// current-format reader then skips super.readExternal, because the superclass data has
			// already been consumed. For example, the stream
			// [superVersion][superData][EXTERNALIZATION_VERSION_UID][viewClass][alias] is read in
			// exactly that order.
			loaded = super.readVersion(this, input, versionID, false, false);
		    if (loaded && !buildHashCodes && (versionID != -8039357148050499710L)) {
			  // Old forms carry a following version ID; read the data of that version
			  long nextVersionID = input.readLong();
			  readVersion(this, input, nextVersionID, false, true);
		    }
		  }
      }
      return loaded;
	}
	   
      public Class getViewClass() { return viewClass; }

      /**
       * Validation runs before assignment, so a rejected null leaves the old class and cached info
       * in place.
       */
      public void setViewClass(Class value) throws WTPropertyVetoException {
          viewClassValidate(value);
          viewClass = value;
		  viewClassInfo = null;
      }

      private void viewClassValidate(Class value) throws WTPropertyVetoException {
		  if (value == null) {
			  Object args[] = { new PropertyDisplayName(CLASSNAME, "viewClass") };
			  // The veto event carries the current viewClass as the old value and the rejected
			  // null as the new one.
			  throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", args,
					  new PropertyChangeEvent(this, "viewClass", viewClass, value));
		  }
      }

	  public String getViewTableAlias() { return viewTableAlias; }

	  protected ClassInfo getClassInfo(Vector baseTableAliases) throws WTException {
		  ClassInfo classInfo = super.getClassInfo(baseTableAliases);
		  // For example, if the query resolves to a business class that is neither the view class
		  // nor a subclass of it, this throws with message key "15".
		  if (!viewClass.isAssignableFrom(classInfo.getBusinessClass())) {
			  Object args[] = { classInfo.getClassname(), viewClass.getName() };
			  throw new PersistenceException(RESOURCE, "15", args);
		  }
		  // Once filled, the cached info is returned on later calls until setViewClass resets it.
		  if (viewClassInfo == null) {
	        viewClassInfo = WTIntrospector.getClassInfo(viewClass);
		  }
		  return viewClassInfo;
	  }

	  public PersistableViewItemBuilder(){
              super(); 
      }
      
      public PersistableViewItemBuilder(int classIndex, Class viewClass) throws WTPropertyVetoException {
          super(classIndex);
          setViewClass(viewClass);
      }

	  /**
	   * Timestamps are selected as a plain column of the given alias.
	   */
	  protected void buildTimestampSelect(String tableAlias, String column, StringBuffer buffer)
		  throws PersistenceException {
		  buildColumnSelect(tableAlias, column, buffer);
	  }

	  /**
	   * The classname column is likewise selected as a plain column, and classInfo is not used.
	   */
	  protected void buildClassnameSelect(String tableAlias, String column, ClassInfo classInfo, StringBuffer buffer)
		  throws PersistenceException {
		  buildColumnSelect(tableAlias, column, buffer);
	  }

      public PersistableViewItemBuilder(int classIndex, Class viewClass, String viewTableAlias) throws WTPropertyVetoException {
          super(classIndex);
          setViewClass(viewClass);
		  // The alias is not validated and may be null, in which case this instance behaves like
		  // the two-argument form.
		  this.viewTableAlias = viewTableAlias;
      }

	  private boolean readVersion6721858857243775102L(ObjectInput input, long versionID, boolean newHashCode) throws IOException, ClassNotFoundException {
		  // When true, the superclass data was already read by readOldVersion before this call.
		  if (!newHashCode) {
			  super.readExternal(input);
		  }
		  viewClass = (Class) input.readObject();
		  viewTableAlias = (String) input.readObject();
		  return true;
	  }

	/**
	 * Static, so every instance of this class shares the one map that getSQLMap returns.
	 */
	private static final HashMap SQL_MAP = new java.util.HashMap();

	/**
	 * Retrieve the SQL Map of this builder
	 */
	protected Map getSQLMap() {
		return SQL_MAP;
	}

	/**
         * Builds the select clause of the SQL statement necessary to retrieve
         * this item from the database.
         *
         * @param fields The fields of this item.
         * @param classInfo The class info of this item.
         * @param classAlias The alias of the class table of this item.
         * @param buffer the buffer to which the class alias is appended
         */
        protected void buildSQLSelect(ColumnDescriptor[] fields, ClassInfo classInfo, String classAlias, StringBuffer buffer)
	  	throws PersistenceException {
		  String aliasName;
		  boolean addComma = false;
 		  boolean autoNavigate = DatabaseInfoUtilities.isAutoNavigate(classInfo);
		  boolean isBaseTable = DatabaseInfoUtilities.isBaseTable(classInfo);
		  // With no view alias, every field is selected and a comma is placed between each pair.
		  // All four loops read fields[0] before any length check, so fields must hold at least
		  // one entry.
		  if (viewTableAlias == null || viewTableAlias.length() == 0) {
			  if (autoNavigate) {
		          for (int i = 0; true;) {
                      // In auto-navigate mode every field is cast to AliasDescriptor, so any other
                      // descriptor type throws ClassCastException.
                      AliasDescriptor alias = (AliasDescriptor) fields[i];
					  if (fields[i].getName().equals("thePersistInfo.theObjectIdentifier.classname")) {
                          aliasName = DatabaseInfoUtilities.getValidColumnName(fields[i], true);
                          buildClassnameSelect(classAlias, aliasName, classInfo, buffer);
                      }else{
						  buildColumnSelect(classAlias, alias, buffer);
					  }
					  if( ++i < fields.length){
						  buffer.append(',');
					  }else{
						  break;
					  }
				  }
			  } else {
                  for (int i = 0; true;) {
                      // Column names here depend on whether the class maps to a base table, unlike
                      // the other loops, which pass true.
                      aliasName = DatabaseInfoUtilities.getValidColumnName(fields[i], isBaseTable);
                      if (fields[i].getName().equals("thePersistInfo.theObjectIdentifier.classname")) {
                          buildClassnameSelect(classAlias, aliasName, classInfo, buffer);
                      }else{
                          buildColumnSelect(classAlias, aliasName, buffer);
                      }
                      if( ++i < fields.length){
                          buffer.append(',');
                      }else{
                          break;
                      }
                  }
              }
		  }
		  else {
              
            
              if (autoNavigate) {
			  	// With a view alias, only fields whose own table alias is "A" are selected. The
			  	// classname field is selected only when the view alias itself is "A". addComma
			  	// records whether a column has already been written, so commas fall only between
			  	// columns that were emitted. The result may be empty.
			  	for (int i = 0; true;) {
				    AliasDescriptor alias = (AliasDescriptor) fields[i];
                    String fieldTableAliasName = alias.getTableAlias();
                    // Only columns of the "A" table alias are selected
					if (fields[i].getName().equals("thePersistInfo.theObjectIdentifier.classname")) {
						if (viewTableAlias.equals("A")) {
							if( addComma ){
								buffer.append(',');
							}
							addComma = true;
							aliasName = DatabaseInfoUtilities.getValidColumnName(fields[i], true);
							buildClassnameSelect(classAlias, aliasName, classInfo, buffer);
						}
					  } else if (fieldTableAliasName.equals("A")) {
						if( addComma ){
							buffer.append(',');
						}
						addComma = true;
						buildColumnSelect(classAlias, alias, buffer);
					  }
				  if( ++i < fields.length){
					  continue;
				  }else{
					  break;
				  }
				  
			  }
			  } else {

				for (int i = 0; true;) {
				  // Without auto-navigation, every field is still selected despite the view alias,
				  // and addComma places the commas.
				  aliasName = DatabaseInfoUtilities.getValidColumnName(fields[i], true);
				  if (fields[i].getName().equals("thePersistInfo.theObjectIdentifier.classname")) {
					if( addComma ){
					  buffer.append(',');
					}
					addComma = true;
					buildClassnameSelect(classAlias, aliasName, classInfo, buffer);
				  } else {
					if( addComma ){
					  buffer.append(',');
				  }
				  addComma = true;
				  buildColumnSelect(classAlias, aliasName, buffer);
				  }
				  if( ++i < fields.length){
					  continue;
				  }else{
					  break;
				  }
				  
				}
			  }
		  }
	  }

	  protected String getAlias(Vector baseTableAliases) {
		  if (baseTableAliases == null) {
			  return null;
		  }
		  // getClassIndex must be a valid index into baseTableAliases.
		  String classAlias = (String) baseTableAliases.elementAt(getClassIndex());
		  // For example, with a base alias "A0": a view alias of null or "A" yields "A0", while
		  // "B" yields "A0B". A null vector yields null.
		  if (viewTableAlias == null || viewTableAlias.equals("A")) {
			  return classAlias;
		  }
		  else {
			  return classAlias + viewTableAlias;
		  }
	  }

}
