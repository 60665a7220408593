-- Schema of the repository on PostgreSQL.
-- The serial id makes the sequence main_data_id_seq that PostgresqlDatabaseManager reads.
CREATE TABLE main_data (
	id serial PRIMARY KEY,
	xml bytea,
	created timestamp,
	modified timestamp,
	deleted timestamp,
	root_name varchar(255),
	root_namespace varchar(255),
	harvestble varchar(1) DEFAULT '',
	externalid varchar(255)
);

CREATE TABLE set_specs (
	id integer NOT NULL,
	set_spec varchar(255) NOT NULL
);

CREATE TABLE sets (
	set_spec varchar(255) PRIMARY KEY,
	name varchar(255) NOT NULL
);
