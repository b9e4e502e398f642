package wt.replication.sender;

import java.io.Serializable;

/**
 * What a unit dropped in a mailbox folder tells the receiving site about itself: name, number,
 * description, the sending site and the team template (domain.name) it is received for.
 */
public class EMBWTUnitDesc implements Serializable {
    /**
     * Fixed at 1, so serialized descriptions stay readable when fields are only added.
     */
    static final long serialVersionUID = 1;

    private String name;
    private String number;
    private String description;
    private String siteUrl;
    /**
     * The domain and template name are held in one string, joined by a dot. Every field may be
     * null.
     */
    private String fullTeamTemplateName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getFullTeamTemplateName() {
        return fullTeamTemplateName;
    }

    public void setFullTeamTemplateName(String fullTeamTemplateName) {
        this.fullTeamTemplateName = fullTeamTemplateName;
    }
}
