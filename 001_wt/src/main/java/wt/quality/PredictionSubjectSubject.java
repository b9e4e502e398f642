/*
 * Models the link from a Prediction (role A) to its Changeable2 subject (role B), which may be
 * absent and is held through a version reference. The annotation stores the link on the Prediction
 * table, with the Prediction as the owning role. Callers build links through the static factory
 * rather than the constructor.
 */
package wt.quality;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.change2.Changeable2;
import wt.util.WTException;
import wt.vc.VersionForeignKeyLink;
import wt.vc.VersionReference;

@GenAsBinaryLink(
        superClass = VersionForeignKeyLink.class,
        roleA = @GeneratedRole( name = "PredictionSubject", type = Prediction.class, supportedAPI = SupportedAPI.PUBLIC),
        roleB = @GeneratedRole( name = "subject", cardinality = Cardinality.ZERO_TO_ONE, columnProperties = @ColumnProperties(),
        	referenceType = VersionReference.class, 
        	type = Changeable2.class, 
        	javaDoc = "Subject of the Prediction Object.",
        	supportedAPI = SupportedAPI.PUBLIC), 
        tableProperties = @TableProperties( tableName = "Prediction"), 
        myRoleIsRoleA = true)

public class PredictionSubjectSubject extends _PredictionSubjectSubject
        implements Externalizable
{
    /*  Creates a link between the given prediction and its subject  */
    public static PredictionSubjectSubject newPredictionSubjectSubject(Prediction roleAObject, Changeable2 roleBObject) throws WTException {
        PredictionSubjectSubject instance = new PredictionSubjectSubject();
        // Both objects go to the inherited initialize right after construction, so callers get a
        // link with its two ends already supplied.
        instance.initialize(roleAObject, roleBObject);
        return instance;
    }

	// Java serialization version, separate from the externalization version that the superclass
	// writes and checks in its stream form.
	static final long serialVersionUID = 1;
}
