#!/usr/bin/env bash
# Starts the platform stand-in (stubs/platform) and the server in Jetty on 127.0.0.1.
# Ports: PORT (server, default 8080) and PLATFORM_PORT (stand-in, default 8090; adms.platformUrl must match).
set -e
cd "$(dirname "$0")"
export PATH="$PWD/stubs/bin:$PATH"
PORT=${PORT:-8080}
PLATFORM_PORT=${PLATFORM_PORT:-8090}
psql -h 127.0.0.1 -U postgres -tAc "select 1 from pg_database where datname='adms'" | grep -q 1 \
	|| createdb -h 127.0.0.1 -U postgres adms
mvn -B -q compile
CP=target/classes:$(mvn -B -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
java -cp "$CP" platform.PlatformStub "$PLATFORM_PORT" > target/platform.log 2>&1 &
trap 'kill $! 2>/dev/null' EXIT
mvn -B jetty:run -Djetty.port="$PORT"
