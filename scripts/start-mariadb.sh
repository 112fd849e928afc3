#!/usr/bin/env bash
# Starts a throwaway MariaDB on 127.0.0.1:3306 for the tests and for tries,
# with the user dbcopier (password dbcopier), who may create databases.
set -euo pipefail
answers() { (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; }
answers && exit 0
if ! command -v mariadbd >/dev/null; then
    apt-get update -q >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server >/dev/null
fi
dir=$(mktemp -d /tmp/dbcopier-mariadb.XXXXXX)
mariadb-install-db --no-defaults --user=root --datadir="$dir/data" >"$dir/install.log" 2>&1
mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$dir/socket" \
    --bind-address=127.0.0.1 --port=3306 --skip-name-resolve </dev/null >"$dir/mariadbd.log" 2>&1 &
for _ in $(seq 60); do
    mariadb-admin --socket="$dir/socket" ping >/dev/null 2>&1 && break
    sleep 1
done
mariadb --socket="$dir/socket" -uroot -e \
    "CREATE USER 'dbcopier'@'%' IDENTIFIED BY 'dbcopier'; GRANT ALL ON *.* TO 'dbcopier'@'%';"
