package wt.quality;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.change2.Changeable2;
import wt.inf.container.WTContained;
import wt.type.Typed;
import wt.vc.VersionReference;

/**
 * <code>Prediction</code> is a typed, contained object that may be linked to
 * a Changeable2 object that is its subject.
 */

@GenAsPersistable(interfaces = { WTContained.class, Typed.class,
		PolicyAccessControlled.class, AdHocControlled.class }, foreignKeys = { @GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "subject", referenceType = VersionReference.class, supportedAPI = SupportedAPI.PUBLIC, cascade = false, type = Changeable2.class, constraints = @PropertyConstraints(required = false), columnProperties = @ColumnProperties(persistent = true), javaDoc = "Subject of the Prediction Object."), myRole = @MyRole(name = "PredictionSubject", supportedAPI = SupportedAPI.PUBLIC, cascade = false)) })
public interface Prediction extends wt.quality._Prediction {

}
