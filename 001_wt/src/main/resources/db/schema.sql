-- The tables of the persistable classes of the build, for PostgreSQL, as the metadata of
-- wt.introspection gives them (a table per concrete persistable class, named after the class;
-- the columns its writeExternal stores; the object id is the primary key), the functions that
-- PostgreSQLDMLGenerator calls and the sequences: id_sequence gives the object ids (wt.pom.OIDPool).
-- Load it into a new, empty database as its owner (see the README: "The database").

CREATE SEQUENCE id_sequence;

-- IN_STRING with a start position (and an occurrence), as PostgreSQLDMLGenerator calls it
CREATE FUNCTION WTInString4(str text, sub text, pos integer, occurrence integer) RETURNS integer
LANGUAGE plpgsql IMMUTABLE STRICT AS $$
DECLARE
  i integer := pos;
  found integer := 0;
  p integer;
BEGIN
  IF pos < 1 OR occurrence < 1 THEN
    RETURN 0;
  END IF;
  LOOP
    p := strpos(substr(str, i), sub);
    IF p = 0 THEN
      RETURN 0;
    END IF;
    found := found + 1;
    IF found = occurrence THEN
      RETURN i + p - 1;
    END IF;
    i := i + p;
  END LOOP;
END $$;
CREATE FUNCTION WTInString3(str text, sub text, pos integer) RETURNS integer
LANGUAGE sql IMMUTABLE STRICT AS $$ SELECT WTInString4(str, sub, pos, 1) $$;
-- PREFIX400: the first 400 characters of a string (wt.ufid.FederatableServerHelper compares ids by it)
CREATE FUNCTION PREFIX400(str text) RETURNS text
LANGUAGE sql IMMUTABLE STRICT AS $$ SELECT substr(str, 1, 400) $$;
CREATE SEQUENCE disabledrule_seq;
-- a column of the SEQUENCE column type is left out of the insert and takes the next value of <column>_seq
CREATE SEQUENCE entryNumber_seq;
CREATE SEQUENCE managedbaseline_seq;
CREATE SEQUENCE occurrence_data_identifier_seq;
CREATE SEQUENCE occurrence_identifier_seq;
CREATE SEQUENCE placeholderid_seq;
CREATE SEQUENCE team_seq;
CREATE SEQUENCE wtkey_seq;

-- wt.access.AccessControlRule
CREATE TABLE AccessControlRule (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  typeId VARCHAR(4000),
  stateName VARCHAR(4000),
  classnamekeyprincipalReference VARCHAR(4000),
  idA3principalReference BIGINT,
  allExceptPrincipal SMALLINT,
  grantPermissions VARCHAR(4000),
  denyPermissions VARCHAR(4000),
  absoluteDenyPermissions VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.access.AccessControlSurrogate
CREATE TABLE AccessControlSurrogate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  targetClassName VARCHAR(4000),
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.meeting.actionitem.ActionItem
CREATE TABLE ActionItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.ActionPullItem
CREATE TABLE ActionPullItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  idid BIGINT,
  srcSystemid VARCHAR(4000),
  deliveryTypeitemLabel INTEGER,
  addressdestinationitemLabel VARCHAR(4000),
  inboxIDitemLabel VARCHAR(4000),
  outboxIDitemLabel VARCHAR(4000),
  transportTyperequestedTr_f6b37 VARCHAR(4000),
  returnTypeitemLabel INTEGER,
  deliveryTypereceiptLabel INTEGER,
  addressdestinationreceiptLabel VARCHAR(4000),
  inboxIDreceiptLabel VARCHAR(4000),
  outboxIDreceiptLabel VARCHAR(4000),
  transportTyperequestedTr_0a41c VARCHAR(4000),
  returnTypereceiptLabel INTEGER,
  status VARCHAR(4000),
  totalSize BIGINT,
  argTypesdesc BYTEA,
  argsdesc BYTEA,
  targetClassdesc VARCHAR(4000),
  targetMethoddesc VARCHAR(4000),
  fullUrl VARCHAR(4000),
  pullMethod VARCHAR(4000),
  argTypespipeDesc BYTEA,
  argspipeDesc BYTEA,
  targetClasspipeDesc VARCHAR(4000),
  targetMethodpipeDesc VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.ActionShippingItem
CREATE TABLE ActionShippingItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  idid BIGINT,
  srcSystemid VARCHAR(4000),
  deliveryTypeitemLabel INTEGER,
  addressdestinationitemLabel VARCHAR(4000),
  inboxIDitemLabel VARCHAR(4000),
  outboxIDitemLabel VARCHAR(4000),
  transportTyperequestedTr_f6b37 VARCHAR(4000),
  returnTypeitemLabel INTEGER,
  deliveryTypereceiptLabel INTEGER,
  addressdestinationreceiptLabel VARCHAR(4000),
  inboxIDreceiptLabel VARCHAR(4000),
  outboxIDreceiptLabel VARCHAR(4000),
  transportTyperequestedTr_0a41c VARCHAR(4000),
  returnTypereceiptLabel INTEGER,
  status VARCHAR(4000),
  totalSize BIGINT,
  argTypesdesc BYTEA,
  argsdesc BYTEA,
  targetClassdesc VARCHAR(4000),
  targetMethoddesc VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.ActivityActivityLink
CREATE TABLE ActivityActivityLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  eventActionMap VARCHAR(4000),
  classnamekeytemplate VARCHAR(4000),
  idA3template BIGINT,
  backLoop SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.ActivityAssignmentLink
CREATE TABLE ActivityAssignmentLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.ActivityConnectorLink
CREATE TABLE ActivityConnectorLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  eventActionMap VARCHAR(4000),
  classnamekeytemplate VARCHAR(4000),
  idA3template BIGINT,
  backLoop SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.admin.AdministrativeDomain
CREATE TABLE AdministrativeDomain (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  description VARCHAR(4000),
  classnamekeyparentDomainRef VARCHAR(4000),
  idA3parentDomainRef BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.AlertItem
CREATE TABLE AlertItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  idid BIGINT,
  srcSystemid VARCHAR(4000),
  deliveryTypeitemLabel INTEGER,
  addressdestinationitemLabel VARCHAR(4000),
  inboxIDitemLabel VARCHAR(4000),
  outboxIDitemLabel VARCHAR(4000),
  transportTyperequestedTr_f6b37 VARCHAR(4000),
  returnTypeitemLabel INTEGER,
  deliveryTypereceiptLabel INTEGER,
  addressdestinationreceiptLabel VARCHAR(4000),
  inboxIDreceiptLabel VARCHAR(4000),
  outboxIDreceiptLabel VARCHAR(4000),
  transportTyperequestedTr_0a41c VARCHAR(4000),
  returnTypereceiptLabel INTEGER,
  status VARCHAR(4000),
  totalSize BIGINT,
  idconfirmsID BIGINT,
  srcSystemconfirmsID VARCHAR(4000),
  alert VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.content.ApplicationData
CREATE TABLE ApplicationData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  role VARCHAR(4000),
  contentIdentity VARCHAR(4000),
  classnamekeyholderReference VARCHAR(4000),
  idA3holderReference BIGINT,
  fileName VARCHAR(4000),
  description VARCHAR(4000),
  uploadedFromPath VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintItem
CREATE TABLE AssociationConstraintItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  link_baseType VARCHAR(4000),
  linkType VARCHAR(4000),
  roleAType VARCHAR(4000),
  roleBType VARCHAR(4000),
  implied SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- com.ptc.windchill.bac.delivery.BACDelivery
CREATE TABLE BACDelivery (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  number_ VARCHAR(4000),
  classnamekeypackageReference VARCHAR(4000),
  idA3packageReference BIGINT,
  target VARCHAR(4000),
  status VARCHAR(4000),
  filter VARCHAR(4000),
  downloadURL VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.rule.bac.BACOIRDeleteRecord
CREATE TABLE BACOIRDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  isEnabled VARCHAR(4000),
  name VARCHAR(4000),
  typeId VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- com.ptc.windchill.bac.BACPackage
CREATE TABLE BACPackage (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  description VARCHAR(4000),
  spec VARCHAR(4000),
  iteration INTEGER,
  latest SMALLINT,
  locked SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- com.ptc.windchill.bac.delivery.BACReceivedDelivery
CREATE TABLE BACReceivedDelivery (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  number_ VARCHAR(4000),
  packageName VARCHAR(4000),
  packageUfid VARCHAR(4000),
  packageRevision VARCHAR(4000),
  deliveryNumber VARCHAR(4000),
  deliveryUFID VARCHAR(4000),
  sourceRepository VARCHAR(4000),
  lastKnownDomain VARCHAR(4000),
  numberOfChunks INTEGER,
  zipCreationTime TIMESTAMP,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  containerName VARCHAR(4000),
  applicationContext VARCHAR(4000),
  importStatus VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- com.ptc.windchill.bac.BACTarget
CREATE TABLE BACTarget (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  systemName VARCHAR(4000),
  systemType VARCHAR(4000),
  guid VARCHAR(4000),
  lastKnownDomain VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.bac.BACWFProxyTemplateDeleteRecord
CREATE TABLE BACWFProxyTemplateDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  parentProcess VARCHAR(200),
  subProcess VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.bac.BACWfTemplateDeleteRecord
CREATE TABLE BACWfTemplateDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  creator VARCHAR(4000),
  creatorDn VARCHAR(4000),
  creatorEmail VARCHAR(4000),
  isEnabled VARCHAR(4000),
  modifier VARCHAR(4000),
  modifierDn VARCHAR(4000),
  modifierEmail VARCHAR(4000),
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.org.bac.BACWTGroupDeleteRecord
CREATE TABLE BACWTGroupDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  domainPath VARCHAR(4000),
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.Ballots
CREATE TABLE Ballots (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.configuration.BaselineConfigurationPathOverride
CREATE TABLE BaselineConfigurationPathOverride (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeypathOverride_44f80 VARCHAR(4000),
  idA3pathOverrideReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.baseline.BaselineMember
CREATE TABLE BaselineMember (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.Bookmark
CREATE TABLE Bookmark (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  classnamekeyfolderReference VARCHAR(4000),
  idA3folderReference BIGINT,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  classnamekeynotebookReference VARCHAR(4000),
  idA3notebookReference BIGINT,
  url BYTEA,
  PRIMARY KEY (idA2A2)
);

-- wt.build.BuildHistory
CREATE TABLE BuildHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.folder.Cabinet
CREATE TABLE Cabinet (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  description VARCHAR(4000),
  personalCabinet SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.receiver.CameFromUnit
CREATE TABLE CameFromUnit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.wip.CheckoutLink
CREATE TABLE CheckoutLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  wipState VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.ClashItem1ClashToClashReportLink
CREATE TABLE ClashItem1ClashToClashReportLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.ClashItem2ClashToClashReportLink
CREATE TABLE ClashItem2ClashToClashReportLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.ClashToClashReportLink
CREATE TABLE ClashToClashReportLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  additionalProperties VARCHAR(4000),
  block VARCHAR(4000),
  blob$block BYTEA,
  classnamekeyclashItem1Ma_4d47e VARCHAR(4000),
  idA3clashItem1MasterReference BIGINT,
  classnamekeyclashItem1Pa_d6536 VARCHAR(4000),
  idA3clashItem1ParentReference BIGINT,
  classnamekeyclashItem1Re_0b480 VARCHAR(4000),
  idA3clashItem1Reference BIGINT,
  clashItem1Transform SMALLINT,
  a00TransOne DOUBLE PRECISION,
  a01TransOne DOUBLE PRECISION,
  a02TransOne DOUBLE PRECISION,
  a10TransOne DOUBLE PRECISION,
  a11TransOne DOUBLE PRECISION,
  a12TransOne DOUBLE PRECISION,
  a20TransOne DOUBLE PRECISION,
  a21TransOne DOUBLE PRECISION,
  a22TransOne DOUBLE PRECISION,
  txTransOne DOUBLE PRECISION,
  tyTransOne DOUBLE PRECISION,
  tzTransOne DOUBLE PRECISION,
  classnamekeyclashItem2Ma_1801d VARCHAR(4000),
  idA3clashItem2MasterReference BIGINT,
  classnamekeyclashItem2Pa_a10d5 VARCHAR(4000),
  idA3clashItem2ParentReference BIGINT,
  classnamekeyclashItem2Re_2435f VARCHAR(4000),
  idA3clashItem2Reference BIGINT,
  clashItem2Transform SMALLINT,
  a00TransTwo DOUBLE PRECISION,
  a01TransTwo DOUBLE PRECISION,
  a02TransTwo DOUBLE PRECISION,
  a10TransTwo DOUBLE PRECISION,
  a11TransTwo DOUBLE PRECISION,
  a12TransTwo DOUBLE PRECISION,
  a20TransTwo DOUBLE PRECISION,
  a21TransTwo DOUBLE PRECISION,
  a22TransTwo DOUBLE PRECISION,
  txTransTwo DOUBLE PRECISION,
  tyTransTwo DOUBLE PRECISION,
  tzTransTwo DOUBLE PRECISION,
  commonAttributeMapArr VARCHAR(4000),
  blob$commonAttributeMapArr BYTEA,
  classnamekeycommonParent_3eb9c VARCHAR(4000),
  idA3commonParentReference BIGINT,
  componentInstancePath1 VARCHAR(4000),
  componentInstancePath2 VARCHAR(4000),
  genericAttributeMapArr VARCHAR(4000),
  blob$genericAttributeMapArr BYTEA,
  groupName1 VARCHAR(1000),
  groupName2 VARCHAR(1000),
  minimumDistance DOUBLE PRECISION NOT NULL,
  name VARCHAR(200),
  parent1AttributeMapArr VARCHAR(4000),
  blob$parent1AttributeMapArr BYTEA,
  parent2AttributeMapArr VARCHAR(4000),
  blob$parent2AttributeMapArr BYTEA,
  part1AttributeMapArr VARCHAR(4000),
  blob$part1AttributeMapArr BYTEA,
  part2AttributeMapArr VARCHAR(4000),
  blob$part2AttributeMapArr BYTEA,
  severity DOUBLE PRECISION NOT NULL,
  status INTEGER NOT NULL,
  typeOfInterference VARCHAR(200),
  volume DOUBLE PRECISION NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.ClashToIDDMasterLink
CREATE TABLE ClashToIDDMasterLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.collaboration.CollaborationDefInstanceLink
CREATE TABLE CollaborationDefInstanceLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.CombinedPathOccurrenceDataLink
CREATE TABLE CombinedPathOccurrenceDataLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.CombinedPathOccurrenceDataMaster
CREATE TABLE CombOccurrenceDataMaster (
  series VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.CombinedPathOccurrenceDocumentation
CREATE TABLE CombOccurrenceDocumentation (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  classnamekeydocReference VARCHAR(4000),
  idA3docReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.CombinedPathOccurrenceUserIBAs
CREATE TABLE CombOccurrenceUserIBAs (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.effectivity.ConfigurationItem
CREATE TABLE ConfigurationItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  effectivityType VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.ConnectorActivityLink
CREATE TABLE ConnectorActivityLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  eventActionMap VARCHAR(4000),
  classnamekeytemplate VARCHAR(4000),
  idA3template BIGINT,
  backLoop SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.ConnectorConnectorLink
CREATE TABLE ConnectorConnectorLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  eventActionMap VARCHAR(4000),
  classnamekeytemplate VARCHAR(4000),
  idA3template BIGINT,
  backLoop SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.inf.team.ContainerTeam
CREATE TABLE ContainerTeam (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  category VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.ContextCombinedPathOccurrenceData
CREATE TABLE ContextCombinedPathOccurrenceData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.ContextPathOccurrence
CREATE TABLE ContextPathOccurrence (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.ContextPathOccurrenceData
CREATE TABLE ContextPathOccurrenceData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.ContextTheCombinedPathOccurrence
CREATE TABLE ContextTheCombinedPathOccurrence (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.ContextTheUsesOccurrence
CREATE TABLE ContextTheUsesOccurrence (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.fv.master.ContReplHistory
CREATE TABLE ContReplHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  codeinstanceStatus VARCHAR(30),
  messageinstanceStatus VARCHAR(4000),
  rescheduleTimeinstanceStatus TIMESTAMP,
  submissionTime TIMESTAMP,
  executionStartTime TIMESTAMP,
  completionTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.ControlBranch
CREATE TABLE ControlBranch (
  adHocStringIdentifier VARCHAR(60),
  archiveTimestamparchiveInfo TIMESTAMP,
  restoreTimestamparchiveInfo TIMESTAMP,
  hasArchiveInfoarchiveInfo SMALLINT,
  classnamekeyC VARCHAR(4000),
  idA3C BIGINT,
  branchPointUfid VARCHAR(4000),
  classnamekeyB VARCHAR(4000),
  idA3B BIGINT,
  classnamekeyD VARCHAR(4000),
  idA3D BIGINT,
  oneOffVersionId VARCHAR(60),
  classnamekeypredecessorR_67088 VARCHAR(4000),
  idA3predecessorReference BIGINT,
  sessionOwner BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  variation1 VARCHAR(30),
  variation2 VARCHAR(30),
  versionId VARCHAR(60),
  viewId BIGINT,
  wipState VARCHAR(30),
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.CountedHistory
CREATE TABLE CountedHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  codeinstanceStatus VARCHAR(30),
  messageinstanceStatus VARCHAR(4000),
  rescheduleTimeinstanceStatus TIMESTAMP,
  submissionTime TIMESTAMP,
  executionStartTime TIMESTAMP,
  completionTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.Criterion
CREATE TABLE Criterion (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  satisfied SMALLINT,
  state VARCHAR(4000),
  classnamekeyobjectReference VARCHAR(4000),
  idA3objectReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.content.DataFormat
CREATE TABLE DataFormat (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  formatName VARCHAR(4000),
  mimeType VARCHAR(4000),
  extensions VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.monitor.DeadlineChangeEvent
CREATE TABLE DeadlineChangeEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  creatorRef SMALLINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  eventTime TIMESTAMP,
  eventType VARCHAR(4000),
  classnamekeyplanRef VARCHAR(4000),
  idA3planRef BIGINT,
  classnamekeysourceReference VARCHAR(4000),
  idA3sourceReference BIGINT,
  oldDeadline TIMESTAMP,
  newDeadline TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.monitor.DeadlineEvent
CREATE TABLE DeadlineEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  creatorRef SMALLINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  eventTime TIMESTAMP,
  eventType VARCHAR(4000),
  classnamekeyplanRef VARCHAR(4000),
  idA3planRef BIGINT,
  classnamekeysourceReference VARCHAR(4000),
  idA3sourceReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.inf.template.DefaultWTContainerTemplate
CREATE TABLE DefaultWTContainerTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  locale VARCHAR(4000),
  enabled SMALLINT,
  xml VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.build.DeletedBuildReference
CREATE TABLE DeletedBuildReference (
  cadSynchronized VARCHAR(30) NOT NULL,
  classnamekeychildPartMas_e5c20 VARCHAR(4000),
  idA3childPartMasterReference BIGINT,
  classnamekeyparentAssemb_57b01 VARCHAR(4000),
  idA3parentAssemblyReference BIGINT,
  sourceIdentification SMALLINT,
  uniqueIdC VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  usesOccurrenceIdentifier BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON DeletedBuildReference (usesOccurrenceIdentifier);

-- wt.projmgmt.resource.Deliverable
CREATE TABLE Deliverable (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  afterDeadline BIGINT,
  attrValueMap VARCHAR(4000),
  beforeDeadline BIGINT,
  configuration BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  currentWorkCost DOUBLE PRECISION,
  deadline TIMESTAMP,
  description VARCHAR(4000),
  duration BIGINT,
  enabled SMALLINT,
  endTime TIMESTAMP,
  estimatedFinishDate TIMESTAMP,
  eventList VARCHAR(4000),
  eventSet VARCHAR(4000),
  executionState VARCHAR(4000),
  healthStatus VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  projectCategory VARCHAR(4000),
  projectDeliverable SMALLINT,
  classnamekeyresourceRef VARCHAR(4000),
  idA3resourceRef BIGINT,
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  startTime TIMESTAMP,
  statusDescription VARCHAR(4000),
  targetConfiguration VARCHAR(4000),
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.DeliverableLink
CREATE TABLE DeliverableLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.DerivedFromConfigSpecLink
CREATE TABLE DerivedFromConfigSpecLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.DerivedFromNavCriteriaLink
CREATE TABLE DerivedFromNavCriteriaLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.DerivedImage
CREATE TABLE DerivedImage (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  CADFormName VARCHAR(200),
  CADPartName VARCHAR(200),
  additionalInfo VARCHAR(2000),
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  assemblyFeatureBitmask INTEGER,
  boundingBox_0 DOUBLE PRECISION,
  boundingBox_1 DOUBLE PRECISION,
  boundingBox_2 DOUBLE PRECISION,
  boundingBox_3 DOUBLE PRECISION,
  boundingBox_4 DOUBLE PRECISION,
  boundingBox_5 DOUBLE PRECISION,
  defaultRepresentation SMALLINT,
  derivationType VARCHAR(4000) NOT NULL,
  classnamekeyderivedFromR_8f26a VARCHAR(4000),
  idA3derivedFromReference BIGINT,
  description VARCHAR(2000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  hasBoundingBox SMALLINT,
  hasOctree SMALLINT,
  inheritedDomain SMALLINT,
  name VARCHAR(60) NOT NULL,
  outOfDate SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  representationType VARCHAR(4000) NOT NULL,
  labelssecurityLabels VARCHAR(4000),
  classnamekeytheRepresent_b6300 VARCHAR(4000),
  idA3theRepresentableReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.meeting.actionitem.DiscreteActionItem
CREATE TABLE DiscreteActionItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.DiscussionForum
CREATE TABLE DiscussionForum (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydefinitionRe_91efe VARCHAR(4000),
  idA3definitionReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  eventSet VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  state INTEGER,
  closed SMALLINT,
  description VARCHAR(200),
  name VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.DiscussionForumTemplate
CREATE TABLE DiscussionForumTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(200),
  name VARCHAR(200) NOT NULL,
  contentsstructure BYTEA,
  encodingstructure VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.DiscussionPosting
CREATE TABLE DiscussionPosting (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydefinitionRe_91efe VARCHAR(4000),
  idA3definitionReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  eventSet VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  state INTEGER,
  message VARCHAR(4000),
  classnamekeyparentPostin_eeb79 VARCHAR(4000),
  idA3parentPostingReference BIGINT,
  subject VARCHAR(200),
  classnamekeysubjectObjec_981c6 VARCHAR(4000),
  idA3subjectObjectReference BIGINT,
  branchIdA3subjectVersion_39e90 BIGINT,
  classnamekeysubjectVersi_f77a3 VARCHAR(4000),
  classnamekeytheDiscussio_dbfbb VARCHAR(4000),
  idA3theDiscussionTopicRe_4b463 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.DiscussionRecipientUserLink
CREATE TABLE DiscussionRecipientUserLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.DiscussionTopic
CREATE TABLE DiscussionTopic (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydefinitionRe_91efe VARCHAR(4000),
  idA3definitionReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  eventSet VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  state INTEGER,
  description VARCHAR(4000),
  classnamekeyforumReference VARCHAR(4000),
  idA3forumReference BIGINT,
  name VARCHAR(4000),
  classnamekeyparentTopicR_4496c VARCHAR(4000),
  idA3parentTopicReference BIGINT,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.fc.dynamicenum.DynamicEnumerationValue
CREATE TABLE DynamicEnumerationValue (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  enumClassname VARCHAR(4000),
  value VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.eff.EffChangeAudit
CREATE TABLE EffChangeAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.electronicIdentity.ElectronicSignature
CREATE TABLE ElectronicSignature (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  active SMALLINT,
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  name VARCHAR(200) NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.epm.build.EPMBuildHistory
CREATE TABLE EPMBuildHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.epm.build.EPMBuildRule
CREATE TABLE EPMBuildRule (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  buildType VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.epm.EPMCADNamespace
CREATE TABLE EPMCADNamespace (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  CADName VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.epm.EPMDocConfigSpec
CREATE TABLE EPMDocConfigSpec (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  active VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.epm.EPMDocumentMaster
CREATE TABLE EPMDocumentMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  number_ VARCHAR(4000),
  name VARCHAR(4000),
  CADName VARCHAR(4000),
  docType VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.epm.workspaces.EPMInitialCheckinData
CREATE TABLE EPMInitialCheckinData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeynewObjectReference VARCHAR(4000),
  idA3newObjectReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.epm.workspaces.EPMWorkspace
CREATE TABLE EPMWorkspace (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.EquipmentResource
CREATE TABLE EquipmentResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  maxPercentUtilization INTEGER,
  overtimeRate DOUBLE PRECISION,
  equipmentLabel VARCHAR(4000),
  standardRate DOUBLE PRECISION,
  costPerUse DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.logs.EventLog
CREATE TABLE EventLog (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  currentSegment INTEGER,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.inf.container.ExchangeContainer
CREATE TABLE ExchangeContainer (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  namecontainerInfo VARCHAR(4000),
  descriptioncontainerInfo VARCHAR(4000),
  businessNamespacecontainerInfo SMALLINT,
  privateAccesscontainerInfo SMALLINT,
  sharingEnabledcontainerInfo SMALLINT,
  classnamekeyadministrato_93d54 VARCHAR(4000),
  idA3administratorsRefcon_e60ea BIGINT,
  classnamekeycreatorRefco_0928c VARCHAR(4000),
  idA3creatorRefcontainerInfo BIGINT,
  classnamekeydefaultCabin_13fe3 VARCHAR(4000),
  idA3defaultCabinetRefcon_f913b BIGINT,
  classnamekeydefaultDomai_61e33 VARCHAR(4000),
  idA3defaultDomainRefcont_52ceb BIGINT,
  classnamekeyownerRefcont_0a2a5 VARCHAR(4000),
  idA3ownerRefcontainerInfo BIGINT,
  classnamekeypublicParent_1a523 VARCHAR(4000),
  idA3publicParentDomainRe_a93fb BIGINT,
  classnamekeysystemCabine_c1bef VARCHAR(4000),
  idA3systemCabinetRefcont_6eaaf BIGINT,
  classnamekeysystemDomain_990a7 VARCHAR(4000),
  idA3systemDomainRefconta_2d4f7 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeyorganization_c8b1e VARCHAR(4000),
  idA3organizationReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.option.ExpressionMemberLink
CREATE TABLE ExpressionMemberLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  memberId VARCHAR(200) NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.content.ExternalStoredData
CREATE TABLE ExternalStoredData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  role VARCHAR(4000),
  contentIdentity VARCHAR(4000),
  classnamekeyholderReference VARCHAR(4000),
  idA3holderReference BIGINT,
  externalLocation VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.FacilityResource
CREATE TABLE FacilityResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  maxPercentUtilization INTEGER,
  overtimeRate DOUBLE PRECISION,
  facilityLabel VARCHAR(4000),
  standardRate DOUBLE PRECISION,
  costPerUse DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.multiFidelityDerivedImageLink
CREATE TABLE Fidelity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeymultiFidelit_5b36e VARCHAR(4000),
  idA3multiFidelityDerived_b3410 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.baseline.FloatingBaselineMember
CREATE TABLE FloatingBaselineMember (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  branchIdA3memberVersion BIGINT,
  classnamekeymemberVersion VARCHAR(4000),
  status VARCHAR(450),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON FloatingBaselineMember (status);

-- wt.workflow.notebook.FolderBookmarkLink
CREATE TABLE FolderBookmarkLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.FolderedBookmark
CREATE TABLE FolderedBookmark (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  classnamekeyfolderReference VARCHAR(4000),
  idA3folderReference BIGINT,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  classnamekeynotebookReference VARCHAR(4000),
  idA3notebookReference BIGINT,
  url BYTEA,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.ForumCookie
CREATE TABLE ForumCookie (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyuser VARCHAR(4000),
  idA3user BIGINT,
  classnamekeyforumReference VARCHAR(4000),
  idA3forumReference BIGINT,
  lastRead TIMESTAMP,
  readPostings VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.ForumCookieLink
CREATE TABLE ForumCookieLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.ForumSubjectLink
CREATE TABLE ForumSubjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  primary_ SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.ForumTopicLink
CREATE TABLE ForumTopicLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.GroupUserLink
CREATE TABLE GroupUserLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.content.HolderToContent
CREATE TABLE HolderToContent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.ImportedBookmark
CREATE TABLE ImportedBookmark (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  classnamekeyfolderReference VARCHAR(4000),
  idA3folderReference BIGINT,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  classnamekeynotebookReference VARCHAR(4000),
  idA3notebookReference BIGINT,
  url BYTEA,
  classnamekeysubjectObjec_981c6 VARCHAR(4000),
  idA3subjectObjectReference BIGINT,
  branchIdA3subjectVersion_e8bfb BIGINT,
  classnamekeysubjectVersi_d1e25 VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- com.ptc.windchill.rd.Inbox
CREATE TABLE Inbox (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.IncludedIn2
CREATE TABLE IncludedIn2 (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.InformationResource
CREATE TABLE InformationResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  classnamekeyinfoObjectRef VARCHAR(4000),
  idA3infoObjectRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.InstanceReplacementRecord
CREATE TABLE InstanceReplacementRecord (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnamekeyreplacementR_19f5f VARCHAR(4000),
  idA3replacementReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.ItemArguments
CREATE TABLE ItemArguments (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.IteratedForumSubjectLink
CREATE TABLE IteratedForumSubjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  branchIdA3roleBObjectRef BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  primary_ SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.IteratedNotebookSubjectLink
CREATE TABLE IteratedNotebookSubjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  branchIdA3roleBObjectRef BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.org.LicenseProfile
CREATE TABLE LicenseProfile (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  replicate SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.LifeCycleHistory
CREATE TABLE LifeCycleHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  action VARCHAR(4000),
  state VARCHAR(4000),
  classnamekeyobjectReference VARCHAR(4000),
  idA3objectReference BIGINT,
  classnamekeyactorRef VARCHAR(4000),
  idA3actorRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.LifeCycleManagedWtMarkUp
CREATE TABLE LifeCycleManagedWtMarkUp (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  MarkUpType VARCHAR(4000) NOT NULL,
  additionalInfo VARCHAR(2000),
  allowCopyForward SMALLINT,
  description VARCHAR(2000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  name VARCHAR(60) NOT NULL,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  additionalProperties VARCHAR(2000),
  classnamekeyassignedToRe_84ea8 VARCHAR(4000),
  idA3assignedToReference BIGINT,
  currentlyDetected SMALLINT NOT NULL,
  lastDetected TIMESTAMP,
  classnamekeymasterCommon_21dda VARCHAR(4000),
  idA3masterCommonParentRe_a6b24 BIGINT,
  classnamekeymasterRoleAR_99e48 VARCHAR(4000),
  idA3masterRoleAReference BIGINT,
  classnamekeymasterRoleBR_b2d27 VARCHAR(4000),
  idA3masterRoleBReference BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  teamId SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  teamTemplateId SMALLINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  userSeverity INTEGER NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.LifeCycleSignature
CREATE TABLE LifeCycleSignature (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeysigner VARCHAR(4000),
  idA3signer BIGINT,
  comments VARCHAR(4000),
  role VARCHAR(4000),
  vote SMALLINT,
  state VARCHAR(4000),
  classnamekeyobjectReference VARCHAR(4000),
  idA3objectReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.LifeCycleTemplate
CREATE TABLE LifeCycleTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  description VARCHAR(4000),
  basic SMALLINT,
  routing SMALLINT,
  classnamekeyphaseTemplateId VARCHAR(4000),
  idA3phaseTemplateId BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.LinkUsesOccurrence
CREATE TABLE LinkUsesOccurrence (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.LWWfAssignedActivity
CREATE TABLE LWWfAssignedActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  activityKey BIGINT,
  deadline TIMESTAMP,
  description VARCHAR(4000),
  instructions VARCHAR(4000),
  name VARCHAR(4000),
  processKey BIGINT,
  repositoryId BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.LWWfAssignmentEventAudit
CREATE TABLE LWWfAssignmentEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  actionPerformed VARCHAR(4000),
  activityKey BIGINT,
  activityName VARCHAR(4000),
  assignmentAuditId BIGINT,
  newAssigneeRef SMALLINT,
  classnamekeynewAssigneeRef VARCHAR(4000),
  idA3newAssigneeRef BIGINT,
  oldAssigneeRef SMALLINT,
  classnamekeyoldAssigneeRef VARCHAR(4000),
  idA3oldAssigneeRef BIGINT,
  processKey BIGINT,
  processName VARCHAR(4000),
  reassignComment VARCHAR(4000),
  repositoryId BIGINT,
  role VARCHAR(4000),
  timestamp TIMESTAMP,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.LWWfProcess
CREATE TABLE LWWfProcess (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  businessObjReference VARCHAR(4000),
  creator SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  name VARCHAR(4000),
  processKey BIGINT,
  repositoryId BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.LWWfVotingEventAudit
CREATE TABLE LWWfVotingEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  assigneeRef SMALLINT,
  classnamekeyassigneeRef VARCHAR(4000),
  idA3assigneeRef BIGINT,
  eventList VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  repositoryId BIGINT,
  required SMALLINT,
  role VARCHAR(4000),
  signed SMALLINT,
  classnamekeytheLWWorkIte_5ee11 VARCHAR(4000),
  idA3theLWWorkItemReference BIGINT,
  timestamp TIMESTAMP,
  userComment VARCHAR(4000),
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.LWWorkItem
CREATE TABLE LWWorkItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  actionPerformed VARCHAR(4000),
  activityKey BIGINT,
  completedBy VARCHAR(4000),
  description VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeyprimaryBusin_4b1c7 VARCHAR(4000),
  idA3primaryBusinessObject BIGINT,
  reassigned SMALLINT,
  repositoryId BIGINT,
  role VARCHAR(4000),
  signRequired SMALLINT,
  status VARCHAR(4000),
  workitemId BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.baseline.ManagedBaseline
CREATE TABLE ManagedBaseline (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  dirty SMALLINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  name VARCHAR(200),
  BaselineNumber VARCHAR(200),
  strict SMALLINT,
  classnamekeytopObjectReference VARCHAR(4000),
  idA3topObjectReference BIGINT,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON ManagedBaseline (BaselineNumber);

-- wt.vc.baseline.ManagedBaselineKey
CREATE TABLE ManagedBaselineKey (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  key_ VARCHAR(200),
  classnamekeytheUniquelyI_0fbc7 VARCHAR(4000),
  idA3theUniquelyIdentifie_fadd7 BIGINT,
  namespaceReference SMALLINT,
  classnamekeynamespaceReference VARCHAR(4000),
  idA3namespaceReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.MasterIteration
CREATE TABLE MasterIteration (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.MaterialResource
CREATE TABLE MaterialResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  maxUnits INTEGER,
  materialLabel VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.units.display.MeasurementSystem
CREATE TABLE MeasurementSystem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  description VARCHAR(4000),
  counterpartID VARCHAR(4000),
  baseSymbols VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.supersede.MemberGroup
CREATE TABLE MemberGroup (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.MembershipLink
CREATE TABLE MembershipLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.MergeInfoLink
CREATE TABLE MergeInfoLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.Milestone
CREATE TABLE Milestone (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  afterDeadline BIGINT,
  beforeDeadline BIGINT,
  configuration BIGINT,
  currentWorkCost DOUBLE PRECISION,
  enabled SMALLINT,
  estimatedFinishDate TIMESTAMP,
  healthStatus VARCHAR(4000),
  id INTEGER,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  projectCategory VARCHAR(4000),
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  statusDescription VARCHAR(4000),
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON Milestone (wtkey);
CREATE INDEX ON Milestone (state);

-- wt.projmgmt.definer.MilestoneTemplate
CREATE TABLE MilestoneTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  configuration BIGINT,
  inConnectorRef SMALLINT,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  projectCategory VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.MultiFidelityDerivedImage
CREATE TABLE MultiFidelityDerivedImage (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  CADFormName VARCHAR(200),
  CADPartName VARCHAR(200),
  additionalInfo VARCHAR(2000),
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  assemblyFeatureBitmask INTEGER,
  boundingBox_0 DOUBLE PRECISION,
  boundingBox_1 DOUBLE PRECISION,
  boundingBox_2 DOUBLE PRECISION,
  boundingBox_3 DOUBLE PRECISION,
  boundingBox_4 DOUBLE PRECISION,
  boundingBox_5 DOUBLE PRECISION,
  defaultRepresentation SMALLINT,
  derivationType VARCHAR(4000) NOT NULL,
  classnamekeyderivedFromR_8f26a VARCHAR(4000),
  idA3derivedFromReference BIGINT,
  description VARCHAR(2000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  hasBoundingBox SMALLINT,
  hasOctree SMALLINT,
  inheritedDomain SMALLINT,
  name VARCHAR(60) NOT NULL,
  outOfDate SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  representationType VARCHAR(4000) NOT NULL,
  labelssecurityLabels VARCHAR(4000),
  classnamekeytheRepresent_b6300 VARCHAR(4000),
  idA3theRepresentableReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.MultiValuedPreferenceInstance
CREATE TABLE MultiValuedPreferenceInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  valueKey VARCHAR(4000),
  valueValue VARCHAR(4000),
  locked SMALLINT,
  classnamekeythePreferenc_e67b0 VARCHAR(4000),
  idA3thePreferenceInstanc_3e60e BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.MVPInstanceDeleteRecord
CREATE TABLE MVPInstanceDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  clientId VARCHAR(200) NOT NULL,
  clientName VARCHAR(450) NOT NULL,
  definitionId VARCHAR(200) NOT NULL,
  definitionName VARCHAR(450) NOT NULL,
  instanceType VARCHAR(200) NOT NULL,
  userEmail VARCHAR(256),
  userName VARCHAR(200),
  userUfid VARCHAR(4000),
  valueKey VARCHAR(1200) NOT NULL,
  visibility VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.filter.NavCriteriaConfigSpecLink
CREATE TABLE NavCriteriaConfigSpecLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.filter.NavigationCriteria
CREATE TABLE NavigationCriteria (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(200),
  classnamekeyownerReference VARCHAR(4000),
  idA3ownerReference BIGINT,
  configSpecs VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.NodeTemplateLink
CREATE TABLE NodeTemplateLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  backLoop SMALLINT,
  eventActionMap VARCHAR(4000),
  linkType VARCHAR(4000),
  parentTemplate SMALLINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.Notebook
CREATE TABLE Notebook (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  closed SMALLINT,
  classnamekeydefinitionRe_91efe VARCHAR(4000),
  idA3definitionReference BIGINT,
  description VARCHAR(4000),
  eventSet VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.NotebookBookmarkLink
CREATE TABLE NotebookBookmarkLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.NotebookDefInstanceLink
CREATE TABLE NotebookDefInstanceLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.NotebookFolder
CREATE TABLE NotebookFolder (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydefinitionRe_91efe VARCHAR(4000),
  idA3definitionReference BIGINT,
  description VARCHAR(200),
  eventSet VARCHAR(4000),
  hotlist SMALLINT,
  classnamekeynotebookReference VARCHAR(4000),
  idA3notebookReference BIGINT,
  classnamekeyparentFolder_ac8f9 VARCHAR(4000),
  idA3parentFolderReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.NotebookSubjectLink
CREATE TABLE NotebookSubjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.NotebookTemplate
CREATE TABLE NotebookTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(200),
  name VARCHAR(200) NOT NULL,
  contentsstructure BYTEA,
  encodingstructure VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.notify.NotificationSubscription
CREATE TABLE NotificationSubscription (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  subject VARCHAR(4000),
  message VARCHAR(4000),
  subscriptionKey VARCHAR(4000),
  sendImmediate SMALLINT,
  mutable SMALLINT,
  expirationTime TIMESTAMP,
  fromUser INTEGER,
  PRIMARY KEY (idA2A2)
);

-- wt.notify.NotifySubscriptionRecipient
CREATE TABLE NotifySubscriptionRecipient (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeysubscriberRef VARCHAR(4000),
  idA3subscriberRef BIGINT,
  deliveryType INTEGER,
  classnamekeysubscriptionRef VARCHAR(4000),
  idA3subscriptionRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.notify.NotifySubscriptionTarget
CREATE TABLE NotifySubscriptionTarget (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeysubscriptionRef VARCHAR(4000),
  idA3subscriptionRef BIGINT,
  classnamekeytargetRef VARCHAR(4000),
  idA3targetRef BIGINT,
  eventKey VARCHAR(4000),
  attributeValues VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.monitor.ObjectDeletionEvent
CREATE TABLE ObjectDeletionEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  creatorRef SMALLINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  eventTime TIMESTAMP,
  eventType VARCHAR(4000),
  classnamekeyplanRef VARCHAR(4000),
  idA3planRef BIGINT,
  classnamekeysourceReference VARCHAR(4000),
  idA3sourceReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.ObjectHistory
CREATE TABLE ObjectHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.objecttag.ObjectTagFilter
CREATE TABLE ObjectTagFilter (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  objectTagFilterItemList BYTEA,
  PRIMARY KEY (idA2A2)
);

-- wt.fc.ObjectToObjectLink
CREATE TABLE ObjectToObjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.OccurrenceDocumentReference
CREATE TABLE OccurrenceDocumentReference (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.representation.Octree
CREATE TABLE Octree (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  octree VARCHAR(4000),
  classnamekeyrepresentati_8b244 VARCHAR(4000),
  idA3representationReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.representation.OutOfDateRepresentationLink
CREATE TABLE OutOfDateRepresentationLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.OverdueWorkItemLink
CREATE TABLE OverdueWorkItemLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.monitor.OwnerChangeEvent
CREATE TABLE OwnerChangeEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  creatorRef SMALLINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  eventTime TIMESTAMP,
  eventType VARCHAR(4000),
  classnamekeyplanRef VARCHAR(4000),
  idA3planRef BIGINT,
  classnamekeysourceReference VARCHAR(4000),
  idA3sourceReference BIGINT,
  classnamekeyoldOwner VARCHAR(4000),
  idA3oldOwner BIGINT,
  classnamekeynewOwner VARCHAR(4000),
  idA3newOwner BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.ufid.OwningRepositoryLocalObject
CREATE TABLE OwningRepositoryLocalObject (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.fc.PagingSession
CREATE TABLE PagingSession (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  totalCount INTEGER,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.ParentPreferenceCategoryChildPreferenceCategory
CREATE TABLE ParentPreferenceCategoryChildPreferenceCategory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.ParentPreferenceClientChildPreferenceClient
CREATE TABLE ParentPreferenceClientChildPreferenceClient (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.PartCombinedPathOccurrence
CREATE TABLE PartCombinedPathOccurrence (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  name VARCHAR(200),
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.PartExportInfo
CREATE TABLE PartExportInfo (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  exportDate TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.part.PartPathOccurrence
CREATE TABLE PartPathOccurrence (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  name VARCHAR(4000),
  classnamekeysubPathReference VARCHAR(4000),
  idA3subPathReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyusesReference VARCHAR(4000),
  usesIdA3usesReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.PartUsesOccurrence
CREATE TABLE PartUsesOccurrence (
  buildStatus VARCHAR(4000),
  componentID INTEGER,
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  expressionData VARCHAR(4000),
  blob$expressionData BYTEA,
  hasTransform SMALLINT,
  classnamekeylinkReference VARCHAR(4000),
  idA3linkReference BIGINT,
  name VARCHAR(4000),
  amountC DOUBLE PRECISION,
  unitC VARCHAR(30) NOT NULL,
  rotation1_0 DOUBLE PRECISION,
  rotation1_1 DOUBLE PRECISION,
  rotation1_2 DOUBLE PRECISION,
  rotation2_0 DOUBLE PRECISION,
  rotation2_1 DOUBLE PRECISION,
  rotation2_2 DOUBLE PRECISION,
  rotation3_0 DOUBLE PRECISION,
  rotation3_1 DOUBLE PRECISION,
  rotation3_2 DOUBLE PRECISION,
  sourceIdentification SMALLINT,
  uniqueIdsourceIdentification VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  translation_0 DOUBLE PRECISION,
  translation_1 DOUBLE PRECISION,
  translation_2 DOUBLE PRECISION,
  usesOccurrenceDataIdentifier BIGINT,
  usesOccurrenceGlobalId VARCHAR(4000),
  usesOccurrenceIdentifier BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.PathOccurrenceDataLink
CREATE TABLE PathOccurrenceDataLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.PathOccurrenceDataMaster
CREATE TABLE PathOccurrenceDataMaster (
  series VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.PathOccurrenceDocumentation
CREATE TABLE PathOccurrenceDocumentation (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  classnamekeydocReference VARCHAR(4000),
  idA3docReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.PathOccurrenceUserIBAs
CREATE TABLE PathOccurrenceUserIBAs (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.PayloadShippingItem
CREATE TABLE PayloadShippingItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  idid BIGINT,
  srcSystemid VARCHAR(4000),
  deliveryTypeitemLabel INTEGER,
  addressdestinationitemLabel VARCHAR(4000),
  inboxIDitemLabel VARCHAR(4000),
  outboxIDitemLabel VARCHAR(4000),
  transportTyperequestedTr_f6b37 VARCHAR(4000),
  returnTypeitemLabel INTEGER,
  deliveryTypereceiptLabel INTEGER,
  addressdestinationreceiptLabel VARCHAR(4000),
  inboxIDreceiptLabel VARCHAR(4000),
  outboxIDreceiptLabel VARCHAR(4000),
  transportTyperequestedTr_0a41c VARCHAR(4000),
  returnTypereceiptLabel INTEGER,
  status VARCHAR(4000),
  totalSize BIGINT,
  argTypesdesc BYTEA,
  argsdesc BYTEA,
  targetClassdesc VARCHAR(4000),
  targetMethoddesc VARCHAR(4000),
  payload VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.PCategoryDeleteRecord
CREATE TABLE PCategoryDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  categoryId VARCHAR(200) NOT NULL,
  categoryName VARCHAR(450) NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.PCategoryLinkDeleteRecord
CREATE TABLE PCategoryLinkDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  categoryId VARCHAR(200) NOT NULL,
  categoryName VARCHAR(450) NOT NULL,
  definitionId VARCHAR(200) NOT NULL,
  definitionName VARCHAR(450) NOT NULL,
  visibility VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.PClientDeleteRecord
CREATE TABLE PClientDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  clientId VARCHAR(200) NOT NULL,
  clientName VARCHAR(450) NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.PClientLinkDeleteRecord
CREATE TABLE PClientLinkDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  clientId VARCHAR(200) NOT NULL,
  clientName VARCHAR(450) NOT NULL,
  definitionId VARCHAR(200) NOT NULL,
  definitionName VARCHAR(450) NOT NULL,
  visibility VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.PDefinitionDeleteRecord
CREATE TABLE PDefinitionDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  definitionId VARCHAR(200) NOT NULL,
  definitionName VARCHAR(450) NOT NULL,
  visibility VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.pdmlink.PDMLinkProduct
CREATE TABLE PDMLinkProduct (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  namecontainerInfo VARCHAR(4000),
  descriptioncontainerInfo VARCHAR(4000),
  businessNamespacecontainerInfo SMALLINT,
  privateAccesscontainerInfo SMALLINT,
  sharingEnabledcontainerInfo SMALLINT,
  classnamekeyadministrato_93d54 VARCHAR(4000),
  idA3administratorsRefcon_e60ea BIGINT,
  classnamekeycreatorRefco_0928c VARCHAR(4000),
  idA3creatorRefcontainerInfo BIGINT,
  classnamekeydefaultCabin_13fe3 VARCHAR(4000),
  idA3defaultCabinetRefcon_f913b BIGINT,
  classnamekeydefaultDomai_61e33 VARCHAR(4000),
  idA3defaultDomainRefcont_52ceb BIGINT,
  classnamekeyownerRefcont_0a2a5 VARCHAR(4000),
  idA3ownerRefcontainerInfo BIGINT,
  classnamekeypublicParent_1a523 VARCHAR(4000),
  idA3publicParentDomainRe_a93fb BIGINT,
  classnamekeysystemCabine_c1bef VARCHAR(4000),
  idA3systemCabinetRefcont_6eaaf BIGINT,
  classnamekeysystemDomain_990a7 VARCHAR(4000),
  idA3systemDomainRefconta_2d4f7 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  statecontainerTeamManagedInfo VARCHAR(4000),
  sendInvitationscontainer_ba2f3 SMALLINT,
  allowUserToConfigureAcce_0595a SMALLINT,
  invitationMsgcontainerTe_22d09 VARCHAR(4000),
  activeFlagcontainerTeamM_eab51 SMALLINT,
  extendablecontainerTeamM_fe333 SMALLINT,
  actualStartcontainerTeam_ebf95 TIMESTAMP,
  actualEndcontainerTeamMa_0b4ce TIMESTAMP,
  classnamekeycontainerTea_8f420 VARCHAR(4000),
  idA3containerTeamIdconta_d779e BIGINT,
  classnamekeysharedTeamId_861e2 VARCHAR(4000),
  idA3sharedTeamIdcontaine_5201c BIGINT,
  classnamekeycontainerTem_6c736 VARCHAR(4000),
  idA3containerTemplateReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  classnamekeyorganization_c8b1e VARCHAR(4000),
  idA3organizationReference BIGINT,
  classnamekeyproductReference VARCHAR(4000),
  idA3productReference BIGINT,
  labelssecurityLabels VARCHAR(4000),
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.PerDestinationOutbox
CREATE TABLE PerDestinationOutbox (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.PersistantArg
CREATE TABLE PersistantArg (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  sequenceNumber INTEGER,
  className VARCHAR(200),
  classnamekeyargRef VARCHAR(4000),
  idA3argRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.fc.util.PersistedProperty
CREATE TABLE PersistedProperty (
  name VARCHAR(200) NOT NULL,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  value BYTEA,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.PersistentInbox
CREATE TABLE PersistentInbox (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.PersonResource
CREATE TABLE PersonResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  maxPercentUtilization INTEGER,
  overtimeRate DOUBLE PRECISION,
  classnamekeyprincipalRef VARCHAR(4000),
  idA3principalRef BIGINT,
  standardRate DOUBLE PRECISION,
  costPerUse DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.PhaseLink
CREATE TABLE PhaseLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.lifecycle.PhaseTemplate
CREATE TABLE PhaseTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  phaseState VARCHAR(4000),
  seriesSelector VARCHAR(4000),
  classnamekeysuccessor VARCHAR(4000),
  idA3successor BIGINT,
  classnamekeyphaseWorkflowId VARCHAR(4000),
  idA3phaseWorkflowId BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.bac.PInstanceDeleteRecord
CREATE TABLE PInstanceDeleteRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyobjectRef VARCHAR(4000),
  idA3objectRef BIGINT,
  collectionCategory VARCHAR(4000),
  classnamekeycontainerRef_e9fc1 VARCHAR(4000),
  idA3containerReferenceba_12f1d BIGINT,
  namebacDeleteInfo VARCHAR(4000),
  numberbacDeleteInfo VARCHAR(4000),
  objectIdentitybacDeleteInfo VARCHAR(4000),
  containerPath VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  clientId VARCHAR(200) NOT NULL,
  clientName VARCHAR(450) NOT NULL,
  definitionId VARCHAR(200) NOT NULL,
  definitionName VARCHAR(450) NOT NULL,
  instanceType VARCHAR(200) NOT NULL,
  userEmail VARCHAR(256),
  userName VARCHAR(200),
  userUfid VARCHAR(4000),
  visibility VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.PostingAttachmentLink
CREATE TABLE PostingAttachmentLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.queue.PQStats
CREATE TABLE PQStats (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  currentThroughput BIGINT,
  maxExecutionTime BIGINT,
  minExecutionTime BIGINT,
  name VARCHAR(4000),
  totalEntriesExecuted BIGINT,
  totalExecutionTime BIGINT,
  totalQExecutionTime BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.quality.PredictionSubjectSubject
CREATE TABLE Prediction (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.PreferenceCategory
CREATE TABLE PreferenceCategory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  displayName VARCHAR(200) NOT NULL,
  name VARCHAR(450) NOT NULL,
  shortDescription VARCHAR(200),
  classnamekeyparentPrefer_9650e VARCHAR(4000),
  idA3parentPreferenceCate_61670 BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE UNIQUE INDEX ON PreferenceCategory (name);

-- wt.preference.PreferenceCategoryDefinition
CREATE TABLE PreferenceCategoryDefinition (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  categoryRoleType VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.preference.PreferenceClient
CREATE TABLE PreferenceClient (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  displayName VARCHAR(200) NOT NULL,
  name VARCHAR(450) NOT NULL,
  shortDescription VARCHAR(200),
  classnamekeyparentPrefer_aa261 VARCHAR(4000),
  idA3parentPreferenceClie_ce07d BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE UNIQUE INDEX ON PreferenceClient (name);

-- wt.preference.PreferenceClientDefinition
CREATE TABLE PreferenceClientDefinition (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.PreferenceClientInstance
CREATE TABLE PreferenceClientInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.PreferenceDefinition
CREATE TABLE PreferenceDefinition (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  displayName VARCHAR(200) NOT NULL,
  name VARCHAR(450) NOT NULL,
  shortDescription VARCHAR(200),
  defaultValue VARCHAR(4000),
  handler VARCHAR(4000),
  visibility INTEGER,
  fullDescription VARCHAR(4000),
  clientOverridable SMALLINT,
  clientDelegate VARCHAR(4000),
  clientData VARCHAR(4000),
  defaultComment VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE UNIQUE INDEX ON PreferenceDefinition (name);

-- wt.preference.PreferenceInstance
CREATE TABLE PreferenceInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  value VARCHAR(4000),
  locked SMALLINT,
  comments VARCHAR(4000),
  instanceType INTEGER,
  classnamekeythePreferenc_c1432 VARCHAR(4000),
  idA3thePreferenceDefinit_267cc BIGINT,
  classnamekeyclientReference VARCHAR(4000),
  idA3clientReference BIGINT,
  classnamekeytheWTContain_a933e VARCHAR(4000),
  idA3theWTContainerReference BIGINT,
  classnamekeytheWTUserReference VARCHAR(4000),
  idA3theWTUserReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.PrimitiveArg
CREATE TABLE PrimitiveArg (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  sequenceNumber INTEGER,
  argVal BYTEA,
  PRIMARY KEY (idA2A2)
);

-- wt.queue.ProcessingQueue
CREATE TABLE ProcessingQueue (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  deleteWhenEmpty SMALLINT,
  enabled SMALLINT,
  exceptionRetries BIGINT,
  executionHost VARCHAR(200),
  lastStateSet VARCHAR(200),
  maxEntryExecutionTimeThreshold BIGINT,
  name VARCHAR(200),
  classnamekeyqueueLockReference VARCHAR(4000),
  idA3queueLockReference BIGINT,
  queueState VARCHAR(200),
  randomAccessQueue SMALLINT,
  removeFailedEntires SMALLINT,
  stopDeleteRequest SMALLINT,
  stopInterruptWaitEntryCo_e7578 SMALLINT,
  stopWaitEntryCompletion SMALLINT,
  suspendDuration BIGINT,
  suspendUntil BIGINT,
  totalEntries INTEGER,
  totalNotificationThreshold INTEGER,
  waitingEntries INTEGER,
  waitingNotificationThreshold INTEGER,
  interval BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.ProcessStepTemplateLink
CREATE TABLE ProcessStepTemplateLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductBlockEffectivity
CREATE TABLE ProductBlockEffectivity (
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeycreationReference VARCHAR(4000),
  idA3creationReference BIGINT,
  classnamekeydeletionReference VARCHAR(4000),
  idA3deletionReference BIGINT,
  classnamekeyeffContextRe_b6c67 VARCHAR(4000),
  idA3effContextReference BIGINT,
  effTypeModifier VARCHAR(4000),
  startrange VARCHAR(4000),
  endrange VARCHAR(4000),
  branchIdA3targetReference BIGINT,
  classnamekeytargetReference VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductConfigForConfig
CREATE TABLE ProductConfigForConfig (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductDateEffectivity
CREATE TABLE ProductDateEffectivity (
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeycreationReference VARCHAR(4000),
  idA3creationReference BIGINT,
  classnamekeydeletionReference VARCHAR(4000),
  idA3deletionReference BIGINT,
  classnamekeyeffContextRe_b6c67 VARCHAR(4000),
  idA3effContextReference BIGINT,
  effTypeModifier VARCHAR(4000),
  startrange TIMESTAMP,
  endrange TIMESTAMP,
  branchIdA3targetReference BIGINT,
  classnamekeytargetReference VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductLotNumberEffectivity
CREATE TABLE ProductLNEffectivity (
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeycreationReference VARCHAR(4000),
  idA3creationReference BIGINT,
  classnamekeydeletionReference VARCHAR(4000),
  idA3deletionReference BIGINT,
  classnamekeyeffContextRe_b6c67 VARCHAR(4000),
  idA3effContextReference BIGINT,
  effTypeModifier VARCHAR(4000),
  startrange VARCHAR(4000),
  endrange VARCHAR(4000),
  branchIdA3targetReference BIGINT,
  classnamekeytargetReference VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductMSNEffectivity
CREATE TABLE ProductMSNEffectivity (
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeycreationReference VARCHAR(4000),
  idA3creationReference BIGINT,
  classnamekeydeletionReference VARCHAR(4000),
  idA3deletionReference BIGINT,
  classnamekeyeffContextRe_b6c67 VARCHAR(4000),
  idA3effContextReference BIGINT,
  effTypeModifier VARCHAR(4000),
  startrange VARCHAR(4000),
  endrange VARCHAR(4000),
  branchIdA3targetReference BIGINT,
  classnamekeytargetReference VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductProductInstance
CREATE TABLE ProductProductInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ProductSerialNumberEffectivity
CREATE TABLE ProductSNEffectivity (
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeycreationReference VARCHAR(4000),
  idA3creationReference BIGINT,
  classnamekeydeletionReference VARCHAR(4000),
  idA3deletionReference BIGINT,
  classnamekeyeffContextRe_b6c67 VARCHAR(4000),
  idA3effContextReference BIGINT,
  effTypeModifier VARCHAR(4000),
  startrange VARCHAR(4000),
  endrange VARCHAR(4000),
  branchIdA3targetReference BIGINT,
  classnamekeytargetReference VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.project.Project
CREATE TABLE Project (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  description VARCHAR(200),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  enabled SMALLINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  inheritedDomain SMALLINT,
  name VARCHAR(128) NOT NULL,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  template SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.admin.Project2
CREATE TABLE Project2 (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  autoUpdateProject VARCHAR(4000),
  autoUpdateUser SMALLINT,
  classnamekeyautoUpdateUser VARCHAR(4000),
  idA3autoUpdateUser BIGINT,
  budget DOUBLE PRECISION,
  businessLocation VARCHAR(200),
  businessUnit VARCHAR(200),
  category VARCHAR(4000),
  completionStatus INTEGER,
  namecontainerInfo VARCHAR(4000),
  descriptioncontainerInfo VARCHAR(4000),
  businessNamespacecontainerInfo SMALLINT,
  privateAccesscontainerInfo SMALLINT,
  sharingEnabledcontainerInfo SMALLINT,
  classnamekeyadministrato_93d54 VARCHAR(4000),
  idA3administratorsRefcon_e60ea BIGINT,
  classnamekeycreatorRefco_0928c VARCHAR(4000),
  idA3creatorRefcontainerInfo BIGINT,
  classnamekeydefaultCabin_13fe3 VARCHAR(4000),
  idA3defaultCabinetRefcon_f913b BIGINT,
  classnamekeydefaultDomai_61e33 VARCHAR(4000),
  idA3defaultDomainRefcont_52ceb BIGINT,
  classnamekeyownerRefcont_0a2a5 VARCHAR(4000),
  idA3ownerRefcontainerInfo BIGINT,
  classnamekeypublicParent_1a523 VARCHAR(4000),
  idA3publicParentDomainRe_a93fb BIGINT,
  classnamekeysystemCabine_c1bef VARCHAR(4000),
  idA3systemCabinetRefcont_6eaaf BIGINT,
  classnamekeysystemDomain_990a7 VARCHAR(4000),
  idA3systemDomainRefconta_2d4f7 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  statecontainerTeamManagedInfo VARCHAR(4000),
  sendInvitationscontainer_ba2f3 SMALLINT,
  allowUserToConfigureAcce_0595a SMALLINT,
  invitationMsgcontainerTe_22d09 VARCHAR(4000),
  activeFlagcontainerTeamM_eab51 SMALLINT,
  extendablecontainerTeamM_fe333 SMALLINT,
  actualStartcontainerTeam_ebf95 TIMESTAMP,
  actualEndcontainerTeamMa_0b4ce TIMESTAMP,
  classnamekeycontainerTea_8f420 VARCHAR(4000),
  idA3containerTeamIdconta_d779e BIGINT,
  classnamekeysharedTeamId_861e2 VARCHAR(4000),
  idA3sharedTeamIdcontaine_5201c BIGINT,
  classnamekeycontainerTem_6c736 VARCHAR(4000),
  idA3containerTemplateReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  estimatedEndDate TIMESTAMP,
  eventSet VARCHAR(4000),
  healthStatus VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  lastAutoUpdateCompleteDate TIMESTAMP,
  classnamekeynavigationCr_5a3c6 VARCHAR(4000),
  idA3navigationCriteriaRef BIGINT,
  classnamekeyorganization_c8b1e VARCHAR(4000),
  idA3organizationReference BIGINT,
  phase VARCHAR(4000),
  projectNumber VARCHAR(200),
  pseudoType INTEGER,
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  scope VARCHAR(4000),
  labelssecurityLabels VARCHAR(4000),
  sharedDocumentsAndFolder_3ea47 SMALLINT,
  showOutOfDateShareIndicator SMALLINT NOT NULL,
  sponsor SMALLINT,
  classnamekeysponsor VARCHAR(4000),
  idA3sponsor BIGINT,
  statusDescription VARCHAR(4000),
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectActivity
CREATE TABLE ProjectActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  instructions VARCHAR(4000),
  afterDeadline BIGINT,
  beforeDeadline BIGINT,
  configuration BIGINT,
  currentWorkCost DOUBLE PRECISION,
  enabled SMALLINT,
  estimatedFinishDate TIMESTAMP,
  healthStatus VARCHAR(4000),
  id INTEGER,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  projectCategory VARCHAR(4000),
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  statusDescription VARCHAR(4000),
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON ProjectActivity (wtkey);
CREATE INDEX ON ProjectActivity (state);

-- wt.projmgmt.definer.ProjectActivityTemplate
CREATE TABLE ProjectActivityTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  principalRefList VARCHAR(4000),
  roleList VARCHAR(4000),
  taskName VARCHAR(200),
  sendNotification SMALLINT,
  actorRoleList VARCHAR(4000),
  variableRefList VARCHAR(4000),
  projectRefList VARCHAR(4000),
  classnamekeyteamReference VARCHAR(4000),
  idA3teamReference BIGINT,
  teamVariableName VARCHAR(200),
  instructions VARCHAR(4000),
  signingRequired SMALLINT,
  classnamekeyteamTemplate_f5118 VARCHAR(4000),
  idA3teamTemplateReference BIGINT,
  teamRefList VARCHAR(4000),
  configuration BIGINT,
  inConnectorRef SMALLINT,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  projectCategory VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectAssignment
CREATE TABLE ProjectAssignment (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  assignee BYTEA,
  complete SMALLINT,
  principals BYTEA,
  classnamekeysource VARCHAR(4000),
  idA3source BIGINT,
  status VARCHAR(4000),
  tripCount INTEGER,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.ProjectDeliverableLink
CREATE TABLE ProjectDeliverableLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectNodeLink
CREATE TABLE ProjectNodeLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectPlan
CREATE TABLE ProjectPlan (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  classnamekeyA6 VARCHAR(4000),
  idA3A6 BIGINT,
  businessObjReference VARCHAR(200),
  creator SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeyprojectRef VARCHAR(4000),
  idA3projectRef BIGINT,
  classnamekeypropagationQ_ebd6c VARCHAR(4000),
  idA3propagationQueueReference BIGINT,
  rolePrincipalMap BYTEA,
  teamId SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  teamTemplateId SMALLINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeyuserWorkQueu_5711c VARCHAR(4000),
  idA3userWorkQueueReference BIGINT,
  afterDeadline BIGINT,
  beforeDeadline BIGINT,
  configuration BIGINT,
  currentWorkCost DOUBLE PRECISION,
  enabled SMALLINT,
  estimatedFinishDate TIMESTAMP,
  healthStatus VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  managerRef SMALLINT,
  classnamekeymanagerRef VARCHAR(4000),
  idA3managerRef BIGINT,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  phase VARCHAR(4000),
  projectCategory VARCHAR(4000),
  classnamekeyprojectReference VARCHAR(4000),
  idA3projectReference BIGINT,
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  scope VARCHAR(4000),
  statusDescription VARCHAR(4000),
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON ProjectPlan (wtkey);
CREATE INDEX ON ProjectPlan (state);
CREATE INDEX ON ProjectPlan (businessObjReference);

-- wt.projmgmt.definer.ProjectPlanTemplate
CREATE TABLE ProjectPlanTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  configuration BIGINT,
  projectCategory VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectProxy
CREATE TABLE ProjectProxy (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  afterDeadline BIGINT,
  beforeDeadline BIGINT,
  configuration BIGINT,
  currentWorkCost DOUBLE PRECISION,
  enabled SMALLINT,
  estimatedFinishDate TIMESTAMP,
  healthStatus VARCHAR(4000),
  id INTEGER,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  performerRef SMALLINT,
  classnamekeyperformerRef VARCHAR(4000),
  idA3performerRef BIGINT,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  projectCategory VARCHAR(4000),
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  statusDescription VARCHAR(4000),
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON ProjectProxy (wtkey);
CREATE INDEX ON ProjectProxy (state);

-- wt.projmgmt.definer.ProjectProxyTemplate
CREATE TABLE ProjectProxyTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  configuration BIGINT,
  inConnectorRef SMALLINT,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  projectCategory VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.ProjectResource
CREATE TABLE ProjectResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.ProjectResourceLink
CREATE TABLE ProjectResourceLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectWorkItem
CREATE TABLE ProjectWorkItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  actionPerformed VARCHAR(200),
  completedBy VARCHAR(200),
  context VARCHAR(4000),
  blob$context BYTEA,
  description VARCHAR(4000),
  eventSet VARCHAR(4000),
  classnamekeyorigOwner VARCHAR(4000),
  idA3origOwner BIGINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeyparentWA VARCHAR(4000),
  idA3parentWA BIGINT,
  classnamekeyB4 VARCHAR(4000),
  idA3primaryBusinessObject BIGINT,
  priority VARCHAR(20),
  reassigned SMALLINT,
  required SMALLINT,
  role VARCHAR(4000),
  classnamekeysource VARCHAR(4000),
  idA3A4 BIGINT,
  status VARCHAR(4000),
  taskURLPathInfo VARCHAR(2000),
  variablePermissionMap VARCHAR(4000),
  afterDeadline BIGINT,
  beforeDeadline BIGINT,
  configuration BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  currentWorkCost DOUBLE PRECISION,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  enabled SMALLINT,
  estimatedFinishDate TIMESTAMP,
  healthStatus VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  inheritedDomain SMALLINT,
  overtimeWork DOUBLE PRECISION,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  projectCategory VARCHAR(4000),
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  standardWork DOUBLE PRECISION,
  statusDescription VARCHAR(4000),
  totalOvertimeWork DOUBLE PRECISION,
  totalStandardWork DOUBLE PRECISION,
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  executionState VARCHAR(4000),
  startTime TIMESTAMP,
  endTime TIMESTAMP,
  deadline TIMESTAMP,
  duration BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.ProjectWorkItemLink
CREATE TABLE ProjectWorkItemLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.maturity.PromotionNotice
CREATE TABLE PromotionNotice (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  description VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.federation.ProxyGroup
CREATE TABLE ProxyGroup (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  replicate SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.federation.ProxyUser
CREATE TABLE ProxyUser (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  allowLDAPSynchronization SMALLINT,
  eMail VARCHAR(256),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  fullName VARCHAR(660),
  last VARCHAR(200),
  lastSyncTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.representation.PublishedContentLink
CREATE TABLE PublishedContentLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  representationName VARCHAR(60),
  pclID VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.part.PublishedLineNumber
CREATE TABLE PublishedLineNumber (
  valueB BIGINT,
  classnamekeypartReference VARCHAR(4000),
  idA3partReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  view_ SMALLINT,
  classnamekeyC VARCHAR(4000),
  idA3C BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.PublishingProhibition
CREATE TABLE PublishingProhibition (
  description VARCHAR(200),
  prohibitThumbnailOnly SMALLINT,
  classnamekeytargetReference VARCHAR(4000),
  idA3targetReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.PublishingSummary
CREATE TABLE PublishingSummary (
  authoringApplication VARCHAR(200),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  jobEndTime TIMESTAMP NOT NULL,
  jobRequestQueue VARCHAR(200) NOT NULL,
  jobRequestSource INTEGER NOT NULL,
  jobRequestType INTEGER NOT NULL,
  jobStartTime TIMESTAMP NOT NULL,
  jobSubmitTime TIMESTAMP NOT NULL,
  jobSuccess SMALLINT NOT NULL,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  typeIdentifier VARCHAR(200),
  userName VARCHAR(200) NOT NULL,
  workerEndExecTime TIMESTAMP,
  workerEndTime TIMESTAMP,
  workerName VARCHAR(200),
  workerStartExecTime TIMESTAMP,
  workerStartTime TIMESTAMP,
  workerStartTransferTime TIMESTAMP,
  workerSuccess SMALLINT,
  workerType VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.units.display.QuantityOfMeasure
CREATE TABLE QuantityOfMeasure (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  description VARCHAR(4000),
  baseUnitSymbol VARCHAR(4000),
  counterpartID VARCHAR(4000),
  displayUnits VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.queue.QueueEntry
CREATE TABLE QueueEntry (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeyqueueRef VARCHAR(4000),
  idA3queueRef BIGINT,
  targetMethod VARCHAR(60),
  targetClass VARCHAR(200),
  startExec TIMESTAMP,
  endExec TIMESTAMP,
  classnamekeyentryOwner VARCHAR(4000),
  idA3entryOwner BIGINT,
  codestatusInfo VARCHAR(30),
  messagestatusInfo VARCHAR(4000),
  rescheduleTimestatusInfo TIMESTAMP,
  entryNumber BIGINT DEFAULT nextval('entryNumber_seq') NOT NULL,
  failureCount BIGINT,
  args VARCHAR(4000),
  blob$args BYTEA,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON QueueEntry (entryNumber);

-- wt.queue.QueueLock
CREATE TABLE QueueLock (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.queue.QueueQueueLock
CREATE TABLE QueueQueueLock (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.Receipt
CREATE TABLE Receipt (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  idid BIGINT,
  srcSystemid VARCHAR(4000),
  deliveryTypeitemLabel INTEGER,
  addressdestinationitemLabel VARCHAR(4000),
  inboxIDitemLabel VARCHAR(4000),
  outboxIDitemLabel VARCHAR(4000),
  transportTyperequestedTr_f6b37 VARCHAR(4000),
  returnTypeitemLabel INTEGER,
  deliveryTypereceiptLabel INTEGER,
  addressdestinationreceiptLabel VARCHAR(4000),
  inboxIDreceiptLabel VARCHAR(4000),
  outboxIDreceiptLabel VARCHAR(4000),
  transportTyperequestedTr_0a41c VARCHAR(4000),
  returnTypereceiptLabel INTEGER,
  status VARCHAR(4000),
  totalSize BIGINT,
  idconfirmsID BIGINT,
  srcSystemconfirmsID VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.recent.RecentUpdate
CREATE TABLE RecentUpdate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  businessObjectRef VARCHAR(200),
  listKeyName VARCHAR(200),
  name VARCHAR(200),
  ownerRef SMALLINT,
  classnamekeyownerRef VARCHAR(4000),
  idA3ownerRef BIGINT,
  classnamekeyrecentObject_033fd VARCHAR(4000),
  idA3recentObjectMasterRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.baseline.ReleasedConfigurationBaseline
CREATE TABLE ReleasedConfigurationBaseline (
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.ufid.RemoteObjectId
CREATE TABLE RemoteObjectId (
  remoteObjectId VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.ufid.RemoteObjectInfo
CREATE TABLE RemoteObjectInfo (
  birthId BIGINT,
  lastKnownId BIGINT,
  classnamekeylocalObjectR_073e7 VARCHAR(4000),
  idA3localObjectReference BIGINT,
  remoteId BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.sender.RemoteSiteTeamTemplate
CREATE TABLE RemoteSiteTeamTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  domain VARCHAR(4000),
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.replication.sender.RemoteSiteTeamTemplateLink
CREATE TABLE RemoteSiteTeamTemplateLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.unit.ReplicationBaseline
CREATE TABLE ReplicationBaseline (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  asExported SMALLINT,
  asImported SMALLINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.query.template.ReportCriteria
CREATE TABLE ReportCriteria (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  criteria VARCHAR(4000),
  blob$criteria BYTEA,
  description VARCHAR(4000),
  legacyCriteria VARCHAR(4000),
  blob$legacyCriteria BYTEA,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  name VARCHAR(4000),
  classnamekeyreportTempla_76823 VARCHAR(4000),
  idA3reportTemplateReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.query.template.ReportTemplate
CREATE TABLE ReportTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  XSLSpec VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  customActionModel VARCHAR(400),
  description VARCHAR(4000),
  exposeAsReport SMALLINT,
  indexerSet VARCHAR(4000),
  inputPage VARCHAR(4000),
  lastExecutedStamp TIMESTAMP,
  legacyXml BYTEA,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  name VARCHAR(4000),
  qml TEXT,
  qmlUpgradeStamp TIMESTAMP,
  resourceBundle VARCHAR(4000),
  xml BYTEA,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON ReportTemplate (qml);

-- wt.query.template.ReportTemplateViewLink
CREATE TABLE ReportTemplateViewLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.ufid.Repository
CREATE TABLE Repository (
  displayName VARCHAR(200),
  guid VARCHAR(200),
  lastKnownDomain VARCHAR(200),
  local SMALLINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.RepresentableConfigSpecLink
CREATE TABLE RepresentableConfigSpecLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.RepresentableNavCriteriaLink
CREATE TABLE RepresentableNavCriteriaLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.reservation.ReservableTestObject
CREATE TABLE ReservableTestObject (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.ResourceAssignmentLink
CREATE TABLE ResourceAssignmentLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  totalResources INTEGER,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RoleActorRoleLink
CREATE TABLE RoleActorRoleLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RoleActorRoleMap
CREATE TABLE RoleActorRoleMap (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  actorRole VARCHAR(4000),
  role VARCHAR(4000),
  classnamekeytheWTActorRo_246e8 VARCHAR(4000),
  idA3theWTActorRoleHolder_435d6 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RolePoolLink
CREATE TABLE RolePoolLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RolePoolMap
CREATE TABLE RolePoolMap (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeypoolMember VARCHAR(4000),
  idA3poolMember BIGINT,
  role VARCHAR(4000),
  classnamekeytheWTRoleHol_318af VARCHAR(4000),
  idA3theWTRoleHolder2Reference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RolePrincipalLink
CREATE TABLE RolePrincipalLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RolePrincipalMap
CREATE TABLE RolePrincipalMap (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  principalParticipant SMALLINT,
  classnamekeyprincipalPar_f632b VARCHAR(4000),
  idA3principalParticipant BIGINT,
  role VARCHAR(4000),
  classnamekeytheWTRoleHol_318af VARCHAR(4000),
  idA3theWTRoleHolder2Reference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.RoleResource
CREATE TABLE RoleResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  maxPercentUtilization INTEGER,
  overtimeRate DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RoleRoleLink
CREATE TABLE RoleRoleLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.RoleRoleMap
CREATE TABLE RoleRoleMap (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  indirectRole VARCHAR(4000),
  role VARCHAR(4000),
  classnamekeytheWTIndirec_9ac9d VARCHAR(4000),
  idA3theWTIndirectRoleHol_2a1c1 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.sandbox.SandboxBaseline
CREATE TABLE SandboxBaseline (
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  dirty SMALLINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.sandbox.SandboxCheckinLink
CREATE TABLE SandboxCheckinLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.sandbox.SandboxCheckoutLink
CREATE TABLE SandboxCheckoutLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  branchIdA3B5 BIGINT,
  classnamekeyB5 VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.query.SavedQuery
CREATE TABLE SavedQuery (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  name VARCHAR(4000),
  owningClient VARCHAR(4000),
  scope SMALLINT,
  classnamekeyscope VARCHAR(4000),
  idA3scope BIGINT,
  xmlCriteria SMALLINT,
  contentsxmlCriteria BYTEA,
  encodingxmlCriteria VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.query.SavedQueryHistory
CREATE TABLE SavedQueryHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.ScheduleHistory
CREATE TABLE ScheduleHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  codeinstanceStatus VARCHAR(30),
  messageinstanceStatus VARCHAR(4000),
  rescheduleTimeinstanceStatus TIMESTAMP,
  submissionTime TIMESTAMP,
  executionStartTime TIMESTAMP,
  completionTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.ScheduleItem
CREATE TABLE ScheduleItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  itemName VARCHAR(200),
  itemDescription VARCHAR(200),
  queueName VARCHAR(200),
  targetClass VARCHAR(200),
  targetMethod VARCHAR(200),
  startDate TIMESTAMP,
  nextTime TIMESTAMP,
  periodicity BIGINT,
  measurementUnit INTEGER,
  toBeRun BIGINT,
  runCount BIGINT,
  cancelled SMALLINT,
  immediateMode SMALLINT,
  classnamekeyprincipalRef VARCHAR(4000),
  idA3principalRef BIGINT,
  classnamekeyqeReference VARCHAR(4000),
  idA3qeReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.scheduler.ScheduleItemHistory
CREATE TABLE ScheduleItemHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.queue.ScheduleQueue
CREATE TABLE ScheduleQueue (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  deleteWhenEmpty SMALLINT,
  enabled SMALLINT,
  exceptionRetries BIGINT,
  executionHost VARCHAR(200),
  lastStateSet VARCHAR(200),
  maxEntryExecutionTimeThreshold BIGINT,
  name VARCHAR(200),
  classnamekeyqueueLockReference VARCHAR(4000),
  idA3queueLockReference BIGINT,
  queueState VARCHAR(200),
  randomAccessQueue SMALLINT,
  removeFailedEntires SMALLINT,
  stopDeleteRequest SMALLINT,
  stopInterruptWaitEntryCo_e7578 SMALLINT,
  stopWaitEntryCompletion SMALLINT,
  suspendDuration BIGINT,
  suspendUntil BIGINT,
  totalEntries INTEGER,
  totalNotificationThreshold INTEGER,
  waitingEntries INTEGER,
  waitingNotificationThreshold INTEGER,
  nextProcessTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.queue.ScheduleQueueEntry
CREATE TABLE ScheduleQueueEntry (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeyqueueRef VARCHAR(4000),
  idA3queueRef BIGINT,
  targetMethod VARCHAR(60),
  targetClass VARCHAR(200),
  startExec TIMESTAMP,
  endExec TIMESTAMP,
  classnamekeyentryOwner VARCHAR(4000),
  idA3entryOwner BIGINT,
  codestatusInfo VARCHAR(30),
  messagestatusInfo VARCHAR(4000),
  rescheduleTimestatusInfo TIMESTAMP,
  entryNumber BIGINT DEFAULT nextval('entryNumber_seq') NOT NULL,
  failureCount BIGINT,
  args BYTEA,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyprincipalReference VARCHAR(4000),
  idA3principalReference BIGINT,
  scheduleTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON ScheduleQueueEntry (entryNumber);

-- wt.query.SearchHistory
CREATE TABLE SearchHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  creator SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  name VARCHAR(4000),
  classnamekeysavedQueryRe_c2a10 VARCHAR(4000),
  idA3savedQueryReference BIGINT,
  xmlCriteria SMALLINT,
  contentsxmlCriteria BYTEA,
  encodingxmlCriteria VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.configuration.SerialNumberPathMapping
CREATE TABLE SerialNumberPathMapping (
  classnamekeycontextReference VARCHAR(4000),
  idA3contextReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  idA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyserializedIn_58758 VARCHAR(4000),
  idA3serializedInstanceRe_79366 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.series.SeriesSortValue
CREATE TABLE SeriesSortValue (
  sortId VARCHAR(200) NOT NULL,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  uniqueSeriesName VARCHAR(200) NOT NULL,
  value VARCHAR(200) NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.series.SeriesTemplate
CREATE TABLE SeriesTemplate (
  name VARCHAR(200),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  xml BYTEA,
  PRIMARY KEY (idA2A2)
);

-- wt.shadow.ShadowBaseline
CREATE TABLE ShadowBaseline (
  Checksum BIGINT,
  ObjectRef BIGINT,
  ObjectRole INTEGER,
  ShadowClass BIGINT,
  ShadowContext BIGINT,
  ShadowTarget BIGINT,
  UpdateCount BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.shadow.ShadowCache
CREATE TABLE ShadowCache (
  CacheClass BIGINT,
  ObjectID BIGINT,
  ShadowContextId BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.shadow.ShadowClass
CREATE TABLE ShadowClass (
  shadowClassName VARCHAR(200),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.shadow.ShadowContext
CREATE TABLE ShadowContext (
  applicationType BYTEA,
  shadowContextName VARCHAR(200),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE UNIQUE INDEX ON ShadowContext (shadowContextName);

-- wt.shadow.ShadowContextToContextLink
CREATE TABLE ShadowContextToContextLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.shadowLink.ShadowLink
CREATE TABLE ShadowLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.shadow.ShadowTarget
CREATE TABLE ShadowTarget (
  ShadowTargetName VARCHAR(200),
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.inf.sharing.SharedContainerMap
CREATE TABLE SharedContainerMap (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  branchIdA3sharedVersionRef BIGINT,
  classnamekeysharedVersionRef VARCHAR(4000),
  classnamekeytargetContainerRef VARCHAR(4000),
  idA3targetContainerRef BIGINT,
  classnamekeyfolderReference VARCHAR(4000),
  idA3folderReference BIGINT,
  shareType INTEGER,
  shareKey BIGINT,
  classnamekeysharedObjectRef VARCHAR(4000),
  idA3sharedObjectRef BIGINT,
  classnamekeybaselineMemberRef VARCHAR(4000),
  idA3baselineMemberRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.electronicIdentity.SignatureLink
CREATE TABLE SignatureLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.intersvrcom.Site
CREATE TABLE Site (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(200),
  url VARCHAR(200),
  prodReplPeer SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.intersvrcom.SitePrincipal
CREATE TABLE SitePrincipal (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.queue.SQStats
CREATE TABLE SQStats (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  currentThroughput BIGINT,
  maxExecutionTime BIGINT,
  minExecutionTime BIGINT,
  name VARCHAR(4000),
  totalEntriesExecuted BIGINT,
  totalExecutionTime BIGINT,
  totalQExecutionTime BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.StandardProfile
CREATE TABLE StandardProfile (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  replicate SMALLINT,
  profileEnabled SMALLINT NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.monitor.StateChangeEvent
CREATE TABLE StateChangeEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  creatorRef SMALLINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  eventTime TIMESTAMP,
  eventType VARCHAR(4000),
  classnamekeyplanRef VARCHAR(4000),
  idA3planRef BIGINT,
  classnamekeysourceReference VARCHAR(4000),
  idA3sourceReference BIGINT,
  newState VARCHAR(4000),
  oldState VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.monitor.StatusChangeEvent
CREATE TABLE StatusChangeEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  creatorRef SMALLINT,
  classnamekeycreatorRef VARCHAR(4000),
  idA3creatorRef BIGINT,
  eventTime TIMESTAMP,
  eventType VARCHAR(4000),
  classnamekeyplanRef VARCHAR(4000),
  idA3planRef BIGINT,
  classnamekeysourceReference VARCHAR(4000),
  idA3sourceReference BIGINT,
  currentWorkCostoldInfo DOUBLE PRECISION,
  execStatusoldInfo VARCHAR(4000),
  finishDateoldInfo TIMESTAMP,
  performedWorkoldInfo DOUBLE PRECISION,
  totalWorkoldInfo DOUBLE PRECISION,
  totalWorkCostoldInfo DOUBLE PRECISION,
  currentWorkCostnewInfo DOUBLE PRECISION,
  execStatusnewInfo VARCHAR(4000),
  finishDatenewInfo TIMESTAMP,
  performedWorknewInfo DOUBLE PRECISION,
  totalWorknewInfo DOUBLE PRECISION,
  totalWorkCostnewInfo DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.content.StreamData
CREATE TABLE StreamData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.fv.StreamIdentity
CREATE TABLE StreamIdentity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  streamId BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.annotation.StructuredAnnotationSet
CREATE TABLE StructuredAnnotationSet (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  classnamekeytargetReference VARCHAR(4000),
  idA3targetReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.folder.SubFolder
CREATE TABLE SubFolder (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  description VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.SubPathSuperPath
CREATE TABLE SubPathSuperPath (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.execution.SummaryActivity
CREATE TABLE SummaryActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  classnamekeyA6 VARCHAR(4000),
  idA3A6 BIGINT,
  afterDeadline BIGINT,
  beforeDeadline BIGINT,
  configuration BIGINT,
  currentWorkCost DOUBLE PRECISION,
  enabled SMALLINT,
  estimatedFinishDate TIMESTAMP,
  healthStatus VARCHAR(4000),
  id INTEGER,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDeadline TIMESTAMP,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  percentComplete INTEGER,
  performedWork DOUBLE PRECISION,
  performerRef SMALLINT,
  classnamekeyperformerRef VARCHAR(4000),
  idA3performerRef BIGINT,
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  projectCategory VARCHAR(4000),
  riskDescription VARCHAR(4000),
  riskValue VARCHAR(4000),
  statusDescription VARCHAR(4000),
  totalWork DOUBLE PRECISION,
  totalWorkCost DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON SummaryActivity (wtkey);
CREATE INDEX ON SummaryActivity (state);

-- wt.projmgmt.definer.SummaryActivityTemplate
CREATE TABLE SummaryActivityTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  configuration BIGINT,
  inConnectorRef SMALLINT,
  classnamekeyinConnectorRef VARCHAR(4000),
  idA3inConnectorRef BIGINT,
  projectCategory VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.supersede.SupersedeGroup
CREATE TABLE SupersedeGroup (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.supersede.SupersedeHistory
CREATE TABLE SupersedeHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyhistoryCreatedBy VARCHAR(4000),
  idA3historyCreatedBy BIGINT,
  supersedeChangeRecords BYTEA,
  classnamekeysupersedeGro_e87c0 VARCHAR(4000),
  idA3supersedeGroupReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.supersede.SupersedeLink
CREATE TABLE SupersedeLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  classnamekeygroupRef VARCHAR(4000),
  idA3groupRef BIGINT,
  PRIMARY KEY (idA2A2)
);

-- com.ptc.core.task.TaskEvent
CREATE TABLE TaskEvent (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  status VARCHAR(4000),
  message VARCHAR(4000),
  classnamekeytargetReference VARCHAR(4000),
  idA3targetReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.templates.TaskFormTemplate
CREATE TABLE TaskFormTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  checkoutInfo SMALLINT,
  statecheckoutInfo VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeyC VARCHAR(4000),
  idA3C BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  eventSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.templates.TaskFormTemplateMaster
CREATE TABLE TaskFormTemplateMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  name VARCHAR(4000),
  pboClass VARCHAR(4000),
  taskType VARCHAR(4000),
  typeFormat VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.team.Team
CREATE TABLE Team (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  category VARCHAR(4000),
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  description VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  enabled SMALLINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeytemplateReference VARCHAR(4000),
  idA3templateReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.TeamDistributionList
CREATE TABLE TeamDistributionList (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  category VARCHAR(4000),
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  description VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  enabled SMALLINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeytemplateReference VARCHAR(4000),
  idA3templateReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.TeamTemplate
CREATE TABLE TeamTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  category VARCHAR(4000),
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(1000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  enabled SMALLINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  inheritedDomain SMALLINT,
  name VARCHAR(128) NOT NULL,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.team.TeamTemplateLink
CREATE TABLE TeamTemplateLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.TheControlBranchPredecessor
CREATE TABLE TheControlBranchPredecessor (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.TheInstanceReplacementRecordReplacement
CREATE TABLE TheInstanceReplacementRecordReplacement (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.TheLWWorkItemTheLWWfVotingEventAudit
CREATE TABLE TheLWWorkItemTheLWWfVotingEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.TheMarkUpTheViewable
CREATE TABLE TheMarkUpTheViewable (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.pdmlink.ThePDMLinkProductProduct
CREATE TABLE ThePDMLinkProductProduct (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.ThePreferenceDefinitionThePreferenceInstance
CREATE TABLE ThePreferenceDefinitionThePreferenceInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.ThePreferenceInstanceTheMultiValuedPreferenceInstance
CREATE TABLE ThePreferenceInstanceTheMultiValuedPreferenceInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.ThePublishedLineNumberPart
CREATE TABLE ThePublishedLineNumberPart (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.ThePublishingProhibitionTarget
CREATE TABLE ThePublishingProhibitionTarget (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.TheWorkItemTheWfVotingEventAudit
CREATE TABLE TheWorkItemTheWfVotingEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.TheWTContainerThePreferenceInstance
CREATE TABLE TheWTContainerThePreferenceInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.preference.TheWTUserThePreferenceInstance
CREATE TABLE TheWTUserThePreferenceInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.projmgmt.resource.TimeResource
CREATE TABLE TimeResource (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  indexerSet VARCHAR(4000),
  name VARCHAR(4000),
  classnamekeyplanReference VARCHAR(4000),
  idA3planReference BIGINT,
  maxPercentUtilization INTEGER,
  overtimeRate DOUBLE PRECISION,
  PRIMARY KEY (idA2A2)
);

-- wt.router.ToDoItem
CREATE TABLE ToDoItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  args BYTEA,
  methodName VARCHAR(200),
  routerName VARCHAR(200),
  status VARCHAR(4000),
  t_object BYTEA,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.TopicSubtopicLink
CREATE TABLE TopicSubtopicLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.forum.TopicVisitData
CREATE TABLE TopicVisitData (
  lastVisitedTime TIMESTAMP,
  classnamekeytheDiscussio_dbfbb VARCHAR(4000),
  idA3theDiscussionTopicRe_4b463 BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeytopicReference VARCHAR(4000),
  idA3topicReference BIGINT,
  user_ SMALLINT,
  classnamekeyuser VARCHAR(4000),
  idA3user BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.sender.ToSiteLink
CREATE TABLE ToSiteLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- com.ptc.core.td.server.dictionary.TranslationDictionaryEntry
CREATE TABLE TranslationDictionaryEntry (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydictionaryRe_2e85b VARCHAR(4000),
  idA3dictionaryReference BIGINT,
  effectiveEnd TIMESTAMP,
  masterText VARCHAR(200),
  sourceLanguage VARCHAR(200),
  targetLanguage VARCHAR(200),
  translatedText VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.TransparentInbox
CREATE TABLE TransparentInbox (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.wrmf.delivery.TransparentOutbox
CREATE TABLE TransparentOutbox (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.rule.TypeBasedRule
CREATE TABLE TypeBasedRule (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  defaultRule SMALLINT,
  description VARCHAR(4000),
  enabledFlag BIGINT,
  name VARCHAR(4000),
  ruleType VARCHAR(4000),
  specification SMALLINT,
  contentsspecification BYTEA,
  encodingspecification VARCHAR(4000),
  objType VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.iba.definition.UnitDefinition
CREATE TABLE UnitDefinition (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  displayName VARCHAR(4000),
  classnamekeytheQuantityO_7f686 VARCHAR(4000),
  idA3theQuantityOfMeasure_3bbf8 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.export.UnitExportRecord
CREATE TABLE UnitExportRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(200),
  finishTime TIMESTAMP,
  startTime TIMESTAMP,
  status VARCHAR(4000),
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  classnamekeyunitReference VARCHAR(4000),
  idA3unitReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.imp.UnitImportRecord
CREATE TABLE UnitImportRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(200),
  finishTime TIMESTAMP,
  startTime TIMESTAMP,
  status VARCHAR(4000),
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  classnamekeyunitReference VARCHAR(4000),
  idA3unitReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.receiver.UnitReceiveRecord
CREATE TABLE UnitReceiveRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(200),
  finishTime TIMESTAMP,
  startTime TIMESTAMP,
  status VARCHAR(4000),
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  classnamekeyunitReference VARCHAR(4000),
  idA3unitReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.unit.UnitSeedLink
CREATE TABLE UnitSeedLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.sender.UnitSendRecord
CREATE TABLE UnitSendRecord (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(200),
  finishTime TIMESTAMP,
  startTime TIMESTAMP,
  status VARCHAR(4000),
  classnamekeytheScheduleI_bf9f6 VARCHAR(4000),
  idA3theScheduleItemReference BIGINT,
  classnamekeyunitReference VARCHAR(4000),
  idA3unitReference BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  teamId SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  teamTemplateId SMALLINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeytheSiteReference VARCHAR(4000),
  idA3theSiteReference BIGINT,
  toTeamTemplate VARCHAR(200),
  toUser VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.content.URLData
CREATE TABLE URLData (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  role VARCHAR(4000),
  contentIdentity VARCHAR(4000),
  classnamekeyholderReference VARCHAR(4000),
  idA3holderReference BIGINT,
  urlLocation VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.org.electronicIdentity.UserElectronicIDLink
CREATE TABLE UserElectronicIDLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.UsesOccurrenceDocumentation
CREATE TABLE UsesOccurrenceDocumentation (
  classnamekeydocReference VARCHAR(4000),
  idA3docReference BIGINT,
  classnamekeyoccReference VARCHAR(4000),
  dataIDA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.occurrence.UsesOccurrenceUserIBAs
CREATE TABLE UsesOccurrenceUserIBAs (
  classnamekeyoccReference VARCHAR(4000),
  dataIDA3occReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.views.View
CREATE TABLE View_ (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(4000),
  sortId INTEGER,
  PRIMARY KEY (idA2A2)
);

-- wt.vc.views.ViewAssociation
CREATE TABLE ViewAssociation (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfAdHocActivity
CREATE TABLE WfAdHocActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  instructions VARCHAR(4000),
  classnamekeyperformerRef VARCHAR(4000),
  idA3performerRef BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfAdHocActivity (wtkey);
CREATE INDEX ON WfAdHocActivity (state);

-- wt.workflow.definer.WfAdHocActivityTemplate
CREATE TABLE WfAdHocActivityTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  principalRefList VARCHAR(4000),
  roleList VARCHAR(4000),
  taskName VARCHAR(200),
  sendNotification SMALLINT,
  actorRoleList VARCHAR(4000),
  variableRefList VARCHAR(4000),
  projectRefList VARCHAR(4000),
  classnamekeyteamReference VARCHAR(4000),
  idA3teamReference BIGINT,
  teamVariableName VARCHAR(200),
  instructions VARCHAR(4000),
  signingRequired SMALLINT,
  classnamekeyteamTemplate_f5118 VARCHAR(4000),
  idA3teamTemplateReference BIGINT,
  teamRefList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.robots.WfApplicationRobot
CREATE TABLE WfApplicationRobot (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfApplicationRobot (wtkey);
CREATE INDEX ON WfApplicationRobot (state);

-- wt.workflow.definer.WfApplRobotTemplate
CREATE TABLE WfApplRobotTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  commandLine VARCHAR(4000),
  synchronous SMALLINT,
  environment VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.WfAssignedActivity
CREATE TABLE WfAssignedActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  instructions VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfAssignedActivity (wtkey);
CREATE INDEX ON WfAssignedActivity (state);

-- wt.workflow.definer.WfAssignedActivityTemplate
CREATE TABLE WfAssignedActivityTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  principalRefList VARCHAR(4000),
  roleList VARCHAR(4000),
  taskName VARCHAR(200),
  sendNotification SMALLINT,
  actorRoleList VARCHAR(4000),
  variableRefList VARCHAR(4000),
  projectRefList VARCHAR(4000),
  classnamekeyteamReference VARCHAR(4000),
  idA3teamReference BIGINT,
  teamVariableName VARCHAR(200),
  instructions VARCHAR(4000),
  signingRequired SMALLINT,
  classnamekeyteamTemplate_f5118 VARCHAR(4000),
  idA3teamTemplateReference BIGINT,
  teamRefList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.WfAssignment
CREATE TABLE WfAssignment (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  assignee BYTEA,
  complete SMALLINT,
  principals BYTEA,
  classnamekeysource VARCHAR(4000),
  idA3source BIGINT,
  status VARCHAR(4000),
  tripCount INTEGER,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfAssignmentEventAudit
CREATE TABLE WfAssignmentEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  eventType VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  processTemplateName VARCHAR(200),
  processTemplateVersion VARCHAR(200),
  timestamp TIMESTAMP,
  tripCount INTEGER,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  actionPerformed VARCHAR(200),
  newAssigneeRef SMALLINT,
  classnamekeynewAssigneeRef VARCHAR(4000),
  idA3newAssigneeRef BIGINT,
  oldAssigneeRef SMALLINT,
  classnamekeyoldAssigneeRef VARCHAR(4000),
  idA3oldAssigneeRef BIGINT,
  reassignComment VARCHAR(2000),
  role VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfAssignmentEventAudit (activityKey);

-- wt.workflow.work.WfBallot
CREATE TABLE WfBallot (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyvoter VARCHAR(4000),
  idA3voter BIGINT,
  required SMALLINT,
  timestamp TIMESTAMP,
  eventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfBlock
CREATE TABLE WfBlock (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  classnamekeyA6 VARCHAR(4000),
  idA3A6 BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfBlock (wtkey);
CREATE INDEX ON WfBlock (state);

-- wt.workflow.definer.WfBlockTemplate
CREATE TABLE WfBlockTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.WfBookmark
CREATE TABLE WfBookmark (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  classnamekeyfolderReference VARCHAR(4000),
  idA3folderReference BIGINT,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  classnamekeynotebookReference VARCHAR(4000),
  idA3notebookReference BIGINT,
  url BYTEA,
  classnamekeyobjectReference VARCHAR(4000),
  idA3objectReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.WfBookmarkObjectLink
CREATE TABLE WfBookmarkObjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfConnector
CREATE TABLE WfConnector (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  connectorFunction VARCHAR(40),
  connectorType VARCHAR(40),
  firedLinkList VARCHAR(4000),
  firingThreshold INTEGER,
  numberFiredPredecessors INTEGER,
  numberPredecessors INTEGER,
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(4000),
  state VARCHAR(40),
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3template BIGINT,
  terminateActivities SMALLINT,
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.WfConnectorTemplate
CREATE TABLE WfConnectorTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  connectorFunction VARCHAR(4000),
  connectorType VARCHAR(4000),
  firingThreshold INTEGER,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  routerType VARCHAR(4000),
  terminateActivities SMALLINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfCreateProcessEventAudit
CREATE TABLE WfCreateProcessEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  eventType VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  processTemplateName VARCHAR(200),
  processTemplateVersion VARCHAR(200),
  timestamp TIMESTAMP,
  tripCount INTEGER,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  applicationId VARCHAR(4000),
  pActivityKey BIGINT,
  pProcessKey BIGINT,
  pProcessTemplateName VARCHAR(4000),
  pProcessTemplateVersion VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfCreateProcessEventAudit (activityKey);

-- wt.workflow.engine.WfDataEventAudit
CREATE TABLE WfDataEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  eventType VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  processTemplateName VARCHAR(200),
  processTemplateVersion VARCHAR(200),
  timestamp TIMESTAMP,
  tripCount INTEGER,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  instructions VARCHAR(4000),
  newData BYTEA,
  oldData BYTEA,
  role VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfDataEventAudit (activityKey);

-- wt.workflow.engine.WfExceptionEventAudit
CREATE TABLE WfExceptionEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  eventType VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  processTemplateName VARCHAR(200),
  processTemplateVersion VARCHAR(200),
  timestamp TIMESTAMP,
  tripCount INTEGER,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  message VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfExceptionEventAudit (activityKey);

-- wt.workflow.definer.WfExpression
CREATE TABLE WfExpression (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  exprBody VARCHAR(4000),
  classnamekeytemplateRef VARCHAR(4000),
  idA3templateRef BIGINT,
  transition VARCHAR(200) NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.robots.WfExpressionRobot
CREATE TABLE WfExpressionRobot (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfExpressionRobot (wtkey);
CREATE INDEX ON WfExpressionRobot (state);

-- wt.workflow.definer.WfExprRobotTemplate
CREATE TABLE WfExprRobotTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.robots.WfExternalMethod
CREATE TABLE WfExternalMethod (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfExternalMethod (wtkey);
CREATE INDEX ON WfExternalMethod (state);

-- wt.workflow.definer.WfExternalMethodTemplate
CREATE TABLE WfExternalMethodTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  serviceName VARCHAR(4000),
  methodName VARCHAR(4000),
  methodReturn VARCHAR(4000),
  signature VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.WfFolderedBookmark
CREATE TABLE WfFolderedBookmark (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  name VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  description VARCHAR(4000),
  classnamekeyfolderReference VARCHAR(4000),
  idA3folderReference BIGINT,
  classnamekeymodifier VARCHAR(4000),
  idA3modifier BIGINT,
  classnamekeynotebookReference VARCHAR(4000),
  idA3notebookReference BIGINT,
  url BYTEA,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeyobjectReference VARCHAR(4000),
  idA3objectReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.notebook.WfFolderedBookmarkObjectLink
CREATE TABLE WfFolderedBookmarkObjectLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.robots.WfInternalMethod
CREATE TABLE WfInternalMethod (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfInternalMethod (wtkey);
CREATE INDEX ON WfInternalMethod (state);

-- wt.workflow.definer.WfInternalMethodTemplate
CREATE TABLE WfInternalMethodTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  serviceName VARCHAR(4000),
  methodName VARCHAR(4000),
  methodReturn VARCHAR(4000),
  signature VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfProcess
CREATE TABLE WfProcess (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  classnamekeyA6 VARCHAR(4000),
  idA3A6 BIGINT,
  businessObjReference VARCHAR(200),
  creator SMALLINT,
  classnamekeycreator VARCHAR(4000),
  idA3creator BIGINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeyprojectRef VARCHAR(4000),
  idA3projectRef BIGINT,
  classnamekeypropagationQ_ebd6c VARCHAR(4000),
  idA3propagationQueueReference BIGINT,
  rolePrincipalMap BYTEA,
  teamId SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  teamTemplateId SMALLINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeyuserWorkQueu_5711c VARCHAR(4000),
  idA3userWorkQueueReference BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfProcess (wtkey);
CREATE INDEX ON WfProcess (state);
CREATE INDEX ON WfProcess (businessObjReference);

-- wt.workflow.definer.WfProcessTemplate
CREATE TABLE WfProcessTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000),
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  checkoutInfo SMALLINT,
  statecheckoutInfo VARCHAR(4000),
  classnamekeyB VARCHAR(4000),
  idA3B BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  overviewIndex VARCHAR(4000),
  blob$overviewIndex BYTEA,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.WfProcessTemplateMaster
CREATE TABLE WfProcessTemplateMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  enabled SMALLINT,
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.definer.WfProxyTemplate
CREATE TABLE WfProxyTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  classnamekeydefinitionRe_91efe VARCHAR(4000),
  idA3definitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfRequesterActivity
CREATE TABLE WfRequesterActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  classnamekeyperformerRef VARCHAR(4000),
  idA3performerRef BIGINT,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfRequesterActivity (wtkey);
CREATE INDEX ON WfRequesterActivity (state);

-- wt.workflow.engine.WfStateEventAudit
CREATE TABLE WfStateEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  eventType VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  processTemplateName VARCHAR(200),
  processTemplateVersion VARCHAR(200),
  timestamp TIMESTAMP,
  tripCount INTEGER,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  newState VARCHAR(4000),
  oldState VARCHAR(4000),
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfStateEventAudit (activityKey);

-- wt.workflow.robots.WfSynchRobot
CREATE TABLE WfSynchRobot (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  eventKey VARCHAR(200),
  synchType VARCHAR(4000),
  targetClassName VARCHAR(200),
  targetVariableName VARCHAR(200),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfSynchRobot (wtkey);
CREATE INDEX ON WfSynchRobot (state);

-- wt.workflow.definer.WfSynchRobotTemplate
CREATE TABLE WfSynchRobotTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  eventKey VARCHAR(4000),
  synchType VARCHAR(4000),
  targetClassName VARCHAR(4000),
  targetVariableName VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.robots.WfTimerActivity
CREATE TABLE WfTimerActivity (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  timeToComplete TIMESTAMP,
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfTimerActivity (wtkey);
CREATE INDEX ON WfTimerActivity (state);

-- wt.workflow.definer.WfTimerTemplate
CREATE TABLE WfTimerTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  timerDelay BIGINT,
  timerProcessDelay BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.robots.WfURLRobot
CREATE TABLE WfURLRobot (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  adSQEN BIGINT,
  alertTime BIGINT,
  changeStateTime BIGINT,
  classnamekeycontainerReferen VARCHAR(4000),
  idA3containerReference BIGINT,
  context VARCHAR(4000),
  blob$context BYTEA,
  dSQEN BIGINT,
  deadline TIMESTAMP,
  deadlineDuration BIGINT,
  description VARCHAR(4000),
  endTime TIMESTAMP,
  eventConfiguration BIGINT,
  wtkey BIGINT DEFAULT nextval('wtkey_seq'),
  name VARCHAR(4000),
  pdSQEN BIGINT,
  priority BIGINT,
  startTime TIMESTAMP,
  state VARCHAR(40),
  suspendTime BIGINT,
  template SMALLINT,
  classnamekeytemplate VARCHAR(4000),
  idA3A5 BIGINT,
  timeToStart TIMESTAMP,
  inputVariableMap VARCHAR(4000),
  outputVariableMap VARCHAR(4000),
  parentProcessRef SMALLINT,
  classnamekeyparentProcessRef VARCHAR(4000),
  idA3parentProcessRef BIGINT,
  routerType VARCHAR(40),
  tripCount INTEGER,
  userEventList VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfURLRobot (wtkey);
CREATE INDEX ON WfURLRobot (state);

-- wt.workflow.definer.WfURLRobotTemplate
CREATE TABLE WfURLRobotTemplate (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  category VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contextSignature VARCHAR(4000),
  blob$contextSignature BYTEA,
  description VARCHAR(4000),
  duration BIGINT,
  eventConfiguration BIGINT,
  iconName VARCHAR(200),
  name VARCHAR(4000) NOT NULL,
  overdueNotificationList VARCHAR(4000),
  classnamekeyparentLinkRef VARCHAR(4000),
  idA3parentLinkRef BIGINT,
  classnamekeyparentTemplate VARCHAR(4000),
  idA3parentTemplate BIGINT,
  processDuration BIGINT,
  responsibleRole VARCHAR(4000),
  routerType VARCHAR(4000),
  startDelay BIGINT,
  startProcessDelay BIGINT,
  timePastDeadline BIGINT,
  timeToDeadline BIGINT,
  userEventList VARCHAR(4000),
  xCoord BIGINT,
  yCoord BIGINT,
  host VARCHAR(4000),
  taskURL VARCHAR(4000),
  taskResponseVariable VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.engine.WfVotingEventAudit
CREATE TABLE WfVotingEventAudit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  activityKey BIGINT,
  activityName VARCHAR(4000),
  eventType VARCHAR(4000),
  processKey BIGINT,
  processName VARCHAR(4000),
  processTemplateName VARCHAR(200),
  processTemplateVersion VARCHAR(200),
  timestamp TIMESTAMP,
  tripCount INTEGER,
  userRef SMALLINT,
  classnamekeyuserRef VARCHAR(4000),
  idA3userRef BIGINT,
  assigneeRef SMALLINT,
  classnamekeyassigneeRef VARCHAR(4000),
  idA3assigneeRef BIGINT,
  eventList VARCHAR(4000),
  required SMALLINT,
  role VARCHAR(4000),
  signed SMALLINT,
  classnamekeytheWorkItemR_b08bc VARCHAR(4000),
  idA3theWorkItemReference BIGINT,
  userComment VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WfVotingEventAudit (activityKey);

-- wt.workflow.work.WorkItem
CREATE TABLE WorkItem (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  actionPerformed VARCHAR(200),
  completedBy VARCHAR(200),
  context VARCHAR(4000),
  blob$context BYTEA,
  description VARCHAR(4000),
  eventSet VARCHAR(4000),
  classnamekeyorigOwner VARCHAR(4000),
  idA3origOwner BIGINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeyparentWA VARCHAR(4000),
  idA3parentWA BIGINT,
  classnamekeyB4 VARCHAR(4000),
  idA3primaryBusinessObject BIGINT,
  priority VARCHAR(20),
  reassigned SMALLINT,
  required SMALLINT,
  role VARCHAR(4000),
  classnamekeysource VARCHAR(4000),
  idA3A4 BIGINT,
  status VARCHAR(4000),
  taskURLPathInfo VARCHAR(2000),
  variablePermissionMap VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.workflow.work.WorkItemLink
CREATE TABLE WorkItemLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.access.WTAclEntry
CREATE TABLE WTAclEntry (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyaclReference VARCHAR(4000),
  idA3aclReference BIGINT,
  classnamekeyprincipalReference VARCHAR(4000),
  idA3principalReference BIGINT,
  permissionSet VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeActivity2
CREATE TABLE WTChangeActivity2 (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeActivity2Master
CREATE TABLE WTChangeActivity2Master (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeDirective
CREATE TABLE WTChangeDirective (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeInvestigation
CREATE TABLE WTChangeInvestigation (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeIssue
CREATE TABLE WTChangeIssue (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeIssueMaster
CREATE TABLE WTChangeIssueMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeOrder2
CREATE TABLE WTChangeOrder2 (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeOrder2Master
CREATE TABLE WTChangeOrder2Master (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeProposal
CREATE TABLE WTChangeProposal (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeRequest2
CREATE TABLE WTChangeRequest2 (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTChangeRequest2Master
CREATE TABLE WTChangeRequest2Master (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.inf.template.WTContainerTemplateMaster
CREATE TABLE WTContainerTemplateMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(4000),
  containerClassName VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.doc.WTDocument
CREATE TABLE WTDocument (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  docType VARCHAR(4000),
  department VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.doc.WTDocumentConfigSpec
CREATE TABLE WTDocumentConfigSpec (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.doc.WTDocumentMaster
CREATE TABLE WTDocumentMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  number_ VARCHAR(4000),
  name VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.org.WTGroup
CREATE TABLE WTGroup (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  replicate SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.WTMarkUp
CREATE TABLE WTMarkUp (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  MarkUpType VARCHAR(4000) NOT NULL,
  additionalInfo VARCHAR(2000),
  allowCopyForward SMALLINT,
  description VARCHAR(2000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  name VARCHAR(60) NOT NULL,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.WTMarkUpBaseline
CREATE TABLE WTMarkUpBaseline (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  dirty SMALLINT,
  filterName VARCHAR(60),
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.org.WTOrganization
CREATE TABLE WTOrganization (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  replicate SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPart
CREATE TABLE WTPart (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  contractNumber VARCHAR(32),
  expressionData VARCHAR(4000),
  blob$expressionData BYTEA,
  iopStateinteropInfo VARCHAR(4000),
  stateinteropInfo VARCHAR(4000),
  jobAuthorizationNumber VARCHAR(32),
  maximumAllowed INTEGER,
  minimumRequired INTEGER,
  oneOffVersionIdA2oneOffV_2ed76 VARCHAR(4000),
  partType VARCHAR(30) NOT NULL,
  phase VARCHAR(32),
  source VARCHAR(30) NOT NULL,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  variation1 VARCHAR(4000),
  variation2 VARCHAR(4000),
  view_ SMALLINT,
  classnamekeyview VARCHAR(4000),
  idA3view BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartAlternateHistory
CREATE TABLE WTPartAlternateHistory (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  eventType VARCHAR(4000),
  principal BIGINT,
  replacementTypeAfter VARCHAR(4000),
  replacementTypeBefore VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartAlternateLink
CREATE TABLE WTPartAlternateLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  replacementType VARCHAR(4000),
  labelssecurityLabels VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartConfigSpec
CREATE TABLE WTPartConfigSpec (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  asMatured SMALLINT,
  asMaturedDateasMatured TIMESTAMP,
  asMaturedVariation1asMatured VARCHAR(4000),
  asMaturedVariation2asMatured VARCHAR(4000),
  asMaturedViewRefasMatured SMALLINT,
  classnamekeyasMaturedVie_415ca VARCHAR(4000),
  idA3asMaturedViewRefasMatured BIGINT,
  asMaturedActive SMALLINT,
  baseline SMALLINT,
  classnamekeybaselineRefb_64aeb VARCHAR(4000),
  idA3baselineRefbaseline BIGINT,
  baselineActive SMALLINT,
  effectivity SMALLINT,
  effTypeeffectivity VARCHAR(200),
  classnamekeyeffectiveCon_1d9e6 VARCHAR(4000),
  idA3effectiveContextRefe_31cd2 BIGINT,
  effectiveDateeffectivity TIMESTAMP,
  effectiveUniteffectivity VARCHAR(200),
  variation1effectivity VARCHAR(4000),
  variation2effectivity VARCHAR(4000),
  viewRefeffectivity SMALLINT,
  classnamekeyviewRefeffectivity VARCHAR(4000),
  idA3viewRefeffectivity BIGINT,
  effectivityActive SMALLINT,
  lotBaseline SMALLINT,
  classnamekeylotBaselineR_3613b VARCHAR(4000),
  idA3lotBaselineReflotBaseline BIGINT,
  lotBaselineActive SMALLINT,
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  promotionNotice SMALLINT,
  classnamekeypromotionNot_e5331 VARCHAR(4000),
  idA3promotionNoticeRefpr_379ad BIGINT,
  promotionNoticeActive SMALLINT,
  sandbox VARCHAR(4000),
  sandboxActive SMALLINT,
  standard SMALLINT,
  lifeCycleStatestandard VARCHAR(4000),
  variation1standard VARCHAR(4000),
  variation2standard VARCHAR(4000),
  viewRefstandard SMALLINT,
  classnamekeyviewRefstandard VARCHAR(4000),
  idA3viewRefstandard BIGINT,
  workingIncludedstandard SMALLINT,
  standardActive SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartDescribeLink
CREATE TABLE WTPartDescribeLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartMaster
CREATE TABLE WTPartMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  collapsible SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  defaultTraceCode VARCHAR(4000),
  defaultUnit VARCHAR(30) NOT NULL,
  effCalculationStatus VARCHAR(4000),
  effPropagationStop SMALLINT,
  endItem SMALLINT NOT NULL,
  genericType VARCHAR(4000),
  hidePartInStructure SMALLINT NOT NULL,
  name VARCHAR(60) NOT NULL,
  WTPartNumber VARCHAR(40) NOT NULL,
  classnamekeyorganization_c8b1e VARCHAR(4000),
  idA3organizationReference BIGINT,
  phantom SMALLINT NOT NULL,
  serviceable SMALLINT,
  servicekit SMALLINT,
  authoringLanguagetransla_c21c0 VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);
CREATE INDEX ON WTPartMaster (endItem);
CREATE INDEX ON WTPartMaster (WTPartNumber);

-- wt.part.WTPartMasterKey
CREATE TABLE WTPartMasterKey (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  key_ VARCHAR(200),
  classnamekeytheUniquelyI_0fbc7 VARCHAR(4000),
  idA3theUniquelyIdentifie_fadd7 BIGINT,
  namespaceReference SMALLINT,
  classnamekeynamespaceReference VARCHAR(4000),
  idA3namespaceReference BIGINT,
  classnamekeyorganization_c8b1e VARCHAR(4000),
  idA3organizationReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartReferenceLink
CREATE TABLE WTPartReferenceLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartSubstituteLink
CREATE TABLE WTPartSubstituteLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  quantity SMALLINT,
  amountquantity DOUBLE PRECISION,
  unitquantity VARCHAR(30),
  referenceDesignator VARCHAR(400),
  replacementType VARCHAR(4000),
  labelssecurityLabels VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTPartUsageLink
CREATE TABLE WTPartUsageLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  allocationType VARCHAR(4000),
  appData BYTEA,
  cadSynchronized VARCHAR(4000),
  componentId VARCHAR(4000),
  expressionData VARCHAR(4000),
  blob$expressionData BYTEA,
  findNumber VARCHAR(200),
  inclusionOption VARCHAR(4000),
  lineNumber SMALLINT,
  valuelineNumber BIGINT,
  amountquantity DOUBLE PRECISION,
  unitquantity VARCHAR(30) NOT NULL,
  quantityOption VARCHAR(4000),
  reference VARCHAR(4000),
  sourceIdentification SMALLINT,
  uniqueIdsourceIdentification VARCHAR(4000),
  traceCode VARCHAR(4000),
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTProductConfiguration
CREATE TABLE WTProductConfiguration (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  adHocStringIdentifier VARCHAR(4000),
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  basic SMALLINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  description VARCHAR(4000),
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  labelssecurityLabels VARCHAR(4000),
  sessionOwner SMALLINT,
  classnamekeysessionOwner VARCHAR(4000),
  idA3sessionOwner BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  teamId SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  teamTemplateId SMALLINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  variation1 VARCHAR(4000),
  variation2 VARCHAR(4000),
  view_ SMALLINT,
  classnamekeyview VARCHAR(4000),
  idA3view BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTProductConfigurationMaster
CREATE TABLE WTProductConfigurationMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyconfiguratio_cec5e VARCHAR(4000),
  idA3configurationForReference BIGINT,
  series VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.effectivity.WTProductInstance
CREATE TABLE WTProductInstance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  serialNumber VARCHAR(4000),
  buildDate TIMESTAMP,
  classnamekeyconfigItemRe_6cc9c VARCHAR(4000),
  idA3configItemReference BIGINT,
  classnamekeysolutionReference VARCHAR(4000),
  idA3solutionReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTProductInstance2
CREATE TABLE WTProductInstance2 (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  administrativeLock SMALLINT,
  lockTypeadministrativeLock VARCHAR(4000),
  dateadministrativeLock TIMESTAMP,
  branchIdA3configurationR_81f65 BIGINT,
  classnamekeyconfiguratio_5f7fb VARCHAR(4000),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  hasHangingChange SMALLINT,
  hasPendingChange SMALLINT,
  hasResultingChange SMALLINT,
  hasVariance SMALLINT,
  incorporated TIMESTAMP,
  indexerSet VARCHAR(4000),
  inheritedDomain SMALLINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  plannedIncorporation TIMESTAMP,
  labelssecurityLabels VARCHAR(4000),
  sessionOwner SMALLINT,
  classnamekeysessionOwner VARCHAR(4000),
  idA3sessionOwner BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  teamId SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  teamTemplateId SMALLINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  branchIdA3typeDefinition_5b75c BIGINT,
  idA3typeDefinitionReference BIGINT,
  unIncorporated TIMESTAMP,
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTProductInstanceDescribeLink
CREATE TABLE WTProductInstanceDescribeLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTProductInstanceMaster
CREATE TABLE WTProductInstanceMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnamekeyinstanceOfRe_89ee5 VARCHAR(4000),
  idA3instanceOfReference BIGINT,
  lotNumber VARCHAR(4000),
  mfgCageCode SMALLINT,
  classnamekeymfgCageCode VARCHAR(4000),
  idA3mfgCageCode BIGINT,
  serialNumber VARCHAR(4000),
  series VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.part.WTProductInstanceReferenceLink
CREATE TABLE WTProductInstanceReferenceLink (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeyroleAObjectRef VARCHAR(4000),
  idA3A5 BIGINT,
  classnamekeyroleBObjectRef VARCHAR(4000),
  idA3B5 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.reservation.WTReservation
CREATE TABLE WTReservation (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  adminOverride SMALLINT NOT NULL,
  enforcedByService SMALLINT NOT NULL,
  expires TIMESTAMP NOT NULL,
  expiresAfter INTEGER NOT NULL,
  classnamekeyreservableRe_d64ae VARCHAR(4000),
  idA3reservableReference BIGINT,
  reservationType VARCHAR(20) NOT NULL,
  classnamekeyreservedByRe_3fb70 VARCHAR(4000),
  idA3reservedByReference BIGINT,
  workflowOverride SMALLINT NOT NULL,
  PRIMARY KEY (idA2A2)
);

-- wt.rn.WTRNRequest
CREATE TABLE WTRNRequest (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  acknowledgementReceived SMALLINT,
  description VARCHAR(200),
  displayURL VARCHAR(200),
  exceptionReceived SMALLINT,
  name VARCHAR(200),
  responseReceived SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.WTRolePrincipal
CREATE TABLE WTRolePrincipal (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  role VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition
CREATE TABLE WTTypeDefinition (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  name VARCHAR(200) NOT NULL,
  logicalIdentifier VARCHAR(200),
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.replication.unit.WTUnit
CREATE TABLE WTUnit (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  classnamekeybaselineReference VARCHAR(4000),
  idA3baselineReference BIGINT,
  description VARCHAR(200),
  classnamekeyepmDocConfig_f28de VARCHAR(4000),
  idA3epmDocConfigSpecReference BIGINT,
  exportStatus VARCHAR(4000),
  importStatus VARCHAR(4000),
  receiverStatus VARCHAR(4000),
  repProdStructClass VARCHAR(200),
  classnamekeywtDocumentCo_13ebc VARCHAR(4000),
  idA3wtDocumentConfigSpec_7a482 BIGINT,
  classnamekeywtPartConfig_7b064 VARCHAR(4000),
  idA3wtPartConfigSpecReference BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.replication.unit.WTUnitMaster
CREATE TABLE WTUnitMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(200),
  number_ VARCHAR(200),
  PRIMARY KEY (idA2A2)
);

-- wt.replication.unit.WTUnitMasterKey
CREATE TABLE WTUnitMasterKey (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  key_ VARCHAR(200),
  classnamekeytheUniquelyI_0fbc7 VARCHAR(4000),
  idA3theUniquelyIdentifie_fadd7 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- wt.org.WTUser
CREATE TABLE WTUser (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  disabled SMALLINT,
  internal SMALLINT,
  name VARCHAR(200) NOT NULL,
  repairNeeded SMALLINT,
  status VARCHAR(4000),
  allowLDAPSynchronization SMALLINT,
  eMail VARCHAR(256),
  entrySet VARCHAR(4000),
  blob$entrySet BYTEA,
  eventSet VARCHAR(4000),
  classnamekeyformat VARCHAR(4000),
  idA3format BIGINT,
  fullName VARCHAR(660),
  last VARCHAR(200),
  lastSyncTime TIMESTAMP,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTVariance
CREATE TABLE WTVariance (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  classnamekeymasterReference VARCHAR(4000),
  idA3masterReference BIGINT,
  branchIditerationInfo BIGINT,
  classnamekeycreatoritera_0046f VARCHAR(4000),
  idA3creatoriterationInfo BIGINT,
  classnamekeyderivedFromi_185ea VARCHAR(4000),
  idA3derivedFromiterationInfo BIGINT,
  iterationIdA2iterationInfo VARCHAR(4000),
  latestiterationInfo SMALLINT,
  classnamekeymodifieriter_fc080 VARCHAR(4000),
  idA3modifieriterationInfo BIGINT,
  noteiterationInfo VARCHAR(4000),
  classnamekeypredecessori_e0e0c VARCHAR(4000),
  idA3C2iterationInfo BIGINT,
  stateiterationInfo VARCHAR(4000),
  versionIdA2versionInfo VARCHAR(4000),
  versionLevelA2versionInfo INTEGER,
  versionSortIdA2versionInfo VARCHAR(4000),
  statecheckoutInfo VARCHAR(4000),
  classnamekeycabinetfolde_488b2 VARCHAR(4000),
  idA3cabinetfolderingInfo BIGINT,
  classnamekeyparentFolder_1376a VARCHAR(4000),
  idA3parentFolderfolderingInfo BIGINT,
  classnamekeylifeCycleIdstate VARCHAR(4000),
  idA3lifeCycleIdstate BIGINT,
  statestate VARCHAR(4000),
  atGatestate SMALLINT,
  classnamekeyteamId VARCHAR(4000),
  idA3teamId BIGINT,
  classnamekeyteamTemplateId VARCHAR(4000),
  idA3teamTemplateId BIGINT,
  classnamekeylockerlock VARCHAR(4000),
  idA3lockerlock BIGINT,
  datelock TIMESTAMP,
  notelock VARCHAR(4000),
  classnamekeyownerownership VARCHAR(4000),
  idA3ownerownership BIGINT,
  classnamekeydomainRef VARCHAR(4000),
  idA3domainRef BIGINT,
  inheritedDomain SMALLINT,
  PRIMARY KEY (idA2A2)
);

-- wt.change2.WTVarianceMaster
CREATE TABLE WTVarianceMaster (
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  series VARCHAR(4000),
  name VARCHAR(4000),
  number_ VARCHAR(4000),
  PRIMARY KEY (idA2A2)
);

-- wt.viewmarkup.WVSConfigurationTemplate
CREATE TABLE WVSConfigurationTemplate (
  configurationType VARCHAR(60),
  classnamekeycontainerReference VARCHAR(4000),
  idA3containerReference BIGINT,
  classnameA2A2 VARCHAR(4000),
  idA2A2 BIGINT NOT NULL,
  createStampA2 TIMESTAMP,
  modifyStampA2 TIMESTAMP,
  updateStampA2 TIMESTAMP,
  updateCountA2 INTEGER,
  markForDeleteA2 BIGINT,
  PRIMARY KEY (idA2A2)
);

-- The user agents of the clients' requests, a row a request, that the usage report counts
-- (wt.phonehome.reports.UserAgentCountReport, whose query casts its date to datetime)
CREATE DOMAIN datetime AS TIMESTAMP;
CREATE TABLE UserAgentInfo (
  UserAgent VARCHAR(4000),
  YearNmb INTEGER,
  MonthNmb INTEGER,
  DayNmb INTEGER,
  UserName VARCHAR(4000),
  LE_TIMESTAMP TIMESTAMP
);

-- The properties derived from the master (master>number, master>name) of the classes that a query
-- names them on: each is a function of the iteration's row, named as its column, that gives the
-- master's value (A0.numbermaster)
CREATE FUNCTION numbermaster(WTPart) RETURNS VARCHAR
LANGUAGE sql STABLE AS $$ SELECT WTPartNumber FROM WTPartMaster WHERE idA2A2 = $1.idA3masterReference $$;
CREATE FUNCTION namemaster(WTPart) RETURNS VARCHAR
LANGUAGE sql STABLE AS $$ SELECT name FROM WTPartMaster WHERE idA2A2 = $1.idA3masterReference $$;
CREATE FUNCTION numbermaster(WTUnit) RETURNS VARCHAR
LANGUAGE sql STABLE AS $$ SELECT number_ FROM WTUnitMaster WHERE idA2A2 = $1.idA3masterReference $$;
CREATE FUNCTION namemaster(WTUnit) RETURNS VARCHAR
LANGUAGE sql STABLE AS $$ SELECT name FROM WTUnitMaster WHERE idA2A2 = $1.idA3masterReference $$;
