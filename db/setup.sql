-- Creates the database and the user that KDServer.startup opens
-- (DBAccess("127.0.0.1", "kbdb", "kbserver", "DB_PASSWORD")); DBAccess creates its tables itself.
CREATE DATABASE IF NOT EXISTS kbdb CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'kbserver'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'kbserver'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON kbdb.* TO 'kbserver'@'localhost';
GRANT ALL PRIVILEGES ON kbdb.* TO 'kbserver'@'127.0.0.1';
FLUSH PRIVILEGES;
