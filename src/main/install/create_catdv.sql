-- Schema 4.23 of the server's database, in the MySQL dialect.
-- The control panel (DbManager.convertScript) runs this file as it stands on MySQL and rewrites it
-- for H2, Oracle and SQL Server, so it keeps to the form that converter reads: a statement ends
-- with ';' at the end of a line; "CREATE TABLE name (" stands on its own line, then one column or
-- key per line with single blanks between words ("name TYPE [NOT NULL]"); an index is a KEY line
-- inside its table (KEY name (value(12)) also gives the other databases their valueIdx column);
-- an INSERT fits on one line and has no comma inside a quoted value. No column has a DEFAULT.
-- Column order matters: the server writes rows with positional INSERT ... VALUES and reads them
-- back by position.

#if mysql
CREATE DATABASE IF NOT EXISTS catdv DEFAULT CHARACTER SET utf8mb4;
USE catdv;
CREATE USER IF NOT EXISTS 'catdv'@'localhost' IDENTIFIED BY 'catdv';
GRANT ALL PRIVILEGES ON catdv.* TO 'catdv'@'localhost';
-- The server flushes its tables when it stops.
GRANT RELOAD ON *.* TO 'catdv'@'localhost';
#end

-- ---------------------------------------------------------------------------------------------
-- System tables

CREATE TABLE version (
type VARCHAR(64) NOT NULL,
version VARCHAR(255),
PRIMARY KEY (type)
);

CREATE TABLE maxId (
maxId INT NOT NULL
);

CREATE TABLE auditLog (
time BIGINT,
userID INT,
logUser VARCHAR(255),
host VARCHAR(255),
action VARCHAR(255),
details TEXT,
type INT2,
numClips INT,
objectType INT,
objectID INT,
data LONGTEXT,
KEY time (time)
);

CREATE TABLE cacheSet (
id INT NOT NULL,
version INT,
PRIMARY KEY (id)
);

CREATE TABLE clipTypes (
id INT2 NOT NULL,
name VARCHAR(255),
PRIMARY KEY (id)
);

CREATE TABLE fieldType (
id INT NOT NULL,
name VARCHAR(255),
PRIMARY KEY (id)
);

CREATE TABLE settings (
id INT NOT NULL,
seq INT,
type INT2,
name VARCHAR(255),
value MEDIUMBLOB,
userID INT,
groupID INT,
modified BIGINT,
PRIMARY KEY (id)
);

-- ---------------------------------------------------------------------------------------------
-- Users, groups, roles and permissions

CREATE TABLE c_user (
id INT NOT NULL,
name VARCHAR(255),
notes TEXT,
password INT,
roleID INT,
PRIMARY KEY (id),
KEY name (name)
);

CREATE TABLE c_userField (
userID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY userID (userID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE c_group (
id INT NOT NULL,
name VARCHAR(255),
notes TEXT,
defaultPerms INT,
acl TEXT,
PRIMARY KEY (id)
);

CREATE TABLE c_role (
id INT NOT NULL,
name VARCHAR(255),
notes TEXT,
settings LONGTEXT,
PRIMARY KEY (id)
);

CREATE TABLE c_permission (
userID INT NOT NULL,
groupID INT NOT NULL,
perms INT,
PRIMARY KEY (userID,groupID)
);

CREATE TABLE c_roleperm (
roleID INT NOT NULL,
groupID INT NOT NULL,
perms INT,
PRIMARY KEY (roleID,groupID)
);

-- ---------------------------------------------------------------------------------------------
-- Field definitions and views

CREATE TABLE objectClass (
id INT NOT NULL,
identifier VARCHAR(255),
name VARCHAR(255),
isBuiltIn BOOL,
PRIMARY KEY (id)
);

CREATE TABLE fieldGroup (
id INT NOT NULL,
name VARCHAR(255),
description TEXT,
objectClassID INT,
identifierPrefix VARCHAR(255),
originType INT,
originInfo VARCHAR(255),
visibility TEXT,
PRIMARY KEY (id)
);

CREATE TABLE fieldDefinition (
id INT NOT NULL,
fieldType INT,
fieldGroupID INT,
memberOfClassID INT,
valueClassID INT,
identifier VARCHAR(255),
name VARCHAR(255),
description TEXT,
isMultivalue BOOL,
isEditable BOOL,
isMandatory BOOL,
isList BOOL,
origin VARCHAR(255),
userFieldIndex INT,
data LONGTEXT,
PRIMARY KEY (id)
);

CREATE TABLE picklist (
id INT NOT NULL,
fieldDefID INT,
attributeID VARCHAR(255),
isExtensible BOOL,
isKeptSorted BOOL,
isLocked BOOL,
savesValues BOOL,
linkedField VARCHAR(255),
packedValues LONGTEXT,
PRIMARY KEY (id),
KEY fieldDefID (fieldDefID)
);

CREATE TABLE viewSet (
id INT NOT NULL,
name VARCHAR(255),
description TEXT,
viewSetType INT,
visibility TEXT,
viewSetOrder INT,
PRIMARY KEY (id)
);

CREATE TABLE viewDefinition (
id INT NOT NULL,
viewSetID INT,
name VARCHAR(255),
description TEXT,
viewDefType INT,
viewType INT,
isPredefined BOOL,
visibility TEXT,
viewDefOrder INT,
PRIMARY KEY (id),
KEY viewSetID (viewSetID)
);

CREATE TABLE viewField (
id INT NOT NULL,
viewDefID INT,
fieldDefID INT,
attributeID VARCHAR(255),
flags INT,
options TEXT,
fieldOrder INT,
PRIMARY KEY (id),
KEY viewDefID (viewDefID)
);

-- ---------------------------------------------------------------------------------------------
-- Catalogs, clips and media

CREATE TABLE catalog (
id INT NOT NULL,
seq INT,
userID INT,
groupID INT,
name VARCHAR(255),
whoCreated VARCHAR(255),
whoSaved VARCHAR(255),
owner VARCHAR(255),
comment TEXT,
whenCreated BIGINT,
whenExtended BIGINT,
whenSaved BIGINT,
whenPublished BIGINT,
readOnly BOOL,
readProtected BOOL,
password INT,
version VARCHAR(255),
PRIMARY KEY (id),
KEY groupID (groupID)
);

CREATE TABLE catalogField (
catalogID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY catalogID (catalogID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE importSource (
id INT NOT NULL,
file VARCHAR(1024),
mtime BIGINT,
size BIGINT,
imported BIGINT,
PRIMARY KEY (id)
);

CREATE TABLE importSourceField (
importSourceID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY importSourceID (importSourceID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE sourceMedia (
id INT NOT NULL,
seq INT,
fileDir VARCHAR(1024),
fileName VARCHAR(255),
mtime BIGINT,
fileSize BIGINT,
tape VARCHAR(255),
tcFmt INT2,
startTime INT,
endTime INT,
video VARCHAR(255),
audio VARCHAR(255),
tracks VARCHAR(255),
importer VARCHAR(255),
still BOOL,
dataRate INT,
omfRef VARCHAR(255),
movieStart INT,
movieDuration INT,
movieFrames INT,
startFrame INT,
qttc INT,
aspectRatio FLOAT,
archiveStatus VARCHAR(255),
PRIMARY KEY (id),
KEY fileName (fileName)
);

CREATE TABLE sourceMediaField (
sourceMediaID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY sourceMediaID (sourceMediaID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE thumbnail (
id INT NOT NULL,
sourceMediaID INT,
mediaFrame INT,
orientation INT2,
image MEDIUMBLOB,
recDate BIGINT,
tcFrame INT,
tcFmt INT2,
dvInfo VARCHAR(255),
PRIMARY KEY (id),
KEY sourceMediaID (sourceMediaID)
);

CREATE TABLE clip (
id INT NOT NULL,
seq INT,
catalogID INT,
userID INT,
pos INT,
clipref VARCHAR(255),
name VARCHAR(255),
tape VARCHAR(255),
tapeInfo VARCHAR(255),
bin VARCHAR(255),
inFrame INT,
outFrame INT,
in2Frame INT,
out2Frame INT,
fps FLOAT,
importSourceID INT,
type INT2,
seqNum VARCHAR(255),
transition VARCHAR(255),
modifyDate BIGINT,
notes TEXT,
recDate BIGINT,
error TEXT,
dvInfo VARCHAR(255),
dvRecdate BIGINT,
dvtc INT,
sourceMediaID INT,
posterID INT,
mark BOOL,
hidden BOOL,
orientation INT2,
good VARCHAR(1),
clockAdjust VARCHAR(255),
gmtDate BIGINT,
format VARCHAR(255),
status VARCHAR(255),
history LONGTEXT,
bigNotes LONGTEXT,
eventID INT,
rating INT2,
protection INT,
PRIMARY KEY (id),
KEY catalogID (catalogID),
KEY sourceMediaID (sourceMediaID),
KEY importSourceID (importSourceID),
KEY clipref (clipref)
);

CREATE TABLE clipField (
clipID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY clipID (clipID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE clipUsage (
seqID INT NOT NULL,
catalogID INT,
name VARCHAR(255),
srcTape VARCHAR(255),
destInFrame INT,
destOutFrame INT,
srcClipID INT,
srcInFrame INT,
srcOutFrame INT,
srcTcFmt INT2,
srcMediaID INT,
track INT,
KEY seqID (seqID),
KEY srcMediaID (srcMediaID)
);

CREATE TABLE metaclip (
metaclipID INT NOT NULL,
subclipID INT NOT NULL,
sequence INT,
catalogID INT,
KEY metaclipID (metaclipID),
KEY subclipID (subclipID)
);

CREATE TABLE marker (
id INT NOT NULL,
clipID INT NOT NULL,
name VARCHAR(255),
category VARCHAR(255),
inFrame INT,
outFrame INT,
description TEXT,
PRIMARY KEY (id),
KEY clipID (clipID)
);

CREATE TABLE markerField (
clipID INT NOT NULL,
markerID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY markerID (markerID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE tapeInfo (
id INT NOT NULL,
seq INT,
tapeName VARCHAR(255),
groupID INT,
description TEXT,
notes TEXT,
location VARCHAR(255),
format VARCHAR(255),
history LONGTEXT,
reelNumber VARCHAR(255),
videographer VARCHAR(255),
project VARCHAR(255),
status VARCHAR(255),
subject VARCHAR(255),
media VARCHAR(255),
whenCreated BIGINT,
whenLogged BIGINT,
whenModified BIGINT,
PRIMARY KEY (id),
KEY tapeName (tapeName)
);

CREATE TABLE event (
id INT NOT NULL,
seq INT,
groupID INT,
userID INT,
catalogID INT,
startTime BIGINT,
endTime BIGINT,
name VARCHAR(255),
notes TEXT,
metadata TEXT,
history LONGTEXT,
PRIMARY KEY (id)
);

-- ---------------------------------------------------------------------------------------------
-- Folders and searches

CREATE TABLE clipList (
id INT NOT NULL,
seq INT,
name VARCHAR(255),
catalogID INT,
groupID INT,
userID INT,
PRIMARY KEY (id)
);

CREATE TABLE clipListMember (
clipListID INT NOT NULL,
clipID INT NOT NULL,
pos INT NOT NULL,
PRIMARY KEY (clipListID,pos),
KEY clipID (clipID)
);

CREATE TABLE smartFolder (
id INT NOT NULL,
seq INT,
name VARCHAR(255),
notes TEXT,
userID INT,
groupID INT,
modified BIGINT,
query LONGTEXT,
PRIMARY KEY (id)
);

CREATE TABLE indexedText (
id INT NOT NULL,
text VARCHAR(64),
phonetic1 VARCHAR(64),
phonetic2 VARCHAR(64),
PRIMARY KEY (id),
KEY text (text)
);

CREATE TABLE indexedClip (
indexedTextID INT NOT NULL,
indexedAttribute INT2,
clipID INT NOT NULL,
KEY indexedTextID (indexedTextID),
KEY clipID (clipID)
);

-- ---------------------------------------------------------------------------------------------
-- Media stores, custom objects, web workspaces, shared links, services and jobs

CREATE TABLE mediaStore (
id INT NOT NULL,
name VARCHAR(255),
PRIMARY KEY (id)
);

CREATE TABLE mediaStorePath (
id INT NOT NULL,
mediaStoreID INT,
mediaType VARCHAR(255),
path VARCHAR(1024),
extensions VARCHAR(255),
target VARCHAR(255),
pathOrder INT,
PRIMARY KEY (id),
KEY mediaStoreID (mediaStoreID)
);

CREATE TABLE customObject (
id INT NOT NULL,
objectClassID INT,
name VARCHAR(255),
createdDate BIGINT,
lastModifiedDate BIGINT,
PRIMARY KEY (id),
KEY objectClassID (objectClassID)
);

CREATE TABLE customObjectField (
customObjectID INT NOT NULL,
fieldDefID INT NOT NULL,
value TEXT,
KEY customObjectID (customObjectID),
KEY fieldValue (fieldDefID,value(12))
);

CREATE TABLE webWorkspace (
id INT NOT NULL,
name VARCHAR(255),
settings LONGTEXT,
visibility TEXT,
pos INT,
PRIMARY KEY (id)
);

-- UID is a reserved word on Oracle, which therefore gets no sharedLink table.
#if !oracle
CREATE TABLE sharedLink (
id INT NOT NULL,
uid VARCHAR(255),
clipID INT,
mediaType VARCHAR(255),
createdBy VARCHAR(255),
createdDate BIGINT,
expiryDate BIGINT,
PRIMARY KEY (id),
KEY uid (uid)
);
#end

CREATE TABLE service (
id INT NOT NULL,
serviceType VARCHAR(255),
serviceUID VARCHAR(255),
jobDataDesc LONGTEXT,
createdDate BIGINT,
lastModifiedDate BIGINT,
PRIMARY KEY (id)
);

CREATE TABLE job (
id INT NOT NULL,
jobType VARCHAR(255),
serviceType VARCHAR(255),
parentJobID INT,
status VARCHAR(255),
userID INT,
data LONGTEXT,
createdDate BIGINT,
lastModifiedDate BIGINT,
PRIMARY KEY (id)
);

CREATE TABLE jobResult (
id INT NOT NULL,
jobID INT,
data LONGTEXT,
createdDate BIGINT,
PRIMARY KEY (id),
KEY jobID (jobID)
);

-- ---------------------------------------------------------------------------------------------
-- Rows a new database starts with

INSERT INTO version VALUES ('DB Schema','4.23');

INSERT INTO maxId VALUES (1);

INSERT INTO clipTypes VALUES (1,'Movie');
INSERT INTO clipTypes VALUES (2,'Still');
INSERT INTO clipTypes VALUES (3,'Audio Only');
INSERT INTO clipTypes VALUES (4,'Sequence');
INSERT INTO clipTypes VALUES (5,'Metaclip');
INSERT INTO clipTypes VALUES (6,'Source Clip');
INSERT INTO clipTypes VALUES (7,'DV Clip');
INSERT INTO clipTypes VALUES (8,'Source (EditDV)');
INSERT INTO clipTypes VALUES (9,'Source (OMF)');
INSERT INTO clipTypes VALUES (10,'ASF Movie');
INSERT INTO clipTypes VALUES (11,'RAW Image');
INSERT INTO clipTypes VALUES (12,'MXF Clip');

-- The built-in object classes; fieldDefinition.memberOfClassID refers to them.
INSERT INTO objectClass VALUES (1,'catalog','Catalog',1);
INSERT INTO objectClass VALUES (2,'clip','Clip',1);
INSERT INTO objectClass VALUES (3,'marker','Marker',1);
INSERT INTO objectClass VALUES (4,'media','Source Media',1);
INSERT INTO objectClass VALUES (5,'importSource','Import Source',1);
INSERT INTO objectClass VALUES (6,'user','User',1);

-- Group 0 and user 0 (the system administrator, no password), who holds every permission in
-- group 0, which stands for all groups.
INSERT INTO c_group VALUES (0,'System',NULL,NULL,NULL);
INSERT INTO c_user VALUES (0,'Administrator',NULL,0,NULL);
INSERT INTO c_permission VALUES (0,0,65535);

-- Catalog 0 is the recycle bin.
INSERT INTO catalog VALUES (0,0,NULL,0,'Recycle Bin',NULL,NULL,NULL,NULL,0,0,0,0,0,0,0,NULL);
