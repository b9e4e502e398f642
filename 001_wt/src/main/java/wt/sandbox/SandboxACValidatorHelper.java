package wt.sandbox;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.content.ContentHolder;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.projmgmt.admin.Project2;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Versioned;

/**
 * This class contains methods that are used to perform access control validations when performing operations in the
 * sandbox context using the {@link SandboxService}.
 *
 */
public class SandboxACValidatorHelper {

	public static final String ENABLE_AC_PROP = "wt.sandbox.enableX10AccessControl";

	private static Logger logger = LogR.getLogger( SandboxACValidatorHelper.class.getName() );

	/**
	 * Validates that the given principal has READ permission on the object's container and that the given permission
	 * set includes READ and CHANGE_PERMISSIONS (and DOWNLOAD for content holders) in order to add it to a project.
	 *
	 * @param obj
	 * @param objectAcl
	 * @param targetFolderCreator
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateAddToProjectAction( Persistable obj, AccessPermissionSet objectAcl,
	    WTPrincipal targetFolderCreator ) throws WTException {
		boolean result = false;

		// Objects that are not both WTContained and AccessControlled, or that have no container,
		// are rejected. Container READ is checked for targetFolderCreator, while object
		// permissions come only from objectAcl as supplied by the caller.
		if ( obj instanceof WTContained && obj instanceof AccessControlled ) {
			WTContained containedObj = (WTContained) obj;
			WTContainer container = containedObj.getContainer();

			if ( container != null && AccessControlHelper.manager.hasAccess( targetFolderCreator, container, AccessPermission.READ ) ) {
				if ( objectAcl != null && objectAcl.includes( AccessPermission.READ ) ) {
					if ( objectAcl.includes( AccessPermission.CHANGE_PERMISSIONS ) ) {
						result = true;
					}
				}

				// if current user has data upload permission, then must also have download permission on the content
				// to be copied from the sandbox.
				if ( result && obj instanceof ContentHolder ) {
					// Reached only when result is true, which implies objectAcl is non-null.
					// Content holders need DOWNLOAD on top of READ and CHANGE_PERMISSIONS.
					result = objectAcl.includes( AccessPermission.DOWNLOAD );
				}
			}
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( "validateAddToProjectAction : " + result );
		}

		return result;
	}

	/**
	 * Validates that the current user has MODIFY permission on both the target folder and the original copy in order to
	 * perform send to PDM on an one-off.
	 *
	 * @param obj
	 * @param targetFolderCreator
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateSendToPDMAction( Persistable obj, WTPrincipal targetFolderCreator ) throws WTException {
		boolean result = false;

		// Folder MODIFY is enough for an object that is not a one-off. A one-off also needs MODIFY
		// on its original copy and fails when it has none.
		if ( obj instanceof Foldered && obj instanceof Versioned ) {
			Folder targetFolder = FolderHelper.getFolder( (Foldered) obj );
			Versioned oneOffObj = (Versioned) obj;

			if ( targetFolder != null ) {
				result = AccessControlHelper.manager.hasAccess( targetFolderCreator, targetFolder, AccessPermission.MODIFY );

				// If returned result is true, then we further check whether the corresponding original copy has
				// Modify access for this user
				if ( result && SandboxHelper.isObjectOneOff( oneOffObj ) ) {
					Versioned originalCopy = SandboxHelper.service.getOriginalCopyOf( oneOffObj );
					if ( originalCopy != null ) {
						result = AccessControlHelper.manager.hasAccess( targetFolderCreator, originalCopy, AccessPermission.MODIFY );
					} else {
						result = false;
					}
				}
			}
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( "validateSendToPDMAction : " + obj.toString() + result );
		}

		return result;
	}

	/**
	 * @param obj
	 * @param sourceProject
	 * @param objectFolderCreator
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateRemoveShareAction( Persistable obj, WTContainerRef sourceProject,
	    WTPrincipal objectFolderCreator ) throws WTException {
		boolean result = false;

		// sourceProject must be non-null. Containers that are not Project2 give false without
		// looking up share maps.
		Class sourceProjClass = sourceProject.getReferencedClass();

		if ( Project2.class.isAssignableFrom( sourceProjClass ) ) {
			QueryResult shareInfo = DataSharingHelper.service.getObjectMaps( obj, sourceProject, 1 );
			// Only the first share map is considered, and the principal needs DELETE on it.
			if ( shareInfo.hasMoreElements() ) {
				// there should be only 1 map
				SharedContainerMap map = (SharedContainerMap) shareInfo.nextElement();

				result = AccessControlHelper.manager.hasAccess( objectFolderCreator, map, AccessPermission.DELETE );
			}
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( " validateRemoveShareAction : " + result );
		}

		return result;
	}

	/**
	 * Validates that the given principal has MODIFY permission on the target folder of the object's share map and that
	 * the given permission set includes READ, CHANGE_PERMISSIONS and MODIFY (and DOWNLOAD for content holders) in order
	 * to convert to PDM checkout.
	 *
	 * @param obj
	 * @param sourceProject
	 * @param objectAcl
	 * @param objectFolderCreator
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateConvertToPDMCheckoutAction( Persistable obj, WTContainerRef sourceProject,
	    AccessPermissionSet objectAcl, WTPrincipal objectFolderCreator ) throws WTException {
		boolean result = false;

		Class sourceProjClass = sourceProject.getReferencedClass();

		// Besides the object permissions, this needs MODIFY on the object and MODIFY on the folder
		// that the first share map points to. With no share map the result is false.
		if ( Project2.class.isAssignableFrom( sourceProjClass ) && obj instanceof AccessControlled) {
			QueryResult shareInfo = DataSharingHelper.service.getObjectMaps( obj, sourceProject, 1 );
			ObjectReference sourceFolder = null;
			boolean targetFolderModifiable = false;
			if ( shareInfo != null && shareInfo.hasMoreElements() ) {
				// there should be only 1 source folder
				SharedContainerMap map = (SharedContainerMap) shareInfo.nextElement();
				sourceFolder = map.getTargetFolderRef();
			}

			if ( sourceFolder != null ) {
				targetFolderModifiable = AccessControlHelper.manager.hasAccess( objectFolderCreator, sourceFolder, AccessPermission.MODIFY );

				if ( targetFolderModifiable && objectAcl != null && objectAcl.includes( AccessPermission.READ ) ) {
					if ( objectAcl.includes( AccessPermission.CHANGE_PERMISSIONS ) ) {
						if ( objectAcl.includes( AccessPermission.MODIFY ) ) {
							result = true;
						}
					}
				}

				// if current user has data upload permission, then must also have download permission on the
				// content of the object to be promoted.
				if ( result && obj instanceof ContentHolder ) {
					result = objectAcl.includes( AccessPermission.DOWNLOAD );
				}
			}
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( "validateConvertToPDMCheckoutAction : " + result );
		}

		return result;
	}

	/**
	 * Does permission validation before performing undo PDM checkout of a list of objects. A working copy can be undo
	 * checked out by the user who created it, or any user who has ADMINISTRATIVE permission on the corresponding
	 * original copy. If the user doesn't have these permissions on a working copy, then it will be removed from the
	 * collection.
	 *
	 * @param workingCopies
	 * @param undoPDMCheckoutUser
	 * @return the one-off working copies that the user may undo check out
	 *
	 * @throws WTException
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static WTCollection validateUndoPDMCheckoutAction( WTCollection workingCopies, WTPrincipal undoPDMCheckoutUser )
	    throws WTException {
		// Working copies created by undoPDMCheckoutUser pass without further checks. Only those
		// created by others need ADMINISTRATIVE on their original copy. Example: of five one-offs,
		// two come from other users and the user lacks ADMINISTRATIVE on one of those originals,
		// so four are returned. The one-off subset from getOneOffObjects is what gets trimmed and
		// returned.
		logger.trace( "...Entering  validateUndoPDMCheckoutAction ..." );

		// get rid of bad beans
		workingCopies = SandboxHelper.getOneOffObjects( workingCopies );

		// first, we'll filter out the working copies that are created by this user
		WTSet objsToCheckAdminPriv = null;
		Iterator workingCopiesIter = workingCopies.persistableIterator();
		// Same key mask as workingCopies, so the working copies collected later can be removed
		// from workingCopies.
		objsToCheckAdminPriv = new WTHashSet( workingCopies.size(), workingCopies.getKeyMask() );

		while ( workingCopiesIter.hasNext() ) {
			Interoperable workingCopy = (Interoperable) workingCopiesIter.next();
			WTPrincipalReference workingCopyCreatorRef = workingCopy.getIterationInfo().getCreator();
			if ( !workingCopyCreatorRef.references( undoPDMCheckoutUser ) ) {
				// only ensure the user has admin permission on the original copy
				if ( logger.isDebugEnabled() ) {
					logger.debug( "Found a oneoff [" + workingCopy + "] that is created by a different user " + workingCopyCreatorRef );
				}
				objsToCheckAdminPriv.add( workingCopy );
			}
		}

		// Every one-off belongs to this user, so no original copy has to be looked up.
		if ( objsToCheckAdminPriv.size() == 0 ) {
			if ( logger.isDebugEnabled() ) {
				logger.debug( "All oneoffs are created by this user." );
			}

			return workingCopies;
		}

		Map workingCopyMapper = SandboxHelper.service.getWorkingCopyToOriginalCopyRefMap( objsToCheckAdminPriv );
		WTCollection originalRefs = ( (WTValuedMap) workingCopyMapper ).wtValues();

		// no original copies were found
		if ( originalRefs.size() == 0 ) {
			return originalRefs;
		}

		WTSet originalsWithoutPerm = new WTHashSet( objsToCheckAdminPriv.size() );
		getObjsWithoutPerm( originalRefs, AccessPermission.ADMINISTRATIVE, undoPDMCheckoutUser, originalsWithoutPerm );

		// now we have a list of original copies on which current user doesn't have administrative permission,
		// and we need to filter out those working copies whose original copies are in
		// the returned list
		if ( originalsWithoutPerm.size() == 0 ) {
			return workingCopies;
		}

		// the objects that the user does not have permission to
		WTSet workingCopiesWithoutPerm = new WTHashSet( originalsWithoutPerm.size(), objsToCheckAdminPriv.getKeyMask() );

		// Each working copy is matched to its original through workingCopyMapper. Only those whose
		// original lacks ADMINISTRATIVE are collected for removal.
		Iterator keyIter = SandboxUtilities.getRefIterator( objsToCheckAdminPriv );
		while ( keyIter.hasNext() ) {
			Object workingCopyKey = keyIter.next();
			Object originalCopyKey = workingCopyMapper.get( workingCopyKey );

			if ( originalsWithoutPerm.contains( originalCopyKey ) ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug( "User doesn't have proper permission on this original [" + originalCopyKey + "], its working copy is "
					    + workingCopyKey );
				}
				workingCopiesWithoutPerm.add( workingCopyKey );
			}
		}

		// remove all working copies that cannot be undo checked out by this user
		workingCopies.removeAll( workingCopiesWithoutPerm );

		return workingCopies;
	}

	/**
	 * @param obj
	 * @param sourceProject
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateUpdateShareAction( Persistable obj, WTContainerRef sourceProject ) throws WTException {
		// obj must be AccessControlled or this cast throws ClassCastException. Checks run for the
		// session user. For a non-Project2 container or no share map, READ on the object alone
		// gives true.
		if ( !AccessControlHelper.manager.hasAccess( (AccessControlled) obj, AccessPermission.READ ) ) {
			return false;
		}

		Class sourceProjClass = sourceProject.getReferencedClass();

		if ( Project2.class.isAssignableFrom( sourceProjClass ) ) {
			QueryResult shareInfo = DataSharingHelper.service.getObjectMaps( obj, sourceProject, 1 );
			if ( shareInfo.hasMoreElements() ) {

				// there should be only 1 source folder.
				SharedContainerMap map = (SharedContainerMap) shareInfo.nextElement();

				if ( !AccessControlHelper.manager.hasAccess( map, AccessPermission.MODIFY ) ) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * @param obj
	 * @param sharedMap
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateUpdateShareAction( Persistable obj, SharedContainerMap sharedMap )
	    throws WTException {
		// obj must be AccessControlled or the cast throws. READ on the object and MODIFY on the
		// given map are both required, for the session user.
		if ( !AccessControlHelper.manager.hasAccess( (AccessControlled) obj, AccessPermission.READ ) ) {
			return false;
		}

		if ( !AccessControlHelper.manager.hasAccess( sharedMap, AccessPermission.MODIFY ) ) {
			return false;
		}

		return true;
	}

	/**
	 * @param proj
	 * @param projectManager
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateUpdateProjectAction( WTContainerRef proj, WTPrincipal projectManager )
	    throws WTException {
		int projectAdminPermission = 0;

		// Only administrator status on the container counts. No object or folder permission is
		// checked.
		boolean hasAdmin = WTContainerHelper.service.isAdministrator( proj, projectManager );

		if ( logger.isDebugEnabled() ) {
			logger.debug( "validateUpdateProjectAction : " + hasAdmin );
		}

		return hasAdmin;
	}

	/**
	 * Validates that the user has permission to check out from the sandbox and into the source project/dept.
	 *
	 * @param obj
	 * @param sourceFolder
	 * @param objectCreator
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validatePDMCheckoutOperation( Persistable obj, Folder sourceFolder, WTPrincipal objectCreator )
	    throws WTException {
		boolean result = false;

		// obj must also be WTContained or the cast below throws ClassCastException. Permissions
		// are fetched for objectCreator rather than passed in, and MODIFY is required as well.
		if ( obj instanceof AccessControlled && sourceFolder != null
		    && AccessControlHelper.manager.hasAccess( objectCreator, sourceFolder, AccessPermission.MODIFY ) ) {
			WTContainer container = ( (WTContained) obj ).getContainer();
			AccessPermissionSet assignedAcls = AccessControlHelper.manager.getPermissions( objectCreator, (AccessControlled) obj );

			if ( container != null && AccessControlHelper.manager.hasAccess( objectCreator, container, AccessPermission.READ ) ) {
				if ( assignedAcls != null && assignedAcls.includes( AccessPermission.READ ) ) {
					if ( assignedAcls.includes( AccessPermission.CHANGE_PERMISSIONS ) ) {
						if ( assignedAcls.includes( AccessPermission.MODIFY ) ) {
							result = true;
						}
					}
				}

				// if current user has data upload permission, then must also have download permission on the content
				// to be copied from the sandbox.
				if ( result && obj instanceof ContentHolder ) {
					result = assignedAcls.includes( AccessPermission.DOWNLOAD );
				}
			}
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( "validatePDMCheckoutOperation : " + result );
		}

		return result;
	}

	/**
	 * Validates that the current user has at least READ and CHANGE_PERMISSIONS permission on the object, has MODIFY
	 * permission on the target folder and read permission on the object's container in order to share it to a PDM
	 * folder.
	 *
	 * @param obj
	 * @param targetFolder
	 * @param currentUser
	 *
	 * @return
	 * @throws WTException
	 */
	public static boolean validateShareOperation( Persistable obj, Folder targetFolder, WTPrincipal currentUser )
	    throws WTException {
		boolean result = false;

		if ( targetFolder != null && obj instanceof AccessControlled && obj instanceof WTContained ) {
			// Do security checks on container

			WTContained containedObj = (WTContained) obj;

			// Disable the access enforcement to get the container.
			WTContainer container;
			// Access enforcement is switched off only while reading the container, so the
			// container can be fetched even when the user cannot see it. READ on it is then
			// checked explicitly below. The finally block restores the previous setting rather
			// than true, so a caller that had already disabled enforcement keeps it disabled.
			boolean enforced = SessionServerHelper.manager.setAccessEnforced( false );
			try {
				container = containedObj.getContainer();
			} finally {
				SessionServerHelper.manager.setAccessEnforced( enforced );
			}

			if ( container != null && AccessControlHelper.manager.hasAccess( currentUser, container, AccessPermission.READ )
			    && AccessControlHelper.manager.hasAccess( currentUser, targetFolder, AccessPermission.MODIFY ) ) {
				// Do security checks on source object

				AccessPermissionSet assignedAcls = AccessControlHelper.manager.getPermissions( currentUser, (AccessControlled) obj );

				// Object permissions are fetched only after container READ and folder MODIFY have
				// passed.
				if ( assignedAcls != null && assignedAcls.includes( AccessPermission.READ ) ) {
					if ( assignedAcls.includes( AccessPermission.CHANGE_PERMISSIONS ) ) {
						result = true;
					}
				}

				// if current user has data upload permission, then must also have
				// download permission on the content
				if ( result && obj instanceof ContentHolder ) {
					result = assignedAcls.includes( AccessPermission.DOWNLOAD );
				}
			}
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( "validateShareOperation : " + result );
		}

		return result;
	}

	/**
	 * Checks that current logged user has read permission on the given object's container
	 * and MODIFY access on the given target folder.
	 *
	 * @param obj
	 * @param targetFolder
	 * @throws WTException
	 */
	public static boolean hasAccessForShareOperation( Persistable obj, Folder targetFolder ) throws WTException {
		// Runs as the session user and returns false at the first missing permission, in the same
		// order as checkAccessForShareOperation.
		if ( obj instanceof WTContained ) {
			WTContainerRef containerRef = ( (WTContained) obj ).getContainerReference();
			if ( !AccessControlHelper.manager.hasAccess( containerRef, AccessPermission.READ ) ) {
				return false;
			}
		}

		//check access for MODIFY permission to target folder
		if ( !AccessControlHelper.manager.hasAccess( targetFolder, AccessPermission.MODIFY ) ) {
			return false;
		}

		//check CHANGE_PERMISSIONS, DOWNLOAD and READ permission on the object
		if ( !AccessControlHelper.manager.hasAccess( obj, AccessPermission.CHANGE_PERMISSIONS ) ) {
			return false;
		}
		if ( ( obj instanceof ContentHolder ) && !AccessControlHelper.manager.hasAccess( obj, AccessPermission.DOWNLOAD ) ) {
			return false;
		}
		if ( !AccessControlHelper.manager.hasAccess( obj, AccessPermission.READ ) ) {
			return false;
		}

		return true;
	}

	/**
	 * Checks that current logged user has read permission on the given object's container
	 * and MODIFY access on the given target folder and throw an exception (typically an ACLException)
	 * otherwise.
	 *
	 * @param obj
	 * @param targetFolder
	 * @throws WTException
	 */
	public static void checkAccessForShareOperation( Persistable obj, Folder targetFolder ) throws WTException {
		// Runs as the session user. The first denial throws, so the checks after it are not made.
		// A null targetFolder skips only the folder check.
		if ( obj instanceof WTContained ) {
			WTContainer container = ( (WTContained) obj ).getContainer();
			AccessControlHelper.manager.checkAccess( container, AccessPermission.READ );
		}

		//check access for MODIFY permission to target folder
		if ( targetFolder != null ) {
			AccessControlHelper.manager.checkAccess( targetFolder, AccessPermission.MODIFY );
		}

		AccessControlHelper.manager.checkAccess( obj, AccessPermission.CHANGE_PERMISSIONS );
		if ( obj instanceof ContentHolder ) {
			AccessControlHelper.manager.checkAccess( obj, AccessPermission.DOWNLOAD );
		}
		AccessControlHelper.manager.checkAccess( obj, AccessPermission.READ );
	}

	/**
	 * Checks that current logged user has MODIFY access on the given target folder and CHANGE_PERMISSIONS and READ
	 * (and DOWNLOAD for content holders) access on the given objects and throw an exception (typically an ACLException)
	 * otherwise.
	 *
	 * @param objs
	 * @param targetFolder
	 * @throws WTException
	 */
	@SuppressWarnings( "rawtypes" )
	public static void checkAccessForShareOperation( WTCollection objs, Folder targetFolder ) throws WTException {
		// Checks stop at the first one that throws, in this order: folder MODIFY,
		// CHANGE_PERMISSIONS, DOWNLOAD on content holders, READ. A null folder skips only the
		// folder check.
		if ( targetFolder != null ) {
			AccessControlHelper.manager.checkAccess( targetFolder, AccessPermission.MODIFY );
		}

		AccessControlHelper.manager.checkAccess( objs, AccessPermission.CHANGE_PERMISSIONS );

		WTCollection contentHolders = objs.subCollection( ContentHolder.class );

		if ( !contentHolders.isEmpty() ) {
			AccessControlHelper.manager.checkAccess( contentHolders, AccessPermission.DOWNLOAD );
		}

		AccessControlHelper.manager.checkAccess( objs, AccessPermission.READ );
	}

	/**
	 * Validate that the user has the correct access to the source folder (Modify) in order to perform
	 * a PDM CHECKOUT operation.
	 *
	 * @param chkout
	 * @param sourceFolder
	 * @param objectCreator
	 *
	 * @return
	 * @throws WTException
	 */
	public static WTSet validatePDMCheckoutFolderAccess( WTCollection chkout, Folder sourceFolder, WTPrincipal objectCreator )
	    throws WTException {
		// The folder is checked for the session principal, so either every object in chkout is
		// denied or none is.
		WTSet deniedSet = new WTHashSet( 0 );

		if ( !AccessControlHelper.manager.hasAccess( sourceFolder, AccessPermission.MODIFY ) ) {
			deniedSet = new WTHashSet( chkout );
		}

		return deniedSet;
	}

	/**
	 * Validate that the user has the correct access to objects in the pdm checkout operation.
	 *
	 * @param chkout
	 * @param objectCreator
	 *
	 * @return
	 * @throws WTException
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static WTSet validatePDMCheckoutOperation( WTCollection chkout, WTPrincipal objectCreator )
	    throws WTException {
		WTSet deniedSet = new WTHashSet( 0 );

		AccessPermissionSet assignedAcls = new AccessPermissionSet( AccessPermission.READ );
		assignedAcls.add( AccessPermission.CHANGE_PERMISSIONS );
		assignedAcls.add( AccessPermission.MODIFY );

		// Lacking any of READ, CHANGE_PERMISSIONS or MODIFY denies the object for objectCreator.
		SandboxACValidatorHelper.getObjsWithoutPermSet( chkout, assignedAcls, objectCreator, deniedSet );

		// if user has data upload permission, then must also have
		// download permission on the content
		WTCollection contentHolders = chkout.subCollection( ContentHolder.class );
		if ( !contentHolders.isEmpty() ) {
			WTSet unreadableSet = new WTHashSet( 0 );
			// Content holders must also have DOWNLOAD. Because the result is a set, an object
			// failing both checks appears only once.
			SandboxACValidatorHelper.getObjsWithoutPerm( contentHolders, AccessPermission.DOWNLOAD, objectCreator, unreadableSet );

			if ( !unreadableSet.isEmpty() ) {
				deniedSet.addAll( unreadableSet );
			}
		}

		return deniedSet;
	}

	/**
	 * Does permission validation before performing undo PDM checkout of objects. A working copy can be undo checked
	 * out by the user who created it, or anybody who has ADMINISTRATIVE permission on the corresponding original copy.
	 *
	 * @param iterToWorkingCopyMap
	 *
	 * @return the original copies of working copies created by other users on which the current user has no
	 *         ADMINISTRATIVE permission
	 * @throws WTException
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static WTSet validateUndoPDMCheckoutOperation( WTValuedMap iterToWorkingCopyMap )
	    throws WTException {
		// Returns original copies, not working copies, that need ADMINISTRATIVE and lack it. An
		// empty set is also returned when there is no session principal or all one-offs belong to
		// the current user.
		logger.trace( "...Entering  validateUndoPDMCheckoutOperation ..." );

		WTPrincipal undoPDMCheckoutUser = SessionHelper.getPrincipal();

		if ( undoPDMCheckoutUser == null ) {
			return new WTHashSet();
		}

		if ( logger.isDebugEnabled() ) {
			logger.debug( "Current user is " + undoPDMCheckoutUser );
		}

		WTValuedMap workingCopyMapper = iterToWorkingCopyMap;
		WTCollection objsToCheckAdminPriv = null;
		Iterator workingCopiesIter = workingCopyMapper.wtKeySet().persistableIterator();
		// This set holds the original copies, which are the map values, hence the value mask.
		objsToCheckAdminPriv = new WTHashSet( workingCopyMapper.size(), workingCopyMapper.getValueMask() );

		while ( workingCopiesIter.hasNext() ) {
			Interoperable workingCopy = (Interoperable) workingCopiesIter.next();
			WTPrincipalReference workingCopyCreatorRef = workingCopy.getIterationInfo().getCreator();
			// if the working copy is created by the current user, do nothing
			if ( workingCopyCreatorRef.references( undoPDMCheckoutUser ) ) {
				continue;
			}

			// only ensure the user has admin permission
			if ( logger.isDebugEnabled() ) {
				logger.debug( "Found a oneoff [" + workingCopy + "] that is created by a different user " + workingCopyCreatorRef );
			}
			objsToCheckAdminPriv.add( workingCopyMapper.get( workingCopy ) );
		}

		if ( objsToCheckAdminPriv.size() == 0 ) {
			if ( logger.isDebugEnabled() ) {
				logger.debug( "All oneoffs are created by this current user." );
			}

			return new WTHashSet();
		}

		// check if undoPDMCheckoutUser has admin permission on those objects.
		WTSet originalsWithoutPerm = new WTHashSet( objsToCheckAdminPriv.size(), objsToCheckAdminPriv.getKeyMask() );
		getObjsWithoutPerm( objsToCheckAdminPriv, AccessPermission.ADMINISTRATIVE, undoPDMCheckoutUser, originalsWithoutPerm );

		return originalsWithoutPerm;
	}

	/**
	 * Validate that the user has the correct access to the objects being checked or being added in the from the sandbox
	 * to the source container and folder.
	 *
	 * @param checkinRefs
	 * @param currentCheckinObjects
	 * @param initialCheckinData
	 *
	 * @return
	 * @throws WTException
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static WTSet validatePDMCheckinOperation( WTSet checkinRefs, WTValuedMap currentCheckinObjects,
	    WTKeyedMap initialCheckinData ) throws WTException {
		// The denied set can hold both original copies lacking MODIFY and check-in references
		// whose folder lacks MODIFY. Example: three references, one existing whose original lacks
		// MODIFY and one new whose folder lacks MODIFY, give a two-element set.
		WTSet deniedSet;
		if ( checkinRefs == null ) {
			deniedSet = new WTHashSet( 0, 0 );
		} else {
			deniedSet = new WTHashSet( 0, checkinRefs.getKeyMask() );
		}

		WTPrincipal checkinUser = SessionHelper.getPrincipal();
		// With no session principal or any null argument, the empty set is returned.
		if ( checkinUser == null || checkinRefs == null || currentCheckinObjects == null || initialCheckinData == null ) {
			return deniedSet;
		}

		boolean checkCO = true;

		// check whether the user has modify permission on the corresponding original copies
		if ( checkCO ) {
			WTCollection originalObjects = currentCheckinObjects.wtValues();
			if ( originalObjects != null && originalObjects.size() > 0 ) {
				getObjsWithoutPerm( originalObjects, AccessPermission.MODIFY, checkinUser, deniedSet );
			}
		}

		if ( checkCO ) {
			WTReference checkinRef = null;
			InitialCheckinData currentInitialData = null;
			boolean removeMe = false;
			Folder destination = null;
			Iterator checkinRefIter = checkinRefs.iterator();
			for ( ; checkinRefIter.hasNext(); ) {
				checkinRef = (WTReference) checkinRefIter.next();
				// If the current checkin object already exists on the server then we won't need
				// to do a high level check on whether the user can create it or not
				if ( currentCheckinObjects.get( checkinRef ) != null ) {
					continue;
				}

				currentInitialData = (InitialCheckinData) initialCheckinData.get( checkinRef );
				if ( currentInitialData != null ) {
					destination = currentInitialData.getFolder();
					if ( destination != null ) {
						removeMe = AccessControlHelper.manager.hasAccess( checkinUser, destination, AccessPermission.MODIFY );
					}
				}
				// If checkinUser does not contain MODIFY permission for the destination folder then
				// the object is added to the denied list.
				if ( !removeMe ) {
					deniedSet.add( checkinRef );
					continue;
				}

				// Reset for each reference. Without it, a folder granted for one new object would
				// carry over to the next. A reference with no initial data or no folder would then
				// be let through.
				removeMe = false;
			}
		}

		return deniedSet;
	}

	/**
	 * Collects the objects from the given collection on which the principal has the set of given access permissions
	 * ("acls"), and the set of objects on which the principal does not have the given access permissions.
	 *
	 * @param objs
	 * @param acls
	 * @param pri Principal. If this argument is null, current session's user principal is checked
	 *
	 * @throws WTException
	 */
	public static void getObjectsAccess( WTCollection objs, AccessPermissionSet acls, WTPrincipal pri, WTSet objsToConsider,
	    WTSet objsNotToConsider ) throws WTException {
		// Default to the session principal
		if ( pri == null ) {
			pri = SessionHelper.getPrincipal();
		}

		// An object must pass includesAll, so lacking any one permission in acls puts it in
		// objsNotToConsider. Either output set may be null to skip that side. The sets are only
		// added to, never cleared.
		Map privsMap = AccessControlHelper.manager.getPermissions( pri, objs );
		Iterator entryIter = privsMap.entrySet().iterator();

		while ( entryIter.hasNext() ) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entryIter.next();
			Persistable workingCopy = entry.getKeyAsPersistable();
			AccessPermissionSet actualsAcls = (AccessPermissionSet) entry.getValue();
			// add to the object to the collection of objects that contain the privileges.
			if ( actualsAcls.includesAll( acls ) ) {
				if ( objsToConsider != null ) {
					objsToConsider.add( workingCopy );
				}
			} else {
				if ( objsNotToConsider != null ) {
					objsNotToConsider.add( workingCopy );
				}
			}
		}

		if ( objsToConsider != null && logger.isDebugEnabled() ) {
			logger.debug( "*********** getObjectsAccess : objectsWithPrivs " + objsToConsider.size() );
		}

		if ( objsNotToConsider != null && logger.isDebugEnabled() ) {
			logger.debug( "*********** getObjectsAccess : objectsWithoutPrivs " + objsNotToConsider.size() );
		}
	}

	/**
	 * Collects the objects from the given collection on which the principal has the set of given access permissions
	 * ("acls")
	 *
	 * @param objs
	 * @param acls
	 * @param pri Principal. If this argument is null, current session's user principal is checked
	 *
	 * @throws WTException
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static void getObjsWithPermSet( WTCollection objs, AccessPermissionSet acls, WTPrincipal pri, WTSet objectsWithPrivs )
	    throws WTException {
		getObjectsAccess( objs, acls, pri, objectsWithPrivs, null );
	}

	/**
	 * Collects the objects from the given collection on which the principal does not have the set of given access
	 * permissions ("acls")
	 *
	 * @param objs
	 * @param acls
	 * @param pri Principal. If this argument is null, current session's user principal is checked
	 *
	 * @throws WTException
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static void getObjsWithoutPermSet( WTCollection objs, AccessPermissionSet acls, WTPrincipal pri,
	    WTSet objectsWithoutPrivs ) throws WTException {
		getObjectsAccess( objs, acls, pri, null, objectsWithoutPrivs );
	}

	/**
	 * Collects the objects from the given collection on which the principal has the given access permission ("acl"),
	 * and the set of objects on which the principal does not have it.
	 *
	 * @param objs
	 * @param acl
	 * @param pri Principal. If this argument is null, current session's user principal is checked
	 *
	 * @throws WTException
	 */
	public static void getObjectsAccess( WTCollection objs, AccessPermission acl, WTPrincipal pri, WTSet objsToConsider,
	    WTSet objsNotToConsider ) throws WTException {
		// Default to the session principal
		if ( pri == null ) {
			pri = SessionHelper.getPrincipal();
		}

		// One permission is asked per object, and the boolean answer decides which side each
		// object goes to.
		Map privsMap = AccessControlHelper.manager.getAccess( pri, objs, acl );
		Iterator entryIter = privsMap.entrySet().iterator();

		while ( entryIter.hasNext() ) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entryIter.next();
			Persistable workingCopy = entry.getKeyAsPersistable();
			Boolean actualsAcl = (Boolean) entry.getValue();
			// add the object to the collection of objects that contain the privileges.
			if ( actualsAcl ) {
				if ( objsToConsider != null ) {
					objsToConsider.add( workingCopy );
				}
			} else {
				if ( objsNotToConsider != null ) {
					objsNotToConsider.add( workingCopy );
				}
			}
		}

		if ( objsToConsider != null && logger.isDebugEnabled() ) {
			logger.debug( "*********** getObjectsAccess : objectsWithPrivs " + objsToConsider.size() );
		}

		if ( objsNotToConsider != null && logger.isDebugEnabled() ) {
			logger.debug( "*********** getObjectsAccess : objectsWithoutPrivs " + objsNotToConsider.size() );
		}
	}

	/**
	 * Collects the objects from the given collection on which the given principal has the given access
	 * permission("acl")
	 *
	 * @param objs
	 * @param acl
	 * @param pri Principal. If this argument is null, current session's user principal is checked
	 *
	 * @throws WTException
	 */
	public static void getObjsWithPerm( WTCollection objs, AccessPermission acl, WTPrincipal pri,
	    WTSet objectsWithPrivs ) throws WTException {
		getObjectsAccess( objs, acl, pri, objectsWithPrivs, null );
	}

	/**
	 * Collects the objects from the given collection on which the given principal does not have the given access
	 * permission("acl")
	 *
	 * @param objs
	 * @param acl
	 * @param pri Principal: If this argument is null, current session's user principal is checked
	 *
	 * @throws WTException
	 */
	public static void getObjsWithoutPerm( WTCollection objs, AccessPermission acl, WTPrincipal pri,
	    WTSet objectsWithoutPrivs ) throws WTException {
		getObjectsAccess( objs, acl, pri, null, objectsWithoutPrivs );
	}

}
