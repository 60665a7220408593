-- Schema of the repository on MySQL or MariaDB.
CREATE TABLE main_data (
	id integer AUTO_INCREMENT PRIMARY KEY,
	xml blob,
	created datetime,
	modified datetime,
	deleted datetime,
	root_name varchar(255),
	root_namespace varchar(255),
	harvestble varchar(1) DEFAULT '',
	externalid varchar(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE set_specs (
	id integer NOT NULL,
	set_spec varchar(255) NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE sets (
	set_spec varchar(255) PRIMARY KEY,
	name varchar(255) NOT NULL
) DEFAULT CHARSET=utf8mb4;
