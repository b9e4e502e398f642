package wt.viewmarkup;

/**
 * The string constants below are the property keys for the matching accessors. MARK_UP_TYPE is
 * capitalised, unlike the other three.
 */
public interface _MarkUp extends wt.content.FormatContentHolder, wt.locks.Lockable, wt.change2.SupportingMaterial, wt.ufid.Federatable, wt.filter.NavigationCriteriaOwner {		

/**
       *  key for description field
       */
   String DESCRIPTION = "description";
   
	/**
       *  key for addition Info field
       */
   String ADDITIONAL_INFO = "additionalInfo";
   
	/**
       * key for "name" property.
       */
   String NAME = "name";
   
   /**
    * for which kind of markUp this is being created.
    */
   String MARK_UP_TYPE="MarkUpType";


   String getDescription();

   void setDescription(String value)
   throws wt.util.WTPropertyVetoException;

   String getAdditionalInfo();

   void setAdditionalInfo(String value)
   throws wt.util.WTPropertyVetoException;

   String getName();

   void setName(String value)
   throws wt.util.WTPropertyVetoException;

  
  /**
   * Tells which kind of markup this is; the values come from MarkUpType.
   */
  MarkUpType getMarkUpType();

   void setMarkUpType(MarkUpType value)
   throws wt.util.WTPropertyVetoException;


       
   
}
