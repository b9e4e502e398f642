package com.ptc.windchill.bac.specfile.jaxb;

/**
 * A user named in a BAC spec file, by name, e-mail address and/or unique federation id (UFID).
 */
public class WTUser {

    /**
     * Any of the three may be null, since a user can be named by just one of them.
     */
    protected String name;

    protected String emailid;

    protected String ufid;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getEmailid() {
        return emailid;
    }

    public void setEmailid(String value) {
        this.emailid = value;
    }

    public String getUfid() {
        return ufid;
    }

    public void setUfid(String value) {
        this.ufid = value;
    }
}
