#!/bin/bash
# Starts the PostgreSQL that the tests and the example use, as DataSourceFactory expects it: a
# cluster owned by postgres in a temporary folder, on 127.0.0.1:12379, password logins over TCP,
# loaded with tenants.sql. The passwords of the roles cgm and ambulance go to the pgpass file where
# ConfigParsers.findPasswordInPgpassFile finds them. Run as root; does nothing when the server
# already answers.
set -euo pipefail
PORT=12379
SQL="$(cd "$(dirname "$0")" && pwd)/tenants.sql"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

if "$BIN/pg_isready" -q -h 127.0.0.1 -p $PORT; then
    echo "PostgreSQL answers on 127.0.0.1:$PORT already"
    exit 0
fi

DIR=$(mktemp -d /tmp/servercore-pg.XXXXXX)
chown postgres: "$DIR"
cd "$DIR"
PASSWORD=$(tr -dc 'a-zA-Z0-9' </dev/urandom | head -c 24 || true)
MODULE_PASSWORD=$(tr -dc 'a-zA-Z0-9' </dev/urandom | head -c 24 || true)

runuser -u postgres -- "$BIN/initdb" -D "$DIR/data" -U postgres --auth-local=peer --auth-host=scram-sha-256 >/dev/null
runuser -u postgres -- "$BIN/pg_ctl" start -w -s -D "$DIR/data" -l "$DIR/server.log" \
    -o "-c listen_addresses=127.0.0.1 -p $PORT -c unix_socket_directories=$DIR"
runuser -u postgres -- "$BIN/psql" -q -X -v ON_ERROR_STOP=1 -h "$DIR" -p $PORT -d postgres \
    -v cgm_password="$PASSWORD" -v ambulance_password="$MODULE_PASSWORD" -f - <"$SQL"

PGPASS=${PGPASSFILE:-$(getent passwd "$(id -u)" | cut -d: -f6)/.pgpass}
touch "$PGPASS"
chmod 600 "$PGPASS"
sed -i '/^127\.0\.0\.1:12379:/d' "$PGPASS"
echo "127.0.0.1:$PORT:*:cgm:$PASSWORD" >>"$PGPASS"
echo "127.0.0.1:$PORT:*:ambulance:$MODULE_PASSWORD" >>"$PGPASS"
echo "PostgreSQL started on 127.0.0.1:$PORT, data in $DIR"
