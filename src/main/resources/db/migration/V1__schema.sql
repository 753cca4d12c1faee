-- Ids are UUIDs kept as text. New ids made here are random version 4 UUIDs.
CREATE TABLE application (
    id TEXT PRIMARY KEY NOT NULL
);

CREATE TABLE "user" (
    id TEXT PRIMARY KEY NOT NULL,
    username TEXT NOT NULL UNIQUE,
    password TEXT,
    salt TEXT,
    role TEXT NOT NULL
);

CREATE TABLE orchid (
    id TEXT PRIMARY KEY NOT NULL,
    createdby TEXT,
    createdon TIMESTAMP,
    lastupdatedby TEXT,
    lastupdatedon TIMESTAMP,
    name TEXT NOT NULL,
    uri TEXT NOT NULL,
    isavailable INTEGER,
    version TEXT,
    lastavailable TIMESTAMP,
    lastchecked TIMESTAMP,
    sharedsecret TEXT,
    failurereason TEXT,
    rtspport INTEGER,
    rtspprotocol TEXT,
    environment TEXT,
    timeoffset BIGINT
);

CREATE TABLE camera (
    id TEXT PRIMARY KEY NOT NULL,
    orchidid TEXT NOT NULL REFERENCES orchid (id) ON DELETE CASCADE,
    cameraid INTEGER NOT NULL,
    driver TEXT,
    name TEXT,
    model TEXT,
    hostname TEXT,
    ipaddress TEXT,
    configuration TEXT,
    primarystream TEXT,
    capabilities TEXT,
    lastarchivewritten TIMESTAMP,
    laststreamstate TEXT,
    UNIQUE (orchidid, cameraid)
);

-- This server's own id, made once when the database is created.
INSERT INTO application (id) VALUES (lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-4' || substr(hex(randomblob(2)), 2) || '-' || substr('89ab', 1 + abs(random()) % 4, 1) || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6))));

-- The admin user has no password until new.password sets one.
INSERT INTO "user" (id, username, role) VALUES (lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-4' || substr(hex(randomblob(2)), 2) || '-' || substr('89ab', 1 + abs(random()) % 4, 1) || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6))), 'admin', 'admin');
