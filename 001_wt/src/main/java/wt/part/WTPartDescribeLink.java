package wt.part;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;
import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.doc.WTDocument;
import wt.esi.Releasable;
import wt.fc.archive.Archiveable;
import wt.iba.value.AttributeContainer;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.vc.struct.IteratedDescribeLink;

/**
 * <p>A WTPartDescribeLink represents a relationship of describe to describedBy between a WTPart (describes) and WTDocument (describedBy).</p>
 *
 */
@GenAsBinaryLink(superClass = IteratedDescribeLink.class, interfaces = {AssociationConstrainable.class,
	Releasable.class, Archiveable.class, WTPartDocumentLink.class, Typed.class,
	WTPartDescribeLinkTypeInterface.class}, versions = {2584647776604274087L, 1320658297521602789L}, roleA = @GeneratedRole(name = "describes", type = WTPart.class, supportedAPI = SupportedAPI.PUBLIC, cardinality = Cardinality.ONE_TO_MANY), roleB = @GeneratedRole(name = "describedBy", type = WTDocument.class, supportedAPI = SupportedAPI.PUBLIC, cardinality = Cardinality.ONE_TO_MANY, owner = false), tableProperties = @TableProperties(tableName = "WTPartDescribeLink", oracleTableSize = OracleTableSize.HUGE))
public class WTPartDescribeLink extends _WTPartDescribeLink {

	static final long serialVersionUID = 1;

	public static final String ROLE_AOBJECT_ROLE = "roleAObject";

	public static final String ROLE_BOBJECT_ROLE = "roleBObject";

	public static final String ALL_ROLES = "ALL";

	public static final String BOTH_ROLES = "BOTH";

	public static final String ROLE_AOBJECT_REF = "roleAObjectRef";

	public static final String ROLE_BOBJECT_REF = "roleBObjectRef";

	/**
	 * <p>Create a WTPartDescribeLink instance based on the proposed WTPart (describes) and WTDocument (describedBy).</p>
	 * @throws WTException
	 * @param part The WTPart (describes) which will describe the document.
	 * @param document the WTDocument (describedBy) which will be described by the part.
	 */
	public static WTPartDescribeLink newWTPartDescribeLink(WTPart part, WTDocument document) throws WTException {

		WTPartDescribeLink link = new WTPartDescribeLink();
		// The part fills the describes role (role A), and the document fills the describedBy role
		// (role B).
		link.initialize(part, document);

		return link;
	}

	/**
	 * Read the contents of this persistent object from the java data input
	 * stream.
	 *
	 * @param input The java input stream to read from.
	 * @param serialVersionUID The serial version uid that this stream was
	 * serialized under.
	 */
	boolean readVersion2584647776604274087L(ObjectInput input, long serialVersionUID, boolean passThrough) throws IOException, ClassNotFoundException {
		if (!passThrough) {
			super_readExternal_WTPartDescribeLink(input);
		}
		this.typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		// A PDSObjectInput stream does not carry the attribute container, so it is read only from
		// other streams. Reading it from a PDS stream would shift every later read.
		if (!(input instanceof PDSObjectInput)) {
			theAttributeContainer = (AttributeContainer) input.readObject();
		}
		return true;
	}

	/**
	 * Read the contents of this persistent object from the java data input
	 * stream.
	 * @param input The java input stream to read from.
	 * @param serialVersionUID The serial version uid that this stream was
	 * serialized under.
	 */
	boolean readVersion1320658297521602789L(ObjectInput input, long serialVersionUID, boolean passThrough) throws IOException, ClassNotFoundException {
		// This layout holds nothing beyond the superclass fields, so typeDefinitionReference and
		// the attribute container keep their defaults.
		if (!passThrough) {
			super_readExternal_WTPartDescribeLink(input);
		}
		return true;
	}

	/**
	 * Stub methods for Support APIs for type based attributes
	 */
	@Override
	public Object getValue() {
		// Callers of these stubs get null back. setValue discards its arguments.
		return null;
	}

	@Override
	public void setValue(String path, String value) {

	}

	@Override
	public String getFlexTypeIdPath() {
		return null;
	}

	@Override
	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

}
