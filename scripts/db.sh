#!/usr/bin/env bash
# Installs MariaDB from Debian's packages (when missing), starts it and creates the
# database user crm/crm that the setup wizard and the tests use (it may create databases).
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null || (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'crm'@'localhost' IDENTIFIED BY 'crm';
CREATE USER IF NOT EXISTS 'crm'@'127.0.0.1' IDENTIFIED BY 'crm';
GRANT ALL PRIVILEGES ON *.* TO 'crm'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'crm'@'127.0.0.1';
FLUSH PRIVILEGES;"
