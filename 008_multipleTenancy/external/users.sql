-- The external user database: users with their organization's name and their roles.
-- "Sales" is mapped to the server's organization_1; "Sales East" is not in the server.
SET DB_CLOSE_DELAY -1;
CREATE TABLE tenants (id INT PRIMARY KEY, tenantName VARCHAR(100));
CREATE TABLE users (username VARCHAR(50), password VARCHAR(50), enabled BOOLEAN, tenantId INT);
CREATE TABLE authorities (username VARCHAR(50), authority VARCHAR(50));
INSERT INTO tenants VALUES (1, 'Sales'), (2, 'Sales East');
INSERT INTO users VALUES ('dave', 'dave', TRUE, 1), ('erin', 'erin', TRUE, 2);
INSERT INTO authorities VALUES ('dave', 'ROLE_USER'), ('dave', 'ROLE_SALES'), ('erin', 'ROLE_USER');
