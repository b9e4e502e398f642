package wt.part;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;
import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.doc.WTDocumentMaster;
import wt.esi.Releasable;
import wt.fc.archive.Archiveable;
import wt.iba.value.AttributeContainer;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.vc.struct.IteratedReferenceLink;

/**
 * Represents a binary associative  relationship (an edge in the graph) between a 
 * <code>wt.part.WTPart</code> and a <code>wt.doc.WTDocumentMaster</code>.
 * 
 *
 */
@GenAsBinaryLink(
		superClass = IteratedReferenceLink.class,
		interfaces = {AssociationConstrainable.class,
                      Releasable.class,
                      Archiveable.class,
                      WTPartDocumentLink.class,
                      Typed.class,
                      WTPartReferenceLinkTypeInterface.class},
		versions = {
                641663925406538991L,
			    7065395693091961025L
          },
    roleA =  @GeneratedRole(
    		                name="referencedBy",
    		                 type=WTPart.class,
    		                 cardinality = Cardinality.ONE_TO_MANY,
    		                 supportedAPI = SupportedAPI.PUBLIC
    		                 ),
    roleB = @GeneratedRole(
    		                name="references",
    		                type=WTDocumentMaster.class,
    		                cardinality = Cardinality.ONE_TO_MANY,
    		                supportedAPI = SupportedAPI.PUBLIC,
    		                owner=false),
    tableProperties = @TableProperties(tableName="WTPartReferenceLink", oracleTableSize = OracleTableSize.HUGE )		                
)

public class WTPartReferenceLink extends _WTPartReferenceLink {
  //-------------------------------------------------------------------------
  //         public static final class variables
  //------------------------------------------------------------------------
  static final long serialVersionUID = 1L;
  /**
   * Role A Object Constant
   * Used by findLinks() methods to indicate that the query is for links
   * to a particular reference object (a part iteration).
   **/
  public static final String ROLE_AOBJECT_ROLE = "roleAObject";
  /**
   * Role B Object Constant
   * Used by findLinks() methods to indicate that the query is for links
   * to a particular reference object (a wtdocument or change request
   * iteration).
   **/
  public static final String ROLE_BOBJECT_ROLE = "roleBObject";
  
  /**
   * All roles Constant.
   * Value: "ALL"
   **/
  public static final String ALL_ROLES = "ALL";
  
  /**
   * Both roles Constant.
   * Value: "BOTH"
   **/
  public static final String BOTH_ROLES = "BOTH";
  
  /**
   * Role A Object Reference Constant
   * Used by findLinks() methods to indicate that the query is for links
   * to a particular reference object (a part iteration).
   **/
  public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
  
  /**
   * Role B Object Reference Constant
   * Used by findLinks() methods to indicate that the query is for links
   * to a particular reference object (a wtdocument or change request or
   * its master).
   **/
  public static final String ROLE_BOBJECT_REF = "roleBObjectRef";
  
 
  /**
   * Constructs and returns a new link to the specified part from the specified 
   * document master.
   * @param part The part
   * @param document The document
   *  
   **/
  public static WTPartReferenceLink newWTPartReferenceLink(WTPart part, WTDocumentMaster document)throws WTException
  {
    // The part fills role A (referencedBy) and the document master fills role B (references).
    WTPartReferenceLink link = new WTPartReferenceLink();
    link.initialize(part, document);
    return link;
  }
  
  /**
   * Returns the type definition info for this instance.
   *
   * @return The type definition info for this instance; <BR><CODE>null</CODE> in
   *         the default implementation.
   *
   */
  @Override
  public TypeDefinitionInfo getTypeDefinitionInfo() {
	    // The typing methods below are defaults. They return null or do nothing, so any real type
	    // data comes from overriding them.
	    return null;
	  }

	  /**
	   * Sets the value of the specified attribute; does nothing in the
	   * default implementation.
	   *
	   * @param attId The attribute identifier.
	   *
	   * @param value The new value for the attribute.
	   **/
	  @Override
	  public void setValue(String attId, String value)  {
	    // The value is ignored, so later reads of it see no change.
	    return;
	  }

	  /**
	   * Returns the value of this attribute container.
	   *
	   * @return <CODE>null</CODE> in the default implementation.
	   **/
	  @Override
	  public Object getValue()  {
	    Object retVal = null;

	    return retVal;
	  }

	  /**
	   * Returns the Flex type string representing the type definition
	   *
	   * @return The Flex type string representing the type definition; <BR><CODE>null</CODE>
	   *         in the default implementation.
	   *
	   */
	  @Override
	  public String getFlexTypeIdPath() {
	    String flexTypeIdPath = null;

	    return flexTypeIdPath;
	  }
	  
  /**
   * Reads the version <code>641663925406538991L</code>
   * from <code>ObjectInput</code> for deserialization.
   *  
   */
  boolean readVersion641663925406538991L(ObjectInput input, long version, boolean isOriginalPersistent) throws IOException, ClassNotFoundException {
    // Superclass fields are read first, and only for streams that are not original-persistent; the
    // order must match the writer.
    if (!isOriginalPersistent)
    {
      super_readExternal_WTPartReferenceLink(input);
    }
    this.typeDefinitionReference = ((TypeDefinitionReference)input.readObject());
    // PDS input stops after typeDefinitionReference. The attribute container is read only from
    // other streams.
    if ((input instanceof PDSObjectInput))
    {
      return true;
    }
    this.theAttributeContainer = ((AttributeContainer)input.readObject());
    return true;
  }
  
  /**
   * Reads the version <code>7065395693091961025L</code>
   * from <code>ObjectInput</code> for deserialization.
   * Nothing was added in this version. This load routine
   * simply gets the old data.
   *  
   */
  boolean readVersion7065395693091961025L(ObjectInput input, long version, boolean isOriginalPersistent) throws IOException, ClassNotFoundException {
    // This version added no fields of its own, so for original-persistent input nothing is read.
    if (isOriginalPersistent)
    {
      return true;
    }
    // Only the inherited fields are restored here.
    super_readExternal_WTPartReferenceLink(input);
    return true;
  }

}
