/*
 * Acts as a referential-integrity handler that explains which baseline memberships block an
 * operation. buildMessage groups the BaselineMember links by baseline with access enforcement off,
 * then checks read access per baseline. Members of unreadable baselines are reported together in
 * one restricted message. The rest are split into promotion-notice, managed and other baselines,
 * each producing localized messages. Any exception falls back to the superclass message.
 */
package wt.vc.baseline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.fc.StandardReferentialIntegrityExceptionHandler;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.maturity.MaturityBaseline;
import wt.maturity.PromotionNotice;
import wt.maturity.ThePromotionNoticeConfiguration;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class BaselineMemberRIEHandler extends StandardReferentialIntegrityExceptionHandler {

	private static final String RESOURCE = "wt.vc.baseline.baselineResource";
	private static final String MATURITY_RESOURCE = "wt.maturity.maturityResource";
	/**
	 * Character budget for the combined localized messages; reaching it prepends a truncation
	 * notice.
	 */
	private static final int MAX_MESSAGE_LENGTH = 2000;

	public int buildMessage(WTValuedMap mapReferences, Object[] messages, int offset) throws WTException {
		try {
			int size = mapReferences.size();

			// Maps each baseline to a list of its member Baselineables. A Baselineable can appear
			// under several baselines.
			WTKeyedMap baselineToBaselineables = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(size));

			// Enforcement is off so that links to objects the user cannot read can still be
			// navigated. The finally block restores the previous state even if navigation throws.
			boolean previousAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				Iterator baseLineMemberIterator = mapReferences.wtKeySet().persistableIterator();
				while(baseLineMemberIterator.hasNext()){
					BaselineMember baselineMember = (BaselineMember) baseLineMemberIterator.next();
					Baseline baseline = baselineMember.getBaseline();
					if(!baselineToBaselineables.containsKey(baseline)){
						baselineToBaselineables.put(baseline,new WTArrayList());
					}
					((WTCollection) baselineToBaselineables.get(baseline)).add(baselineMember.getBaselineable());
				}
			} finally {
				SessionServerHelper.manager.setAccessEnforced(previousAccessEnforced);
			}

			WTSet readAccessRestricted = new WTHashSet(WTHashSet.getInitialCapacity(size));
			Iterator baselinesToProcess = baselineToBaselineables.entrySet().iterator();

			while(baselinesToProcess.hasNext()){
				WTKeyedMap.WTEntry baselineToBaselineable = (WTKeyedMap.WTEntry) baselinesToProcess.next();
				Baseline baseline = (Baseline) baselineToBaselineable.getKeyAsPersistable();
				// Runs after enforcement is restored. Unreadable baselines are removed from the
				// map, so later loops see only readable ones, and their members go into the
				// restricted set.
				if(!AccessControlHelper.manager.hasAccess(baseline, AccessPermission.READ)){
					readAccessRestricted.addAll((WTCollection) baselineToBaselineable.getValue());
					baselinesToProcess.remove();
				}
			}

			Map maturityConsoleBaselines = new HashMap();
			Map publicBaselines = new HashMap();
			Map privateBaselines = new HashMap();

			Iterator entryIterator = baselineToBaselineables.entrySet().iterator();
			while(entryIterator.hasNext()){
				WTKeyedMap.WTEntry baselineToBaselineable = (WTKeyedMap.WTEntry) entryIterator.next();
				Baseline baseline = (Baseline) baselineToBaselineable.getKeyAsPersistable();
				Iterator baselineables = ((WTCollection)baselineToBaselineable.getValue()).persistableIterator();

				while(baselineables.hasNext()){
					Baselineable baselineable = (Baselineable) baselineables.next();
					// A member also held by an unreadable baseline is skipped here too, so it is
					// reported only in the restricted message.
					if(!readAccessRestricted.contains(baselineable)){
						if(baseline instanceof MaturityBaseline){
							// Takes the first promotion notice found. If navigation finds none,
							// nextElement throws, and the outer catch falls back to the default
							// message. Members are grouped by notice and shown by display identity
							// only, without an iteration.
							PromotionNotice promotionNotice = (PromotionNotice) PersistenceHelper.manager.navigate(baseline, "thePromotionNotice",	ThePromotionNoticeConfiguration.class, true ).nextElement();
							String formattedBaselineable2 = IdentityFactory.getDisplayIdentity(baselineable).toString();
							appendBaselineable(maturityConsoleBaselines,promotionNotice,formattedBaselineable2);
						} else if (baseline instanceof ManagedBaseline) {
							// Managed baselines go to the public map and any other type to the
							// private map. Both show identity plus iteration, e.g. an identity
							// text followed by " (3)" for iteration 3.
							String formattedBaselineable3 = buildFormattedBaselineable(baselineable);
							appendBaselineable(publicBaselines,baseline, formattedBaselineable3);
						} else {
							String formattedBaselineable4 = buildFormattedBaselineable(baselineable);
							appendBaselineable(privateBaselines,baseline, formattedBaselineable4);
						}
					}
				}
			}

			// The TreeSet sorts and de-duplicates the formatted strings.
			TreeSet baselineablesReadRestricted = new TreeSet();
			Iterator restrictedIterator = readAccessRestricted.persistableIterator();
			while(restrictedIterator.hasNext()){
				Baselineable baselineable = (Baselineable) restrictedIterator.next();
				String formattedBaselineable = buildFormattedBaselineable(baselineable);
				baselineablesReadRestricted.add(formattedBaselineable);
			}

			// Messages are ordered as promotion notices, managed baselines, other baselines, then
			// one restricted message. Order within each group follows HashMap iteration.
			List wtMessages = new ArrayList();
			Iterator noticeIterator = maturityConsoleBaselines.keySet().iterator();
			while(noticeIterator.hasNext()){
				PromotionNotice promotionNotice = (PromotionNotice) noticeIterator.next();
				wtMessages.add(new WTMessage(MATURITY_RESOURCE, "4",new Object[]{buildDisplayMessage((TreeSet) maturityConsoleBaselines.get(promotionNotice)), promotionNotice.getName()}));
			}

			Iterator publicIterator = publicBaselines.keySet().iterator();
			while(publicIterator.hasNext()){
				Baseline baseline = (Baseline) publicIterator.next();
				wtMessages.add(new WTMessage(RESOURCE, "17",new Object[]{buildDisplayMessage((TreeSet) publicBaselines.get(baseline)), IdentityFactory.getDisplayIdentity(baseline)}));
			}

			Iterator privateIterator = privateBaselines.keySet().iterator();
			while(privateIterator.hasNext()){
				Baseline baseline = (Baseline) privateIterator.next();
				wtMessages.add(new WTMessage(RESOURCE, "16", new Object[]{buildDisplayMessage((TreeSet) privateBaselines.get(baseline)), IdentityFactory.getDisplayIdentity(baseline)}));
			}

			if(baselineablesReadRestricted.size() > 0){
				wtMessages.add(new WTMessage(RESOURCE, "0", new Object[]{buildDisplayMessage(baselineablesReadRestricted)}));
			}

			// Prepend a truncation notice when the combined messages get too long
			int totalLength = 0;
			Iterator lengthIterator = wtMessages.iterator();
			while(lengthIterator.hasNext()){
				WTMessage wtMessage = (WTMessage) lengthIterator.next();
				totalLength += wtMessage.getLocalizedMessage().length();
				// For example, messages of 1200 and 900 characters reach 2100 on the second one,
				// so notice "20" is inserted at index 0 and counting stops. The messages
				// themselves are not shortened.
				if(totalLength >= MAX_MESSAGE_LENGTH){
					wtMessages.add(0,new WTMessage(RESOURCE, "20", null));
					break;
				}
			}

			int messageIndex = 0;
			Iterator messageIterator = wtMessages.iterator();

			while(messageIterator.hasNext()){
				WTMessage wtMessage = (WTMessage) messageIterator.next();
				// Stops when the caller's array is full and returns the count written from offset.
				// For example, offset 8 in a 10-slot array with 4 messages writes 2 and returns 2.
				if(offset + messageIndex >= messages.length){
					return messageIndex;
				}
				messages[offset + messageIndex++] = wtMessage;
			}
			return messageIndex;
		} catch (Exception ex){
			// Any failure in grouping, navigation or formatting yields the standard handler's
			// message instead.
			return super.buildMessage(mapReferences, messages, offset);
		}
	}

	private String buildDisplayMessage(TreeSet<String> baselineableList){
		StringBuilder builder = new StringBuilder();

		for(String image : baselineableList){
			// Every entry ends with "; ", including the last, so {"a","b"} gives "a; b; ".
			builder.append(image + "; ");
		}
		return builder.toString();
	}

	/**
	 * Produces the display identity, a space, and the iteration identifier value in parentheses.
	 */
	private String buildFormattedBaselineable(Baselineable baselineable){
		return String.format("%s (%s)", IdentityFactory.getDisplayIdentity(baselineable),
				baselineable.getIterationIdentifier().getValue());
	}

	/**
	 * Both overloads create the sorted set on the first use of a key, then add the image to it.
	 */
	private void appendBaselineable(Map<Baseline, TreeSet<String>> baselineToImages, Baseline baseline,String image){
		TreeSet images = baselineToImages.get(baseline);
		if(images==null){
			images = new TreeSet<String>();
			baselineToImages.put(baseline,images);
		}
		images.add(image);
	}

	private void appendBaselineable(Map<PromotionNotice, TreeSet<String>> promotionNoticeToImages, PromotionNotice promotionNotice, String image){
		TreeSet images = promotionNoticeToImages.get(promotionNotice);
		if(images == null){
			images = new TreeSet<String>();
			promotionNoticeToImages.put(promotionNotice, images);
		}
		images.add(image);
	}
}
