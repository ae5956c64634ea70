-- Stand-in for the ADempiere seed database: the Application Dictionary rows (AD_Element, AD_Table,
-- AD_Column) of every table in schema adempiere, read from the catalog. Names get their case from
-- temp table standin_name (filled by SeedDatabase). Types follow the stand-in's DDL: NUMERIC(10)
-- integer or ID, NUMERIC amount, TIMESTAMP date, CHAR(1) Y/N flag, VARCHAR/TEXT string, BYTEA binary.
CREATE TEMP TABLE standin_col AS
SELECT COALESCE(tn.name, c.table_name) AS tname, COALESCE(cn.name, c.column_name) AS cname,
	c.table_name, c.column_name, c.ordinal_position, c.data_type, c.numeric_precision, c.numeric_scale,
	c.character_maximum_length,
	EXISTS (SELECT 1 FROM information_schema.columns k WHERE k.table_schema=c.table_schema
		AND k.table_name=c.table_name AND k.column_name=c.table_name || '_id') AS has_key
FROM information_schema.columns c
JOIN information_schema.tables t ON t.table_schema=c.table_schema AND t.table_name=c.table_name
	AND t.table_type='BASE TABLE'
LEFT JOIN standin_name tn ON tn.lower_name=c.table_name
LEFT JOIN standin_name cn ON cn.lower_name=c.column_name
WHERE c.table_schema='adempiere';

INSERT INTO AD_Element (AD_Element_ID, AD_Client_ID, ColumnName, Name, PrintName, EntityType)
SELECT row_number() OVER (ORDER BY cname), 0, cname, cname, cname, 'D'
FROM (SELECT DISTINCT cname FROM standin_col) e;

INSERT INTO AD_Table (AD_Table_ID, AD_Client_ID, TableName, Name, AccessLevel, EntityType, IsView,
	IsDeleteable, IsHighVolume, IsSecurityEnabled, IsChangeLog, ReplicationType)
SELECT row_number() OVER (ORDER BY tname), 0, tname, tname, '3', 'D', 'N', 'Y', 'N', 'N', 'N', 'L'
FROM (SELECT DISTINCT tname FROM standin_col) t;

INSERT INTO AD_Column (AD_Column_ID, AD_Client_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name,
	AD_Reference_ID, FieldLength, IsKey, IsParent, IsMandatory, IsUpdateable, IsAlwaysUpdateable,
	IsIdentifier, IsTranslated, IsEncrypted, IsSelectionColumn, IsAllowLogging, IsSyncDatabase,
	SeqNo, Version, EntityType)
SELECT row_number() OVER (ORDER BY t.AD_Table_ID, c.ordinal_position), 0, t.AD_Table_ID,
	e.AD_Element_ID, c.cname, c.cname,
	CASE WHEN c.column_name = c.table_name || '_id' THEN 13
		WHEN c.data_type = 'numeric' AND c.numeric_scale = 0 AND c.column_name LIKE '%\_id' THEN 19
		WHEN c.data_type = 'numeric' AND c.numeric_scale = 0 THEN 11
		WHEN c.data_type IN ('integer', 'bigint', 'smallint') THEN 11
		WHEN c.data_type = 'numeric' THEN 22
		WHEN c.data_type LIKE 'timestamp%' OR c.data_type = 'date' THEN 16
		WHEN c.data_type LIKE 'time%' THEN 24
		WHEN c.data_type = 'character' AND c.character_maximum_length = 1 THEN 20
		WHEN c.data_type = 'bytea' THEN 23
		WHEN c.data_type = 'text' THEN 14
		ELSE 10 END,
	COALESCE(c.character_maximum_length, c.numeric_precision,
		CASE WHEN c.data_type IN ('character varying', 'text') THEN 4000 ELSE 22 END),
	CASE WHEN c.column_name = c.table_name || '_id' THEN 'Y' ELSE 'N' END,
	CASE WHEN NOT c.has_key AND c.column_name LIKE '%\_id'
		AND c.column_name NOT IN ('ad_client_id', 'ad_org_id') -- a project column on a host table is no parent
		AND (c.table_name NOT IN (SELECT table_name FROM standin_host_column)
			OR (c.table_name, c.column_name) IN (SELECT table_name, column_name FROM standin_host_column))
		THEN 'Y' ELSE 'N' END,
	'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', c.ordinal_position, 0, 'D'
FROM standin_col c
JOIN AD_Table t ON t.TableName = c.tname
JOIN AD_Element e ON e.ColumnName = c.cname;

-- An attribute instance is identified by its instance and attribute; the value it points to is a
-- plain reference (a number attribute has none).
UPDATE AD_Column SET IsParent = 'N' WHERE ColumnName = 'M_AttributeValue_ID'
	AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'M_AttributeInstance');
