#!/bin/bash
# Builds the library, starts the sample PostgreSQL and runs example/ServerStart.java as its server
# would: jetty.base is sample/config, which is also the working directory, so the server root is
# sample/ (logs in sample/logs, Jetty's temp folders in sample/temp/jetty). Run as root.
# Arguments: MODULE AIS_TYPE AIS_URL FALLBACK_DBID.
set -euo pipefail
cd "$(dirname "$0")/.."
bash sample/start-postgres.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p sample/logs sample/temp/jetty
export PATH="$PWD/stubs:$PATH"
CLASSPATH="$PWD/target/classes:$(cat target/classpath.txt)"
EXAMPLE="$PWD/example/ServerStart.java"
cd sample/config
java -Djetty.base="$PWD" -cp "$CLASSPATH" "$EXAMPLE" "$@"
