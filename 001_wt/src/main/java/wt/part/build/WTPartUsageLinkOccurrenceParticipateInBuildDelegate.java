/*
 * Decides which part usage links and occurrences in a collection stay out of a build, and
 * serializes nothing but a version marker. getObjectsNotParticipatingInBuild walks the persistable
 * items and collects usage links whose CAD-synchronized status is null or NO, plus occurrences
 * marked not built. Occurrences marked to be built are also left out while the method context
 * holds StandardWTPartBuildService.PART_DISASSOCIATED_KEY. Objects of any other type are never
 * returned.
 */
package wt.part.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import wt.build.ParticipateInBuildDelegate;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.SyncedWithCADStatus;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

/**
 * A ParticipateInBuildDelegate for WTPartUsageLinks and PartUsesOccurrences.
 *
 */
public class WTPartUsageLinkOccurrenceParticipateInBuildDelegate
implements ParticipateInBuildDelegate, Externalizable
{
	private final static String RESOURCE = "wt.build.buildResource";
	private static final String CLASSNAME = WTPartUsageLinkOccurrenceParticipateInBuildDelegate.class.getName();

	static final long serialVersionUID = 1;
	public final static long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public WTPartUsageLinkOccurrenceParticipateInBuildDelegate()
	{
	}

	@Override
	public void writeExternal(ObjectOutput output)
	throws IOException
	{
		// The stream holds only this version number, since the delegate has no fields of its own.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	@Override
	public void readExternal(ObjectInput input)
	throws IOException, ClassNotFoundException
	{
		// Any other number fails with InvalidClassException rather than being read silently.
		long version = input.readLong();
		if(version == EXTERNALIZATION_VERSION_UID)
			return;
		else
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	public WTCollection getObjectsNotParticipatingInBuild(WTCollection inputCol)
	throws WTException
	{
		WTCollection nonContributors = new WTArrayList();

		// Null or empty input gives an empty, non-null collection.
		if(inputCol == null || inputCol.size() < 1)
			return nonContributors;

		MethodContext mc = MethodContext.getContext();
		Object disassociatePartKey = mc.get(StandardWTPartBuildService.PART_DISASSOCIATED_KEY);
		// Only the presence of the key matters; its value is never read.
		boolean partDisassociated = disassociatePartKey != null;

		for (Iterator itr = inputCol.persistableIterator(); itr.hasNext();)
		{
			Object object = itr.next();
			if(object instanceof WTPartUsageLink)
			{
			    WTPartUsageLink usesLink = (WTPartUsageLink)object;

				SyncedWithCADStatus cadSyncedStatus = usesLink.getCadSynchronized();
				// A usage link with no synchronization status counts as not synchronized.
				if(cadSyncedStatus == null || cadSyncedStatus.equals(SyncedWithCADStatus.NO))
					nonContributors.add(usesLink);
			}
			else if(object instanceof PartUsesOccurrence)
			{
			    PartUsesOccurrence usesOccurrence = (PartUsesOccurrence) object;
				// A null build status keeps the occurrence in the build, even when the
				// disassociation key is present.
				if(usesOccurrence.getBuildStatus() != null
						&& (BuildStatus.NOT_BUILT.equals(usesOccurrence.getBuildStatus())
								|| (partDisassociated
										&& BuildStatus.TO_BE_BUILT.equals(usesOccurrence.getBuildStatus()))))
					nonContributors.add(usesOccurrence);
			}
		}

		return nonContributors;
	}
}
