/*
 * Gives every persistable deliverable subject a name, which is its display identifier localized to
 * the current session locale. The default getName casts the implementing object to WTObject, so
 * implementers must be WTObject subclasses, and passes it to the static helper.
 */
package wt.projmgmt.deliverable;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import org.apache.log4j.Logger;

import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.util.WTException;

@GenAsPersistable
public interface SubjectOfDeliverable extends _SubjectOfDeliverable {
	Logger logger = LogR.getLogger(SubjectOfDeliverable.class.getName());
	
	static String getDisplayIdentifier(WTObject object){
		String name = "";
		// A WTException is logged at debug level and the name stays an empty string.
		try {
			name = object.getDisplayIdentifier().getLocalizedMessage(SessionHelper.getLocale());
		} catch (WTException e) {
			logger.debug("Exception occured while retrieving name of the subject.");
			e.printStackTrace();
		}
		return name;
	}
	
	default String getName() {
		return getDisplayIdentifier((WTObject)this);
	};
}
