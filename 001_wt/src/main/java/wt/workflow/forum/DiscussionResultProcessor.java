/*
 * Collects discussion topics from query rows, adding each accepted topic to the topics set and,
 * when one is wrapped, to another ResultProcessor. A row that is an array holds the topic first
 * and, optionally, its forum subject second. Subjects are checked through ForumUtil's flex
 * implementation by name and access permission against filterCriteria, and each outcome is cached
 * in a permitted set or a non-eligible set, so a subject is filtered only once. Accepted topics
 * that have a subject are also recorded in ForumUtil.topicSubjectMap. Rows without a subject and
 * bare topics are accepted without filtering.
 */
package wt.workflow.forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.util.WTException;

public  class DiscussionResultProcessor implements ResultProcessor {
	private static final Logger logger = LogR.getLogger(DiscussionResultProcessor.class.getName());
	/**
	 * Holds only the subject under check mapped to localTopicSet and is cleared at the end of each
	 * check, so between calls size() and getResult() report an empty map.
	 */
	private HashMap subjectTopicsMap = new HashMap();
	private Set<SubjectOfForum> subjectObjectsWithViewPersmission = new HashSet<SubjectOfForum>();
	private Set<SubjectOfForum> nonEligibleSubjects = new HashSet<SubjectOfForum>();
	/**
	 * May be null, in which case topics are only gathered in the topics set.
	 */
	ResultProcessor resultProcessor = null;
	private Set <DiscussionTopic> topics = new HashSet<DiscussionTopic>();
	private ArrayList<HashMap<String, String>> filterCriteria = new ArrayList<HashMap<String,String>>();
	public ArrayList getFilterCriteria() {
		return filterCriteria;
	}

	public void setFilterCriteria(ArrayList filterCriteria) {
		this.filterCriteria = filterCriteria;
	}

	public Set<DiscussionTopic> getTopics() {
		return topics;
	}

	public DiscussionResultProcessor(ResultProcessor resultProcessor) {
		this.resultProcessor = resultProcessor;
	}

	public ResultProcessor getResultProcessor() {
		return resultProcessor;
	}

	public void setResultProcessor(ResultProcessor resultProcessor) {
		this.resultProcessor = resultProcessor;
	}
	

	public  DiscussionResultProcessor() {
	}

	/**
	 * Reused for every check; it is cleared and refilled, so it holds just the current topic.
	 */
	ArrayList localTopicSet = new ArrayList();

	public void addElement(Object element) throws WTException {
		Persistable[] ds = null;
		DiscussionTopic topic;
		Vector validatedList = new Vector();
		int validated = 0;
		if(element != null && element instanceof Persistable[])
		{
			ds = (Persistable[])element;
			if (logger.isDebugEnabled()) {
				logger.debug("Processing Result for: " + element);
				logger.debug("Subject: " + ds[0]);
			}
			//DiscussionTopic
			topic = (DiscussionTopic)ds[0];
			if(ds.length > 1)
			{
				//Subject of the forum
				SubjectOfForum subjectOID = (SubjectOfForum)ds[1];
				// Example: the first row [T1, S1] runs the filter; if S1 passes, T1 is accepted
				// and S1 is cached, so a later row [T2, S1] takes the permitted branch without
				// filtering; if S1 fails, that later row returns here.
				if(nonEligibleSubjects.contains(subjectOID))
					return;
				if(subjectObjectsWithViewPersmission.contains(subjectOID))
				{
					if(resultProcessor != null)
	        			resultProcessor.addElement(topic);
	        		topics.add(topic);
	        		ForumUtil.topicSubjectMap.put(topic, subjectOID);
					validated = 1;
				}else
				{
	        		validatedList.clear();
	        		localTopicSet.clear();
	        		localTopicSet.add(topic);
					subjectTopicsMap.put(subjectOID, localTopicSet);
					// The filter receives only the current subject, since the map was just
					// refilled with that one entry.
					validatedList.addAll(ForumUtil.getFlexImpl().filterObjectsByNameAndAccessPermisison(new Vector( subjectTopicsMap.keySet()),filterCriteria));
	        		if(logger.isDebugEnabled())
	        			logger.debug("Validation from FlexPLM Completed...");
	        		// Subjects returned by the filter are cached as permitted for later rows.
	        		subjectObjectsWithViewPersmission.addAll(validatedList);
	        		// Add the topics of subjects that passed the filter,
	        		// mark the other subjects as non-eligible.
	        		Set subjects = subjectTopicsMap.keySet();
	        		Iterator subjectIterator = subjects.iterator();
	        		SubjectOfForum subject = null;
	        		ArrayList<DiscussionTopic> subjectTopics = null;
	        		while (subjectIterator.hasNext()) {
	        			subject = (SubjectOfForum) subjectIterator.next();
	        			if(validatedList.contains(subject) ){
	        				subjectTopics = (ArrayList<DiscussionTopic>) subjectTopicsMap.get(subject);
	        				Iterator itrTopics = subjectTopics.iterator();
	        				DiscussionTopic subjectTopic;
	        				while(itrTopics.hasNext()){
	        					subjectTopic = (DiscussionTopic)itrTopics.next();
	        					if(resultProcessor != null)
	        						resultProcessor.addElement(subjectTopic);
	        					topics.add(subjectTopic);
		        				ForumUtil.topicSubjectMap.put(subjectTopic, subject);
		        				if(logger.isDebugEnabled())				
		        					logger.debug("Added topic = " + subjectTopic + " to ResultProcessor to render..." );
	        				}
						} else{
							// A subject missing from the filter result is marked non-eligible, and
							// its topic is dropped.
							nonEligibleSubjects.add(subject);
       				}
					}
	        		subjectTopicsMap.clear();
				}
			}else
			{
				if(resultProcessor != null)
					resultProcessor.addElement(topic);
				topics.add(topic);
			}
		} else if(element != null){
			// A non-array element must itself be a DiscussionTopic, or the cast throws a
			// ClassCastException.
			topic = (DiscussionTopic)element;
			if(resultProcessor != null)
				resultProcessor.addElement(topic);
			topics.add(topic);
		}
	}

	public int size() {
		return subjectTopicsMap == null ? 0 : subjectTopicsMap.size();
	}
	
	public HashMap getResult()
	{
		return subjectTopicsMap;
	}
}
