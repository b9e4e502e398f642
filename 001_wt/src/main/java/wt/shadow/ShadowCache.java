/*
 * Persistable row, indexed by ObjectID, that links a cache class and an object id to a shadow
 * context id. newShadowCache creates the row and sets those three generated columns, rethrowing
 * vetoes as WTException. It also has an updateCount held in a plain field rather than a generated
 * property, read and written only by the two accessors here.
 */
package wt.shadow;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(
		properties = {
				@GeneratedProperty(name = "CacheClass", type = long.class, javaDoc = ""),
				@GeneratedProperty(name = "ObjectID", type = long.class, javaDoc = ""), 
				@GeneratedProperty(name = "ShadowContextId", type = long.class, javaDoc = "")},
		tableProperties = @TableProperties(compositeIndex1 = "ObjectID"))
public class ShadowCache extends _ShadowCache {

	public void setUpdateCount(long updateCount) {
		this.updateCount = updateCount;
	}

	public long getUpdateCount() {
		return updateCount;
	}

	static final long serialVersionUID = 1L;
	
	// Package-private and 0 until setUpdateCount is called; it is not listed among the
	// annotation's properties.
	long updateCount;
	
	public static ShadowCache newShadowCache(long cacheClass, long objectID, long shadowContextId) throws WTException { 
			ShadowCache shadowCache = new ShadowCache(); 
			shadowCache.initialize(cacheClass, objectID, shadowContextId); 
			return shadowCache; 
	} 
	protected void initialize(long cacheClass, long objectID, long shadowContextId) throws WTException { 
			try { 
				setCacheClass(cacheClass);
				setObjectID(objectID);
				setShadowContextId(shadowContextId);
				
			} catch (WTPropertyVetoException localWTPropertyVetoException) { 
				throw new WTException(localWTPropertyVetoException); 
		} 
	}

	// No attribute checks are made, and getIdentity returns null.
	public void checkAttributes() throws InvalidAttributeException {
	}

	@Override
	public String getIdentity() {
		return null;
	}

}
