/*
 * Models one iteration of a task form template; its name, description, enabled flag, task type,
 * type format and business-object class are stored on a TaskFormTemplateMaster, and the accessors
 * here read and write through to that master. The generated base class adds a required creator and
 * a required, non-cascading link to the master. newTaskFormTemplate runs initialize(), which gives
 * each new template its own fresh master and makes the session principal its creator. Getters
 * return null or false when no master is set, while setters need a master to be present.
 */
package wt.workflow.templates;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;

import org.apache.log4j.Logger;

import wt.access.PolicyAccessControlled;
import wt.content.ContentHolder;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.wip.Workable;

/**
 * Generates the persistable base class: creator is required and stored in column C, the master
 * link is required and does not cascade, and its iteration role has a private getter and a
 * protected setter. The listed properties are derived from the master, and locale is given bodies
 * that return null and store nothing.
 */
@GenAsPersistable(
		superClass = WTObject.class,
		interfaces = { TaskFormDefinition.class, ContentHolder.class, Notifiable.class, Workable.class,
				WTContained.class, PolicyAccessControlled.class, TypeManaged.class },
		properties = {
		@GeneratedProperty(
				name = "creator",
				type = WTPrincipalReference.class,
				constraints = @PropertyConstraints(required = true),
				columnProperties = @ColumnProperties(
						columnName = "C")) },
		foreignKeys = @GeneratedForeignKey(
				foreignKeyRole = @ForeignKeyRole(
						name = "master",
						type = TaskFormTemplateMaster.class,
						cascade = false,
						referenceType = TaskFormTemplateMasterReference.class,
						constraints = @PropertyConstraints(required = true)),
				myRole = @MyRole(
						name = "iteration", cascade = false, accessors = @PropertyAccessors(
								getAccess = GetAccess.PRIVATE,
								setAccess = SetAccess.PROTECTED))), serializable = Serialization.EXTERNALIZABLE_BASIC,
		derivedProperties = { @DerivedProperty(
				name = "name",
				derivedFrom = "master>name"),
				@DerivedProperty(
						name = "description", derivedFrom = "master>description"),
				@DerivedProperty(
						name = "enabled",
						derivedFrom = "master>enabled"),
				@DerivedProperty(
						name = "locale",
						derivedFrom = "master>locale",
						type = String.class,
						getBody = """
								return null;""",
						setBody = """
								//empty on purpose, I guess...""")
								,
				@DerivedProperty(
						name = "taskType",
						derivedFrom = "master>taskType"), @DerivedProperty(
								name = "typeFormat",
								derivedFrom = "master>typeFormat"),
				@DerivedProperty(
						name = "pboClass",
						derivedFrom = "master>pboClass")
		})
public final class TaskFormTemplate extends _TaskFormTemplate {
	static final long serialVersionUID = 1L;

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public String getName() {
		String masterName = null;

		try {
			// Any NullPointerException, such as the one from having no master, is swallowed, so
			// the getter returns null instead of throwing; the other derived getters follow the
			// same pattern.
			TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();

			masterName = master.getName();
		} catch (NullPointerException ignore) {
		}

		return masterName;
	}

	@Override
	public void setName(String name) throws WTPropertyVetoException {
		// No null check here, so calling a setter before a master is set throws;
		// newTaskFormTemplate sets one first.
		TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();
		master.setName(name);
	}

	@Override
	public String getDescription() {
		String masterDesc = null;

		try {
			final TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();
			masterDesc = master.getDescription();
		} catch (final NullPointerException ignore) {
		}

		return masterDesc;
	}

	@Override
	public void setDescription(final String var) throws WTPropertyVetoException {
		final TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();
		master.setDescription(var);
	}

	@Override
	public boolean isEnabled() {
		// Defaults to false, so a template without a master reads as disabled.
		boolean masterEnabled = false;

		try {
			TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();

			masterEnabled = master.isEnabled();
		} catch (NullPointerException ignore) {
		}

		return masterEnabled;
	}

	@Override
	public String getLocale() {
		// Locale is never derived from the master; it always reads as null.
		return null;
	}

	@Override
	public void setLocale(final String var) throws WTPropertyVetoException {
		// Locale is not stored.
	}

	@Override
	public String getTaskType() {
		String masterTaskType = null;

		try {
			TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();

			masterTaskType = master.getTaskType();
		} catch (NullPointerException ignore) {
		}

		return masterTaskType;
	}

	@Override
	public void setTaskType(String var) throws WTPropertyVetoException {
		TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();
		master.setTaskType(var);
	}

	@Override
	public String getTypeFormat() {
		String masterTypeFormat = null;

		try {
			TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();

			masterTypeFormat = master.getTypeFormat();
		} catch (NullPointerException ignore) {
		}

		return masterTypeFormat;
	}

	@Override
	public void setTypeFormat(String var) throws WTPropertyVetoException {
		TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();
		master.setTypeFormat(var);
	}

	@Override
	public String getPboClass() {
		String masterPboClass = null;

		try {
			TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();

			masterPboClass = master.getPboClass();
		} catch (NullPointerException ignore) {
		}

		return masterPboClass;
	}

	@Override
	public void setPboClass(String var) throws WTPropertyVetoException {
		TaskFormTemplateMaster master = (TaskFormTemplateMaster) getMaster();
		master.setPboClass(var);
	}

	@Override
	public void setMaster(Mastered m) throws WTPropertyVetoException, WTException {
		// The cast happens before the null test; null passes through and clears the reference,
		// while a master of another type throws ClassCastException.
		TaskFormTemplateMaster master = (TaskFormTemplateMaster) m;

		setMasterReference(
				m == null ? null : TaskFormTemplateMasterReference.newTaskFormTemplateMasterReference(master));
	}

	@Override
	protected void initialize() throws WTException {
		// Each call creates a brand-new master, so a new template never shares a master with an
		// existing one.
		TaskFormTemplateMaster master = TaskFormTemplateMaster.newTaskFormTemplateMaster();

		try {
			setMaster(master);
			setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
		} catch (WTPropertyVetoException e) {
			// A veto from either setter is wrapped so creation reports only WTException.
			throw new WTException(e);
		}
	}

	public static TaskFormTemplate newTaskFormTemplate() throws WTException {
		// The constructor alone leaves no master or creator set; initialize() supplies both.
		TaskFormTemplate result = new TaskFormTemplate();
		result.initialize();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.workflow.templates.TaskFormDefinition#getTaskFormTemplate()
	 */
	@Override
	public TaskFormTemplate getTaskFormTemplate() {
		// A template does not point to another template, so this returns null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.workflow.templates.TaskFormDefinition#getTaskFormTemplateReference()
	 */
	@Override
	public ObjectReference getTaskFormTemplateReference() {
		TaskFormTemplateRef ref = null;

		try {
			// Builds a fresh reference to this template on each call; if that fails, the error is
			// logged and null is returned.
			ref = TaskFormTemplateRef.newTaskFormTemplateRef(this);
		} catch (WTException e) {
			logger.error("", e);
		}

		return ref;
	}
}
