/*
 * Builds a display label for a workflow assignment subject. It takes the object's display
 * identity, localized to the session locale, and appends a name found by testing a fixed chain of
 * types, unless that name already appears in the identity after a comma.
 */
package wt.workflow.delegate;

import wt.epm.EPMDocument;
import wt.fc.WTObject;
import wt.identity.IdentityFactory;
import wt.maturity.PromotionNotice;
import wt.util.WTException;

/**
 * <p>This class contains a default implementation for AssignmentSubjectNameDelegate.
 */
public class DefaultAssignmentSubjectNameDelegate implements AssignmentSubjectNameDelegate{

	public DefaultAssignmentSubjectNameDelegate() {
		super();		
	}

	
	/**
	 * This method returns a name/DisplayIdentity of a nameable "object".
	 * @param object the assignment subject
	 */
	@Override
	public String getAssignmentSubject(WTObject object) throws WTException {
		String subjectDisplayName = "";

		// Stays null when the object matches none of the tested types, and then the label is the
		// display identity alone.
		String objName = null;
		// The tests run top to bottom and the first match wins, so an object of several listed
		// types gets its name from the earliest branch.
		if ( object instanceof wt.part.WTPart ) {
		    objName = ((wt.part.WTPart)object).getName();
		}
		else if ( object instanceof wt.doc.WTDocument ) {
		    objName = ((wt.doc.WTDocument)object).getName() ;
		}
		else if ( object instanceof EPMDocument ){		  
		    objName = ((EPMDocument)object).getName();
		}

		else if ( object instanceof wt.pdmlink.PDMLinkProduct ){
		    objName = ((wt.pdmlink.PDMLinkProduct)object).getName();
		}
		else if ( object instanceof wt.inf.library.WTLibrary ){		
		    objName = ((wt.inf.library.WTLibrary)object).getName();
		}
		else if ( object instanceof wt.change2.WTChangeIssue ){		    
		    objName = ((wt.change2.WTChangeIssue)object).getName();
		}
		else if ( object instanceof wt.change2.WTChangeOrder2 ){
		    objName = ((wt.change2.WTChangeOrder2)object).getName();
		}
		else if ( object instanceof wt.change2.WTChangeRequest2 ){
		    objName = ((wt.change2.WTChangeRequest2)object).getName();
		}
		else if ( object instanceof wt.change2.WTChangeActivity2 ){		    
		    objName = ((wt.change2.WTChangeActivity2)object).getName();
		}
		else if ( object instanceof wt.change2.WTChangeProposal ){		    
		    objName = ((wt.change2.WTChangeProposal)object).getName();
		}
		else if ( object instanceof wt.change2.WTChangeInvestigation ){		    
		    objName = ((wt.change2.WTChangeInvestigation)object).getName();
		}
		else if ( object instanceof PromotionNotice) {			
		  	objName = ((PromotionNotice)object).getName();
		}
		else if ( object instanceof wt.change2.WTVariance ){			
		   	objName = ((wt.change2.WTVariance)object).getName();
		}
		else if ( object instanceof wt.annotation.AnnotationSet ){			
		   	objName = ((wt.annotation.AnnotationSet)object).getName();
		}
		else if ( object instanceof wt.access.agreement.AuthorizationAgreement ){			
		   	objName = ((wt.access.agreement.AuthorizationAgreement)object).getName();
		}
		else if ( object instanceof wt.enterprise.Managed ){			
		   	objName = ((wt.enterprise.Managed)object).getName();
		}
		else if ( object instanceof wt.fc.Named ) {
		   	objName = ((wt.fc.Named)object).getName();
		}
		else if ( object instanceof wt.inf.container.WTContained ){
			// For a WTContained object the name is a localized IdentityFactory display identity
			// rather than a getName value; if it equals objDispId, the check below keeps it from
			// repeating.
			objName = IdentityFactory.getDisplayIdentity(object).getLocalizedMessage(wt.session.SessionHelper.manager.getLocale());
		}

		// A null object reaches this call with objName still null and throws NullPointerException,
		// because each instanceof test above is false for null.
		String objDispId = object.getDisplayIdentity().getLocalizedMessage(wt.session.SessionHelper.manager.getLocale());
		// Append the name only when the display identity does not already contain it
		if ( objName != null && !objName.equals(objDispId) && !objDispId.contains("," + objName) && !objDispId.contains(", " + objName)){
		    subjectDisplayName = objDispId + ", " + objName;
		}
		else {
		    subjectDisplayName = objDispId;
		}
		
		return subjectDisplayName;
		
	}

	
}
