package wt.replication.sender;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;

import wt.content.ApplicationData;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.intersvrcom.Site;
import wt.method.RemoteInterface;
import wt.replication.WTReplicationException;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The sender of units: schedules the sending of a unit to other sites, adds content to units and
 * tells the state of the sendings.
 */
@RemoteInterface
public interface SenderService {

    /**
     * The three addContentToUnit overloads add the file at path under the given role. They differ
     * only in how the unit is found: by number, by number, version and iteration, or by reference.
     */
    public WTUnit addContentToUnit(String unitNumber, String path, wt.content.ContentRoleType aRole) throws WTException;

    public WTUnit uploadUnitInitialize(UnitSendRecord aTransInfo, String srcSiteName, String transport, java.lang.String folderPath, boolean checkTimestamp, java.sql.Timestamp timestamp) throws WTReplicationException,WTException;

    public WTUnit addContentToUnit(String unitNumber, String unitVersion, String unitIteration, String path, wt.content.ContentRoleType aRole) throws WTException;

    public void testManifest(WTUnit aUnit, ApplicationData aAppl, String aInputFilePath) throws WTException;

    public WTUnit addContentToUnit(ObjectReference ref, String path, wt.content.ContentRoleType aRole) throws WTException;

    public Enumeration getRemoteTeamTemplates(Site aSite) throws WTException;

    /**
     * The success, failure and status messages go to the send record and its schedule item, as
     * UnitSendRecord.newUnitSendRecord takes them.
     */
    public void scheduleSendOperation(WTUnit unit, String teamTemplateName, Site site, boolean useEmb, String folderPath, Timestamp sendTime, boolean checkTimestamp, String succMessage, String failMessage, String statusMsg, Locale userLocale) throws WTException, WTPropertyVetoException;

    public Enumeration getAllSendRecordsForUnit(WTUnit unit) throws WTException;

    /**
     * Filters by schedule status code; the next method filters by the sender's replication status
     * instead.
     */
    public QueryResult getSendRecordsByScheduleStatus(WTUnit unit, String siteName, String statusCode) throws WTException;

    public QueryResult getSendRecordsBySenderStatus(WTUnit unit, String siteName, UnitReplicationStatus status) throws WTException;

    public QueryResult getAllSendRecordsForSite(WTUnit unit, String siteName) throws WTException;

    public boolean isSendOperationActive(WTUnit unit, String siteName) throws WTException;

}
