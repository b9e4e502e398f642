/*
 * Declares, through annotations, a persistable record that ties an assembly part to a child part
 * master and carries three values: a source identification, a CAD-synchronized state and an
 * occurrence identifier. New instances come from the static factory, which constructs the object
 * and then runs initialize.
 */
package wt.part.build;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.build.BuildReference;
import wt.fc.InvalidAttributeException;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;

/**
 * Serialization is externalizable. cadSynchronized starts from the DBRCADSynchronized default, is
 * required and has an upper limit of 30, and its setter declares no checked exceptions.
 * usesOccurrenceIdentifier is an indexed long. Both foreign keys are required, and only the child
 * part master role is marked to cascade.
 */
@SuppressWarnings("UnusedDeclaration")
@GenAsPersistable(
     serializable = Serialization.EXTERNALIZABLE_BASIC,
         properties = {
        @GeneratedProperty(name = "sourceIdentification", type = BuildReference.class,
                           columnProperties = @ColumnProperties(
                                   columnName = "C")),

                    @GeneratedProperty(name = "cadSynchronized", type = DBRCADSynchronized.class,
                            initialValue = "DBRCADSynchronized.getDBRCADSynchronizedDefault()",
                            supportedAPI = SupportedAPI.PUBLIC, 
							accessors = @PropertyAccessors(
									setExceptions = {}  ), 
							constraints = @PropertyConstraints( 
									upperLimit = 30, required = true )),


        @GeneratedProperty(name = "usesOccurrenceIdentifier", type = long.class, javaDoc = "This identifier is used to record what occurrence this DeletedBuildReference is for.", columnProperties = @ColumnProperties(index = true), supportedAPI = SupportedAPI.PUBLIC)
    },
         foreignKeys = {
        @GeneratedForeignKey(myRole = @MyRole(name = "deletedBuildReference"),
                             foreignKeyRole = @ForeignKeyRole(name = "parentAssembly", 
															  type = WTPart.class, 
															  constraints = @PropertyConstraints( required = true )), 
                             myRoleIsRoleA = false),
                                   
        @GeneratedForeignKey(myRole = @MyRole(name = "deletedBuildReference", 
											  cascade = true), 
                             foreignKeyRole = @ForeignKeyRole(name = "childPartMaster",
                                                              type = WTPartMaster.class, 
															  constraints = @PropertyConstraints( required = true )),
                             myRoleIsRoleA = false)})
public class DeletedBuildReference extends _DeletedBuildReference {
	
	static final long serialVersionUID = 1L;

	// Use this rather than the constructor so that initialize runs before the object is returned;
	// a WTException from initialize aborts creation.
	public static DeletedBuildReference newDeletedBuildReference()  throws WTException {
         DeletedBuildReference deletedbuildreference = new DeletedBuildReference();
         deletedbuildreference.initialize();
         return deletedbuildreference;
    }

    // Called once by the factory, right after construction. It sets nothing here, but overrides
    // may throw WTException to stop creation.
    protected void initialize() throws WTException {
    }

    @Override
    public String getIdentity() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }



	// Declares InvalidAttributeException but performs no checks, so every attribute combination
	// passes here.
	public void checkAttributes() throws InvalidAttributeException
	{

	}


}
