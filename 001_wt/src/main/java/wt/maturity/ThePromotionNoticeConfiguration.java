package wt.maturity;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ForeignKeyLink;

/**
 * The link of a promotion notice (role A, "thePromotionNotice") to its baseline (role B,
 * "configuration"), held as a reference by the promotion notice.
 */
@GenAsBinaryLink(superClass = ForeignKeyLink.class,
        roleA = @GeneratedRole(name = "thePromotionNotice", type = PromotionNotice.class),
        roleB = @GeneratedRole(name = "configuration", type = MaturityBaseline.class))
public abstract class ThePromotionNoticeConfiguration extends ForeignKeyLink {

    static final long serialVersionUID = 1;

    public PromotionNotice getThePromotionNotice() {
        // A role A object of any other type throws ClassCastException; the annotation fixes role A
        // to PromotionNotice.
        return (PromotionNotice) getRoleAObject();
    }

    public MaturityBaseline getConfiguration() {
        // A role B object that is not a MaturityBaseline throws ClassCastException.
        return (MaturityBaseline) getRoleBObject();
    }
}
