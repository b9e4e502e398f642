/*
 * Remote service with one lookup: the type definition reference for a logical classification
 * string.
 */
package wt.type;

import java.rmi.RemoteException;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Server-side access to type definitions.
 */
@RemoteInterface
public interface TypedUtilityService {

	public TypeDefinitionReference getTypeDefinitionReference(String logicalClassification) throws RemoteException, WTException;
}
