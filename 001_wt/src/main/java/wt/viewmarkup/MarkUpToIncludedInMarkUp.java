package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.BinaryLink;
import wt.util.WTPropertyVetoException;

/**
 * A link from a markup (role A, "markUp") to the markup that includes it (role B,
 * "includedInMarkUp"), such as an interference within its report.
 */
@GenAsBinaryLink(roleA = @GeneratedRole(name = "markUp", type = MarkUp.class),
        roleB = @GeneratedRole(name = "includedInMarkUp", type = MarkUp.class))
public interface MarkUpToIncludedInMarkUp extends BinaryLink {

    public static final String MARK_UP_ROLE = "markUp";

    public static final String INCLUDED_IN_MARK_UP_ROLE = "includedInMarkUp";

    /** The name of the included markup within the including one. */
    public String getName();

    public MarkUp getMarkUp();

    public void setMarkUp(MarkUp markUp) throws WTPropertyVetoException;

    /**
     * Both roles are MarkUp, so swapped arguments compile. Role A is the included markup and role
     * B is the one including it.
     */
    public MarkUp getIncludedInMarkUp();

    public void setIncludedInMarkUp(MarkUp includedInMarkUp) throws WTPropertyVetoException;

    /**
     * Extra properties are held as one String. This interface fixes no format for them.
     */
    public String getAdditionalProperties();

    public void setAdditionalProperties(String additionalProperties) throws WTPropertyVetoException;
}
