-- nw2 2.0.4 tables, with the columns that DbCopier copies.
-- DbAccess.createTablesInDst runs one statement at a time: a statement ends with ';' at the end of a line,
-- and its lines are joined with nothing between them, so continuation lines start with indentation.
CREATE TABLE nw2 (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE areas (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE silences (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE event_log (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE user (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE api_access_tokens (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE key_value_store (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE areas_views (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE views (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE maps (
    id INT NOT NULL PRIMARY KEY,
    generation INT NOT NULL
);
CREATE TABLE msd (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE wap_data (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE area_generations (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL,
    generation INT NOT NULL
);
CREATE TABLE devices (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL
);
CREATE TABLE device_discovery_data (
    id INT NOT NULL PRIMARY KEY
);
CREATE TABLE device_generations (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL,
    deviceDiscoveryData_id INT
);
CREATE TABLE interfaces (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL
);
CREATE TABLE clusters (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL
);
CREATE TABLE clusters_devices (
    clusters_id INT NOT NULL,
    devices_id INT NOT NULL,
    PRIMARY KEY (clusters_id, devices_id)
);
CREATE TABLE cluster_interfaces (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL
);
CREATE TABLE cluster_interfaces_interfaces (
    cluster_interfaces_id INT NOT NULL,
    interfaces_id INT NOT NULL,
    PRIMARY KEY (cluster_interfaces_id, interfaces_id)
);
CREATE TABLE graph_links (
    id INT NOT NULL PRIMARY KEY,
    parent_id INT NOT NULL
);
