package wt.occurrence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An OccurrenceNameValidationDelegate which validates that an occurrence name is not used by another occurrence in the same parent context.
 * This enforces that an occurrence is unique within its parent.
 */
public class UniqueWithinPathOccurrenceContextOccurrenceNameValidationDelegate implements
		OccurrenceNameValidationDelegate, Externalizable {
	private static final long serialVersionUID = 1;
	
	/** The resource file for occurrence message text */
	private static final String RESOURCE = "wt.occurrence.occurrenceResource";
	
	/** The externalization version of the old stream format */
	protected static final long OLD_FORMAT_VERSION_UID = 3935282805594919164L;
	
	/** A string containing the name of this class */
	private static final String CLASSNAME = UniqueWithinPathOccurrenceContextOccurrenceNameValidationDelegate.class.getName();
	
	/**
	 * Written first by writeExternal and compared by readVersion. Changing it sends existing
	 * streams to readOldVersion, which accepts only OLD_FORMAT_VERSION_UID and throws for any
	 * other value.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	
	/**
	 * Write this Externalizable to the stream. Write the version, for maintenance use.
	 *
	 * @param output
	 *          the ObjectOutput stream to which to write this object.
	 *
	 * @throws IOException
	 *           Error writing to stream.
	 */
	public void writeExternal(ObjectOutput output) throws java.io.IOException {
		// The class has no fields, so the whole stream form is this one long.
		output.writeLong(EXTERNALIZATION_VERSION_UID);	  
	}

	/**
	 * Read the contents of this Externalizable class from the ObjectInput stream.
	 *
	 * @param input
	 *          the Input stream from which to read this object.
	 *
	 * @throws IOException
	 *           Error reading from stream.
	 *
	 * @throws ClassNotFoundException
	 *           Unlikely error.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {	
		readVersion(this, input, input.readLong(), false, false);
	}
	
	/**
	 * Picks the reader for the stream's version. The current version reads nothing more; any other
	 * version goes through readOldVersion.
	 */
	protected boolean readVersion(UniqueWithinPathOccurrenceContextOccurrenceNameValidationDelegate me, ObjectInput input,
			final long version, final boolean sameSize, final boolean revisionMeta) throws IOException,
			ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(input, version, sameSize);
		} else {
			boolean result = readOldVersion(input, version, sameSize, revisionMeta);
			// Only an old-format object read through PDSObjectInput asks to be rewritten, so the
			// stored copy picks up the current version. Other streams are left as they are.
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return result;
		}
	}
	
	private boolean readOldVersion(ObjectInput input, final long version, final boolean sameSize, final boolean revisionMeta)
	           throws IOException, ClassNotFoundException {
		// The old format also carries no fields, so accepting the version is enough. Any unknown
		// version fails with InvalidClassException.
		if (version == OLD_FORMAT_VERSION_UID) {
			return true;
		} else {
			throw new InvalidClassException(
	                CLASSNAME,
	                "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	}
	
	 private boolean readVersion957977401221134810L(ObjectInput input, final long version, final boolean sameSize) throws java.io.IOException, ClassNotFoundException {
		 return true;
	}
     
	@Override
	public void validateName(Occurrence occurrence) throws WTException {
		// Only PathOccurrence is supported, because uniqueness is judged per context reference.
		if (!(occurrence instanceof PathOccurrence)) {
			throw new OccurrenceException("Can only use this class to test a PathOccurrence");
		}
		
		PathOccurrence path = (PathOccurrence)occurrence;
		try {
			//if any other occurrence has the same name and the same parent we have not applied unique name.
			QuerySpec querySpec = new QuerySpec(PathOccurrence.class);
			// A descendant query also finds subclasses of PathOccurrence with the same name and
			// context.
			querySpec.setDescendantQuery(true);
			querySpec.setUseBind(true);
			querySpec.appendWhere(new SearchCondition(PathOccurrence.class, "name", "=", path.getName()), 0);
			querySpec.appendAnd();
			
			querySpec.appendWhere(new SearchCondition(PathOccurrence.class, "contextReference.key", "=",  path.getContextReference().getObjectId()), 0);
			
			//exclude this occurrence if it is not new
			if (PersistenceHelper.isPersistent(path)) {
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(PathOccurrence.class, "thePersistInfo.theObjectIdentifier.id", "<>",  path.getPersistInfo().getObjectIdentifier().getId()), 0);
			}
			
			if (PersistenceHelper.manager.find(querySpec).size() > 0) {
				Object[] objArray = { occurrence.getName() };
				throw new OccurrenceException(RESOURCE, "4", objArray);
			} 
		}
		catch (WTPropertyVetoException err) {
			throw new WTException(err);
		}
	}
	
	@Override
	public void validateName(WTCollection occurrences) throws WTException {
		// An empty collection returns before any query is built.
		if (occurrences.isEmpty()) {
			return;
		}
		if (!occurrences.containsOnly(PathOccurrence.class)) {
			throw new OccurrenceException("Can only use this class to test a PathOccurrence");
		}

		//first we will group the occurrences by parent so we can query en masse
		Map<ObjectIdentifier, Collection<String>> occLinkNames = new HashMap<ObjectIdentifier, Collection<String>>();
		Map<ObjectIdentifier, Collection<Long>> occIds = new HashMap<ObjectIdentifier, Collection<Long>>();
		Iterator<PathOccurrence> i = ((Collection<PathOccurrence>) (Collection) occurrences.persistableCollection()).iterator();
		while (i.hasNext()) {
			PathOccurrence occurrence = i.next();
			
			ObjectIdentifier parent = (ObjectIdentifier)occurrence.getContextReference().getKey();
			
			//get the names
			Collection<String> names = occLinkNames.get(parent);
			if (names == null) {
				names = new ArrayList<String>();
				occLinkNames.put(parent, names);
			}
			names.add(occurrence.getName());
			
			//get the ids
			if (PersistenceHelper.isPersistent(occurrence)) {
				Collection<Long> ids = occIds.get(parent);		
				if (ids == null) {
					ids = new ArrayList<Long>();
					occIds.put(parent, ids);
				}
				ids.add(PersistenceHelper.getObjectIdentifier(occurrence).getId());
			}
		}
		
		//now build a query.  This could get large if many different parents are passed in
		QuerySpec querySpec = new QuerySpec();
		
		try {
			querySpec.setDescendantQuery(true);
			querySpec.setUseBind(true);
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
		
		// There is a single FROM entry, and its index is passed to every condition.
		int[] indicies = new int[1];
		indicies[0] = querySpec.appendClassList(PathOccurrence.class, false);
		
		// Only the name is selected, so each result row is an Object[] with the name at index 0.
		querySpec.appendSelect(new ClassAttribute(PathOccurrence.class, "name"), false);
		
		boolean first = true;
		Set<Map.Entry<ObjectIdentifier, Collection<String>>> entries = occLinkNames.entrySet();
		for (Map.Entry<ObjectIdentifier, Collection<String>> entry : entries) {
			ObjectIdentifier parent = entry.getKey();
			Collection<String> names = entry.getValue();
			
			// Each parent adds its own parenthesised group, OR-ed with the others. For example,
			// parent A with names x and y plus parent B with name z gives (name in x,y AND
			// context=A) OR (name in z AND context=B).
			if (!first) {
				querySpec.appendOr();
			}
			querySpec.appendOpenParen();
			querySpec.appendWhere(new SearchCondition(PathOccurrence.class, "name", names.toArray(new String[0]), true), indicies);
			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(PathOccurrence.class, "contextReference.key", "=",  parent), indicies);
			
			//restrict by the ids of the persistent occurrences of this parent
			if (occIds.containsKey(parent)) {
				Collection<Long> ids = occIds.get(parent);
				long[] primIds = convertToPrimitiveArray(ids);
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(PathOccurrence.class, "thePersistInfo.theObjectIdentifier.id", primIds, true), indicies);
			}
			querySpec.appendCloseParen();
			first = false;
		}
		
		//now execute the query.
		QueryResult results = PersistenceHelper.manager.find((StatementSpec) querySpec);
		// All clashing names are joined into one message argument, for example "a, b, c".
		if (results.size() > 0) {
			StringBuilder sb = new StringBuilder();
			
			while (results.hasMoreElements()) {
				Object[] val = (Object[])results.nextElement();
				String name = (String)val[0];
				sb.append(name);
				if (results.hasMoreElements()) {
					sb.append(", ");
				}
			}
			
			String error = sb.toString();
			
			Object[] objArray = { error };
			throw new OccurrenceException(RESOURCE, "4", objArray);
		} 
	}
	
	/**
	 * Unboxes the ids in iteration order; the array length equals the collection size.
	 */
	private long[] convertToPrimitiveArray(Collection<Long> ids) {
		long[] primIds = new long[ids.size()];
		Iterator<Long> j = ids.iterator();
		int index = 0;
		while (j.hasNext()) {
			primIds[index++] = j.next();
		}
		return primIds;	
	}
}
