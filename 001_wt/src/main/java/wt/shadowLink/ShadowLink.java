/*
 * Defines a stored many-to-many link from a primary shadow baseline on role A to a secondary
 * shadow baseline on role B, with role accessors inherited from the generated base class. The
 * factory creates a link, runs the inherited initialization and then sets both roles. Equality and
 * hashing look only at the two role object references and not at the link's own persistence
 * identity, so two links joining the same pair compare equal.
 */
package wt.shadowLink;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import org.apache.log4j.Logger;

import wt.fc.ObjectToObjectLink;
import wt.log4j.LogR;
import wt.shadow.ShadowBaseline;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The unique constraint forbids storing two links for the same role A and role B id pair, and the
 * composite index adds the link's own identifier and class name to those ids.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class, roleA = @GeneratedRole(name = "primaryShadow", type = ShadowBaseline.class,
        cardinality = Cardinality.MANY), roleB = @GeneratedRole(name = "secondaryShadow", type = ShadowBaseline.class,
        cardinality = Cardinality.MANY), tableProperties = @TableProperties(compositeUnique1 = "roleAObjectRef.key.id+roleBObjectRef" +
        ".key.id", compositeIndex3 = "roleAObjectRef.key.id+roleBObjectRef.key.id+thePersistInfo.theObjectIdentifier.id+thePersistInfo" +
        ".theObjectIdentifier.classname"))
public class ShadowLink extends _ShadowLink {
    private static final Logger LOGGER = LogR.getLogger(ShadowLink.class.getName());
    static final long serialVersionUID = 1;

    public static ShadowLink newShadowLink(ShadowBaseline primaryShadow, ShadowBaseline secondaryShadow)
            throws WTPropertyVetoException, WTException {
        ShadowLink link = new ShadowLink();
        link.initialize(primaryShadow, secondaryShadow);
        return link;
    }

    protected void initialize(ShadowBaseline primaryShadow, ShadowBaseline secondaryShadow) throws WTException, WTPropertyVetoException {
        // The inherited no-argument initialize runs before either role is set.
        this.initialize();
        this.setPrimaryShadow(primaryShadow);
        this.setSecondaryShadow(secondaryShadow);
    }

    @Override
    public int hashCode() {
        // Ordered combination, so for example role hashes 2 and 5 give 31*2+5 = 67, while the
        // swapped pair gives 157; a null reference counts as 0.
        int hash = 31 * (this.getRoleAObjectRef() == null ? 0 : this.getRoleAObjectRef().hashCode()) +
                (this.getRoleBObjectRef() == null ? 0 : this.getRoleBObjectRef().hashCode());
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("hasCode= " + hash + " for this=" + this);
        }

        return hash;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if(this == o) {
            result = true;
        } else if(o != null && this.getClass() == o.getClass()) {
            ShadowLink link = (ShadowLink)o;
            // Null-safe: two null role A references count as equal.
            if(this.getRoleAObjectRef() == null ? link.getRoleAObjectRef() != null
                    : !this.getRoleAObjectRef().equals(link.getRoleAObjectRef())) {
                result = false;
            } else if(this.getRoleBObjectRef() == null ? link.getRoleBObjectRef() != null
                    : !this.getRoleBObjectRef().equals(link.getRoleBObjectRef())) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        if(ShadowLink.LOGGER.isTraceEnabled()) {
            ShadowLink.LOGGER.trace("Equals result: " + result + " - this=" + this + ", other=" + o);
        }
        return result;
    }

    @Override
    public String toString() {
        // Also the text written by the trace logging in hashCode and equals.
        return ShadowLink.class.getName() + ": [primaryShadow=" + this.getRoleAObjectRef() + ", secondaryShadow=" + this.getRoleBObjectRef() + "]";
    }
}
