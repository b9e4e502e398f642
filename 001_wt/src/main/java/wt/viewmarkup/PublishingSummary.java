/*
 * Holds one record of a publish job: who submitted it, the object type and authoring application,
 * how the request was made and which queue took it, when it was submitted, started and ended, and
 * whether it succeeded. It also holds the timings and result of the worker that processed the job.
 * The record sits in a container through WTContained. The factory fills nine job values through
 * initialize, and readVersion restores twenty stored values from a serialized stream.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistInfo;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The annotation marks userName, jobSuccess, the request type, source and queue, and the submit,
 * start and end times as required; the type identifier, the authoring application and every worker
 * value are optional. Boolean, Integer and Timestamp are object types, so optional values can hold
 * null.
 */
@GenAsPersistable(interfaces = WTContained.class, versions = -541143359074401880L, properties = {
		@GeneratedProperty(name = "typeIdentifier", type = String.class, javaDoc = "Holds the String returned from wt.type.TypedUtility.getPersistedType(Object the_object)."),
		@GeneratedProperty(name = "userName", type = String.class, constraints = @PropertyConstraints(required = true), javaDoc = "Holds the name of the user who submitted the job."),
		@GeneratedProperty(name = "authoringApplication", type = String.class, javaDoc = "Holds the value of getAuthoringApplication().toString() if the object is an EPMDocument, null otherwise."),
		@GeneratedProperty(name = "jobSuccess", type = Boolean.class, constraints = @PropertyConstraints(required = true), javaDoc = "True if the job was successful, false if it failed."),
		@GeneratedProperty(name = "jobRequestType", type = Integer.class, constraints = @PropertyConstraints(required = true), javaDoc = "The type of publish job request."),
		@GeneratedProperty(name = "jobRequestSource", type = Integer.class, constraints = @PropertyConstraints(required = true), javaDoc = "The source of the publish job request."),
		@GeneratedProperty(name = "jobRequestQueue", type = String.class, constraints = @PropertyConstraints(required = true), javaDoc = "The name of the processing queue that the job was submitted to."),
		@GeneratedProperty(name = "jobSubmitTime", type = Timestamp.class, constraints = @PropertyConstraints(required = true), javaDoc = "The time that the job was submitted."),
		@GeneratedProperty(name = "jobStartTime", type = Timestamp.class, constraints = @PropertyConstraints(required = true), javaDoc = "The time that the job started."),
		@GeneratedProperty(name = "jobEndTime", type = Timestamp.class, constraints = @PropertyConstraints(required = true), javaDoc = "The time that the job ended."),
		@GeneratedProperty(name = "workerType", type = String.class, javaDoc = "The type String of the worker, eg. PROE, OFFICE, etc."),
		@GeneratedProperty(name = "workerName", type = String.class, javaDoc = "The display name for the worker that processed the request."),
		@GeneratedProperty(name = "workerSuccess", type = Boolean.class, javaDoc = "True if the worker was successful, false otherwise."),
		@GeneratedProperty(name = "workerStartTime", type = Timestamp.class, javaDoc = "The time that worker started."),
		@GeneratedProperty(name = "workerStartTransferTime", type = Timestamp.class, javaDoc = "The time that the worker started to transfer."),
		@GeneratedProperty(name = "workerStartExecTime", type = Timestamp.class, javaDoc = "The time that the worker started executing."),
		@GeneratedProperty(name = "workerEndExecTime", type = Timestamp.class, javaDoc = "The time that the worker finished executing."),
		@GeneratedProperty(name = "workerEndTime", type = Timestamp.class, javaDoc = "The time that the worker finished.") })
public class PublishingSummary extends _PublishingSummary {
	static final long serialVersionUID = 1L;

	/**
	 * Creation method for <code>PublishingSummary</code>
	 *
	 * @param typeIdentifier
	 *            typeIdentifier attribute.
	 * @param userName
	 *            userName attribute.
	 * @param authoringApplication
	 *            authoringApplication attribute.
	 * @param jobSuccess
	 *            jobSuccess attribute.
	 * @param jobRequestType
	 *            jobRequestType attribute.
	 * @param jobRequestSource
	 *            jobRequestSource attribute.
	 * @param jobSubmitTime
	 *            jobSubmitTime attribute.
	 * @param jobStartTime
	 *            jobStartTime attribute.
	 * @param jobEndTime
	 *            jobEndTime attribute.
	 *
	 * @return A new <code>PublishingSummary</code> instance.
	 * @throws WTException
	 */
	public static PublishingSummary newPublishingSummary(String typeIdentifier, String userName,
			String authoringApplication, Boolean jobSuccess, Integer jobRequestType, Integer jobRequestSource,
			Timestamp jobSubmitTime, Timestamp jobStartTime, Timestamp jobEndTime) throws WTException {
		// Creates an empty record with the no-argument constructor and passes every argument to
		// initialize; exceptions from initialize reach the caller unchanged.
		PublishingSummary aPublishingSummary = new PublishingSummary();
		aPublishingSummary.initialize(typeIdentifier, userName, authoringApplication, jobSuccess, jobRequestType,
				jobRequestSource, jobSubmitTime, jobStartTime, jobEndTime);
		return aPublishingSummary;
	}

	/**
	 * Complete constructor initialization.
	 *
	 * @param typeIdentifier
	 *            typeIdentifier attribute.
	 * @param userName
	 *            userName attribute.
	 * @param authoringApplication
	 *            authoringApplication attribute.
	 * @param jobSuccess
	 *            jobSuccess attribute.
	 * @param jobRequestType
	 *            jobRequestType attribute.
	 * @param jobRequestSource
	 *            jobRequestSource attribute.
	 * @param jobSubmitTime
	 *            jobSubmitTime attribute.
	 * @param jobStartTime
	 *            jobStartTime attribute.
	 * @param jobEndTime
	 *            jobEndTime attribute.
	 * @throws WTException
	 */
	protected void initialize(String typeIdentifier, String userName, String authoringApplication, Boolean jobSuccess,
			Integer jobRequestType, Integer jobRequestSource, Timestamp jobSubmitTime, Timestamp jobStartTime,
			Timestamp jobEndTime) throws WTException {
		// Each value goes through its setter, so any check in that setter applies; the first veto
		// stops the remaining setters and is rethrown as a ViewMarkUpException, leaving the later
		// values unset.
		try {
			setTypeIdentifier(typeIdentifier);
			setUserName(userName);
			setAuthoringApplication(authoringApplication);
			setJobSuccess(jobSuccess);
			setJobRequestType(jobRequestType);
			setJobRequestSource(jobRequestSource);
			setJobSubmitTime(jobSubmitTime);
			setJobStartTime(jobStartTime);
			// jobRequestQueue, the container reference and the worker values are not arguments
			// here, and this method leaves them untouched.
			setJobEndTime(jobEndTime);
		} catch (WTPropertyVetoException aWTPropertyVetoException) {
			throw new ViewMarkUpException(aWTPropertyVetoException);
		}
	}

	@Override
	public String getIdentity() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	public void checkAttributes() throws InvalidAttributeException {

	}

	// The suffix of the method name matches the versions value in the class annotation.
	@SuppressWarnings("deprecation")
	@Override
	boolean readVersion_541143359074401880L(ObjectInput input, long classVersionID, boolean thePersistInfoIn)
			throws IOException, ClassNotFoundException {

		// Reads twenty values in alphabetical order of field name, from authoringApplication to
		// workerType, with thePersistInfo placed by that order between jobSuccess and
		// typeIdentifier; jobRequestQueue, for example, is the fourth value. The order must match
		// the writer exactly, because readObject returns values in stream order and a mismatch
		// either fails a cast with ClassCastException or stores a value in the wrong field.
		authoringApplication = (String) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		jobEndTime = (Timestamp) input.readObject();
		jobRequestQueue = (String) input.readObject();
		jobRequestSource = (Integer) input.readObject();
		jobRequestType = (Integer) input.readObject();
		jobStartTime = (Timestamp) input.readObject();
		jobSubmitTime = (Timestamp) input.readObject();
		jobSuccess = (Boolean) input.readObject();
		thePersistInfo = (PersistInfo) input.readObject();
		typeIdentifier = (String) input.readObject();
		userName = (String) input.readObject();
		workerEndExecTime = (Timestamp) input.readObject();
		workerEndTime = (Timestamp) input.readObject();
		workerName = (String) input.readObject();
		workerStartExecTime = (Timestamp) input.readObject();
		workerStartTime = (Timestamp) input.readObject();
		workerStartTransferTime = (Timestamp) input.readObject();
		workerSuccess = (Boolean) input.readObject();
		workerType = (String) input.readObject();
		// Always returns true once every read has succeeded; an IOException or
		// ClassNotFoundException from any read stops the sequence and propagates to the caller.
		return true;
	}
}
