-- What a new installation holds, loaded after schema.sql (see .ci/postgres): the site container,
-- its administrators group "Administrators" (wt.admin.AdministrativeDomainHelper.ADMIN_GROUP_NAME)
-- and in it the administrator "Administrator" (ADMINISTRATOR_NAME) and the user "wcadmin" that the
-- command-line tools run as. The object ids come from id_sequence; a reference names its row by the
-- class and the name of the object it points at.

INSERT INTO WTGroup (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    inheritedDomain, disabled, internal, name, repairNeeded, description, replicate)
VALUES ('wt.org.WTGroup', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    0, 0, 0, 'Administrators', 0, 'The administrators of the site', 0);

INSERT INTO WTUser (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    inheritedDomain, disabled, internal, name, repairNeeded, allowLDAPSynchronization, fullName, last)
VALUES ('wt.org.WTUser', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    0, 0, 0, 'Administrator', 0, 0, 'Administrator', 'Administrator');

INSERT INTO WTUser (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    inheritedDomain, disabled, internal, name, repairNeeded, allowLDAPSynchronization, fullName, last)
VALUES ('wt.org.WTUser', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    0, 0, 0, 'wcadmin', 0, 0, 'wcadmin', 'wcadmin');

-- Both users are members of Administrators (role A: the group, role B: the member).
INSERT INTO GroupUserLink (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    classnamekeyroleAObjectRef, idA3A5, classnamekeyroleBObjectRef, idA3B5)
SELECT 'wt.org.GroupUserLink', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'wt.org.WTGroup', g.idA2A2, 'wt.org.WTUser', u.idA2A2
FROM WTGroup g, WTUser u
WHERE g.name = 'Administrators' AND u.name IN ('Administrator', 'wcadmin');

-- The site container, administered by the Administrators group, made and owned by Administrator.
INSERT INTO ExchangeContainer (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    namecontainerInfo, descriptioncontainerInfo, businessNamespacecontainerInfo, privateAccesscontainerInfo,
    sharingEnabledcontainerInfo, classnamekeyadministrato_93d54, idA3administratorsRefcon_e60ea,
    classnamekeycreatorRefco_0928c, idA3creatorRefcontainerInfo, classnamekeyownerRefcont_0a2a5, idA3ownerRefcontainerInfo,
    inheritedDomain)
SELECT 'wt.inf.container.ExchangeContainer', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'Site', 'The site', 0, 0,
    1, 'wt.org.WTGroup', g.idA2A2,
    'wt.org.WTUser', u.idA2A2, 'wt.org.WTUser', u.idA2A2,
    0
FROM WTGroup g, WTUser u
WHERE g.name = 'Administrators' AND u.name = 'Administrator';

-- The site is its own parent container, and the container of its administrators group.
UPDATE ExchangeContainer
SET classnamekeycontainerReference = 'wt.inf.container.ExchangeContainer', idA3containerReference = idA2A2
WHERE namecontainerInfo = 'Site';

UPDATE WTGroup
SET classnamekeycontainerReference = 'wt.inf.container.ExchangeContainer',
    idA3containerReference = (SELECT idA2A2 FROM ExchangeContainer WHERE namecontainerInfo = 'Site')
WHERE name = 'Administrators';

-- The top administrative domains of the site: System (the system's own objects), User (the
-- principals) and Default (new objects).
INSERT INTO AdministrativeDomain (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    name, description, classnamekeycontainerReference, idA3containerReference)
SELECT 'wt.admin.AdministrativeDomain', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    d.name, d.description, 'wt.inf.container.ExchangeContainer', c.idA2A2
FROM ExchangeContainer c,
    (VALUES ('System', 'The objects of the system'), ('User', 'The users and groups'), ('Default', 'New objects')) AS d(name, description)
WHERE c.namecontainerInfo = 'Site';

UPDATE ExchangeContainer
SET classnamekeydomainRef = 'wt.admin.AdministrativeDomain',
    idA3domainRef = (SELECT idA2A2 FROM AdministrativeDomain WHERE name = 'System'),
    classnamekeysystemDomain_990a7 = 'wt.admin.AdministrativeDomain',
    idA3systemDomainRefconta_2d4f7 = (SELECT idA2A2 FROM AdministrativeDomain WHERE name = 'System'),
    classnamekeydefaultDomai_61e33 = 'wt.admin.AdministrativeDomain',
    idA3defaultDomainRefcont_52ceb = (SELECT idA2A2 FROM AdministrativeDomain WHERE name = 'Default')
WHERE namecontainerInfo = 'Site';

UPDATE WTUser
SET classnamekeydomainRef = 'wt.admin.AdministrativeDomain', idA3domainRef = (SELECT idA2A2 FROM AdministrativeDomain WHERE name = 'User')
WHERE name IN ('Administrator', 'wcadmin');

UPDATE WTGroup
SET classnamekeydomainRef = 'wt.admin.AdministrativeDomain', idA3domainRef = (SELECT idA2A2 FROM AdministrativeDomain WHERE name = 'User')
WHERE name = 'Administrators';

-- The cabinets of the site: System (the system's own objects, in the System domain) and Default
-- (new objects, in the Default domain); the site container names them its system and default
-- cabinets. Folder paths start with a cabinet's name ("/Default/...").
INSERT INTO Cabinet (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    name, description, personalCabinet, classnamekeycontainerReference, idA3containerReference,
    classnamekeydomainRef, idA3domainRef, inheritedDomain)
SELECT 'wt.folder.Cabinet', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    d.name, CASE d.name WHEN 'System' THEN 'The objects of the system' ELSE 'New objects' END, 0,
    'wt.inf.container.ExchangeContainer', c.idA2A2, 'wt.admin.AdministrativeDomain', d.idA2A2, 0
FROM ExchangeContainer c, AdministrativeDomain d
WHERE c.namecontainerInfo = 'Site' AND d.idA3containerReference = c.idA2A2 AND d.name IN ('System', 'Default');

UPDATE ExchangeContainer
SET classnamekeysystemCabine_c1bef = 'wt.folder.Cabinet',
    idA3systemCabinetRefcont_6eaaf = (SELECT idA2A2 FROM Cabinet WHERE name = 'System' AND personalCabinet = 0),
    classnamekeydefaultCabin_13fe3 = 'wt.folder.Cabinet',
    idA3defaultCabinetRefcon_f913b = (SELECT idA2A2 FROM Cabinet WHERE name = 'Default' AND personalCabinet = 0)
WHERE namecontainerInfo = 'Site';

-- The classic container (wt.inf.container.classicContainerPath in wt.properties): the container of
-- the objects made outside any other (a plan of no project, forums and notebooks named without a
-- container), a project "Classic" in the site, administered by Administrators, with the site's
-- domains and cabinets.
INSERT INTO Project2 (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    namecontainerInfo, descriptioncontainerInfo, businessNamespacecontainerInfo, privateAccesscontainerInfo,
    sharingEnabledcontainerInfo, classnamekeyadministrato_93d54, idA3administratorsRefcon_e60ea,
    classnamekeycreatorRefco_0928c, idA3creatorRefcontainerInfo, classnamekeyownerRefcont_0a2a5, idA3ownerRefcontainerInfo,
    classnamekeycontainerReference, idA3containerReference,
    classnamekeydomainRef, idA3domainRef, classnamekeysystemDomain_990a7, idA3systemDomainRefconta_2d4f7,
    classnamekeydefaultDomai_61e33, idA3defaultDomainRefcont_52ceb, classnamekeysystemCabine_c1bef, idA3systemCabinetRefcont_6eaaf,
    classnamekeydefaultCabin_13fe3, idA3defaultCabinetRefcon_f913b,
    statecontainerTeamManagedInfo, sendInvitationscontainer_ba2f3, allowUserToConfigureAcce_0595a, activeFlagcontainerTeamM_eab51,
    extendablecontainerTeamM_fe333, autoUpdateProject, autoUpdateUser, budget, category, completionStatus, healthStatus,
    inheritedDomain, phase, pseudoType, riskValue, sharedDocumentsAndFolder_3ea47, showOutOfDateShareIndicator, sponsor)
SELECT 'wt.projmgmt.admin.Project2', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'Classic', 'The objects made outside any other container', 0, 0,
    1, 'wt.org.WTGroup', c.idA3administratorsRefcon_e60ea,
    'wt.org.WTUser', c.idA3creatorRefcontainerInfo, 'wt.org.WTUser', c.idA3ownerRefcontainerInfo,
    'wt.inf.container.ExchangeContainer', c.idA2A2,
    'wt.admin.AdministrativeDomain', c.idA3defaultDomainRefcont_52ceb, 'wt.admin.AdministrativeDomain', c.idA3systemDomainRefconta_2d4f7,
    'wt.admin.AdministrativeDomain', c.idA3defaultDomainRefcont_52ceb, 'wt.folder.Cabinet', c.idA3systemCabinetRefcont_6eaaf,
    'wt.folder.Cabinet', c.idA3defaultCabinetRefcon_f913b,
    'DEFINED', 0, 0, 1,
    0, 'MANUAL_SYNC_ONLY', 0, 0, 'DEFAULT', 0, 'GREEN',
    0, 'KICKOFF', 1, 'MEDIUM', 0, 0, 0
FROM ExchangeContainer c
WHERE c.namecontainerInfo = 'Site';

-- The size of the recent lists (the preference that wt.recent.StandardRecentlyVisitedService reads;
-- 100, the size that its own cleanup keeps, wt.recent.objectStackSize), in its category.
INSERT INTO PreferenceCategory (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    displayName, name)
VALUES ('wt.preference.PreferenceCategory', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'Recent lists', 'RecentLists');

INSERT INTO PreferenceDefinition (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    displayName, name, defaultValue, handler, visibility)
VALUES ('wt.preference.PreferenceDefinition', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'Recent list size', '/RecentLists/Container/OBJECTSTACKSIZE', '100',
    'com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler', 0);

-- role A: the definition, role B: its category
INSERT INTO PreferenceCategoryDefinition (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    classnamekeyroleAObjectRef, idA3A5, classnamekeyroleBObjectRef, idA3B5, categoryRoleType)
SELECT 'wt.preference.PreferenceCategoryDefinition', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'wt.preference.PreferenceDefinition', d.idA2A2, 'wt.preference.PreferenceCategory', c.idA2A2, 'DISPLAY'
FROM PreferenceDefinition d, PreferenceCategory c
WHERE d.name = '/RecentLists/Container/OBJECTSTACKSIZE' AND c.name = 'RecentLists';

-- The data format of electronic signatures (wt.org.electronicIdentity.SignElectronicSignature.SIGNATURE_FORMAT).
INSERT INTO DataFormat (classnameA2A2, idA2A2, createStampA2, modifyStampA2, updateStampA2, updateCountA2, markForDeleteA2,
    formatName, mimeType, extensions)
VALUES ('wt.content.DataFormat', nextval('id_sequence'), CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 0,
    'Electronic Signature', 'application/octet-stream', 'sig');
