package wt.part;

import java.io.Serializable;

import wt.fc.ObjectReference;

/**
 * One replacement of an assembly's child: under the parent, the original child is replaced by the
 * replacing child.
 */
public class ReplaceAssemblyInfo implements Serializable {
	/**
	 * Fixed at 1 so serialized instances stay readable while the class keeps its shape.
	 */
	private static final long serialVersionUID = 1;

	private final ObjectReference parent;
	private final ObjectReference originalChild;
	private final ObjectReference replaceChild;

	/**
	 * The references are kept as given, not copied or checked, so any of them may be null.
	 */
	public ReplaceAssemblyInfo(ObjectReference parent, ObjectReference originalChild, ObjectReference replaceChild) {
		this.parent = parent;
		this.originalChild = originalChild;
		this.replaceChild = replaceChild;
	}

	public ObjectReference getParent() {
		return parent;
	}

	public ObjectReference getOriginalChild() {
		return originalChild;
	}

	public ObjectReference getReplaceChild() {
		return replaceChild;
	}
}
