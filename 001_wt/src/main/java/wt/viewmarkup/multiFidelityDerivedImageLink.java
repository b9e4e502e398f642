/*
 * Declares the concrete link class through an annotation: a binary link over ForeignKeyLink in
 * table "Fidelity", with a cascading Fidelity role A and exactly one MultiFidelityDerivedImage as
 * role B, held in column multiFidelityDerivedImageReference.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.fc.ForeignKeyLink;
import wt.util.WTException;

@GenAsBinaryLink
  (
   superClass=ForeignKeyLink.class,
   tableProperties=@TableProperties(tableName="Fidelity"),
   
   myRoleIsRoleA=true,
   roleA=@GeneratedRole(
     type=Fidelity.class,
     name=_multiFidelityDerivedImageLink.FIDELITY_ROLE,
     cascade=true),

   roleB=@GeneratedRole(
     type=MultiFidelityDerivedImage.class,
     name=_multiFidelityDerivedImageLink.MULTI_FIDELITY_DERIVED_IMAGE_ROLE,
     cardinality=Cardinality.ONE,
     columnProperties=@ColumnProperties(
       columnName="multiFidelityDerivedImageReference"))                 
  )

public class multiFidelityDerivedImageLink
  extends _multiFidelityDerivedImageLink
  implements Externalizable
{
  static final long serialVersionUID = 1;

  // Builds the link with the no-argument constructor, then initializes both roles. A WTException
  // from initialize propagates, and no instance is returned.
  public static multiFidelityDerivedImageLink newmultiFidelityDerivedImageLink(Fidelity myRoleA, MultiFidelityDerivedImage myRoleB) throws WTException{
    multiFidelityDerivedImageLink instance = new multiFidelityDerivedImageLink();
    instance.initialize(myRoleA, myRoleB);
    return instance;
  }   
}
