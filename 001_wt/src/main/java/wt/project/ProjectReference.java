/*
 * A cached reference to a Project that keeps its name and identity strings so they can be read
 * without loading the project. The getters fill the fields on first use when the reference is not
 * marked inflated, and the two inflate overloads copy them from a Project or from another
 * reference. The factories differ in when the fields are set: from a project or from another
 * reference they are filled at once, while from an object identifier they are left for later
 * inflation. Streams read through PDSObjectInput carry neither string.
 */
package wt.project;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * Allows referencing of a Project without referencing the Project itself.
 */
@GenAsObjectMappable(
    superClass = CachedObjectReference.class,
    properties = {
        @GeneratedProperty(name = "name", type = String.class,
            javaDoc = "Project name inflated from the cache.",
            accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
            columnProperties = @ColumnProperties(persistent =  false)),
        @GeneratedProperty(name = "identity", type = String.class,
            javaDoc = "Project identity value inflated from the cache",
            accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE),
            columnProperties = @ColumnProperties(persistent = false)),
        @GeneratedProperty(name = "object", type = Project.class,
            accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
            constraints = @PropertyConstraints(required = false),
            columnProperties = @ColumnProperties(persistent = false), concrete = false)
},
    versions = { 474185184433863156L })
public class ProjectReference extends _ProjectReference {
    static final long serialVersionUID = 1;

    @Override
    public String getName() {
        // Calls inflate() first when the reference is not marked inflated, so the returned name
        // may require a lookup. getIdentity below follows the same rule.
        if (!isInflated())
            inflate();
        return name;
    }

    @Override
    public String getIdentity() {
        if (!isInflated())
            inflate();
        return identity;
    }

    public static ProjectReference newProjectReference() throws WTException {
        ProjectReference projectReference = new ProjectReference();
        projectReference.initialize();
        return projectReference;
    }

    public static ProjectReference newProjectReference(Project project) throws WTException {
        ProjectReference projectReference = new ProjectReference();
        projectReference.initialize(project);
        return projectReference;
    }

    // identity comes from Project.getKey, the name plus the domain path, so it matches
    // Project.getIdentity. Marking the reference inflated stops the getters from loading it again.
    protected void initialize(Project project) throws WTException {
        super.initialize(project);
        name = project.getName();
        identity = project.getKey();
        setInflated(true);
    }

    public static ProjectReference newProjectReference(ProjectReference ref) throws WTException {
        ProjectReference projectReference = new ProjectReference();
        projectReference.initialize(ref);
        return projectReference;
    }

    protected void initialize(ProjectReference ref) throws WTException {
        super.initialize(ref);
        // Calling the source's getters may inflate the source reference first, so the copy always
        // receives filled values.
        name = ref.getName();
        identity = ref.getIdentity();
        setInflated(true);
    }

    public static ProjectReference newProjectReference(ObjectIdentifier objectidentifier) throws WTException {
        ProjectReference ref = new ProjectReference();
        ref.initialize(objectidentifier);
        return ref;
    }

    @Override
    protected void initialize(ObjectIdentifier objectidentifier) throws WTException {
        // Only the identifier is recorded. name and identity stay unset until the first getter
        // call inflates the reference.
        super.initialize(objectidentifier);
    }

    @Override
    boolean readVersion474185184433863156L(ObjectInput input, long localVersion, boolean isSuper) throws IOException, ClassNotFoundException {
        if (!isSuper)
            super_readExternal_ProjectReference(input);
        // When the input is not a PDSObjectInput, identity is read before name, and the writer
        // must keep the same order. With a PDSObjectInput, both strings stay unset for later
        // inflation.
        if (!(input instanceof PDSObjectInput)) {
            identity = (String) input.readObject();
            name = (String) input.readObject();
        }
        return true;
    }

    // The delegate must be a Project. A WTException from initialize becomes a WTRuntimeException
    // with resource key "7", and the overload below does the same for a ProjectReference delegate.
    public void inflate(Persistable delegate) {
        try {
            initialize((Project) delegate);
        } catch(WTException wte) {
            throw new WTRuntimeException(wte, "wt.project.projectResource", "7", null);
        }
    }

    public void inflate(CachedObjectReference delegate) {
        try {
            initialize((ProjectReference) delegate);
        } catch(WTException wte) {
            throw new WTRuntimeException(wte, "wt.project.projectResource", "7", null);
        }
    }

    @Override
    protected void initialize() throws WTException {
        super.initialize();
    }
}
