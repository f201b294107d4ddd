-- Tables of the task server and of the task scripts (MariaDB).

-- The task store: one row a task; QUEUE is scheduled, retry, delay, future, failed or suspended
CREATE TABLE IF NOT EXISTS taskstore (
    QUEUE VARCHAR(16) NOT NULL,
    NAME VARCHAR(255) NOT NULL,
    CONTENT TEXT,
    SCRIPT TEXT,
    STUDY TEXT,
    PEER TEXT,
    JOB VARCHAR(255),
    SUBJOB VARCHAR(255),
    TASK VARCHAR(255),
    PNAME TEXT,
    PID TEXT,
    ACCNO TEXT,
    PRIMARY KEY (QUEUE, NAME),
    KEY (JOB)
);

-- Task, job and subjob info written by writeInfo and by the task info writer (TASKTBL, JOBTBL, SUBJOBTBL)
CREATE TABLE IF NOT EXISTS taskinfo (
    QUEUE TEXT, TDATE DATE, TTIME TIME, PRI TEXT, RELPRI TEXT, RETRY TEXT, JOBID TEXT, SUBJOBID TEXT,
    TASKID TEXT, CMD TEXT, STUDY TEXT, PEER TEXT, PNAME TEXT, PID TEXT, ACCNO TEXT
);
CREATE TABLE IF NOT EXISTS jobinfo LIKE taskinfo;
CREATE TABLE IF NOT EXISTS subjobinfo LIKE taskinfo;

-- DICOM devices (TARGETTBL): TYPE is P, C or D
CREATE TABLE IF NOT EXISTS target (
    ID VARCHAR(64) PRIMARY KEY,
    TYPE VARCHAR(8),
    HOST VARCHAR(255),
    AE VARCHAR(64)
);

-- Services of the devices (DEVSERVTBL)
CREATE TABLE IF NOT EXISTS devserv (
    DEVICE VARCHAR(64),
    SERVICE VARCHAR(64)
);

-- Registered objects (OBJECTTBL)
CREATE TABLE IF NOT EXISTS object (
    FNAME VARCHAR(255),
    STYIUID VARCHAR(255)
);
