#!/usr/bin/env bash
# Starts the plug-in as its host would: ./run.sh METHOD 'JSON options' (see README.md).
# Builds if needed, starts the open-API stand-in on a free local port, runs the host example
# under Robolectric against it, then stops the server.
set -euo pipefail
cd "$(dirname "$0")"
method=${1:?usage: ./run.sh METHOD '{"key":"value"}'}
options=${2:-"{}"}
if [ ! -f target/test-classes/uni/dcloud/io/uniplugin_lecheng/HostExample.class ]; then
    mvn -B -q -DskipTests test-compile
fi
fastjson=$HOME/.m2/repository/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar
java -cp "target/classes:$fastjson" stub.openapi.OpenApiServer 0 stubs/openapi-data.json > target/openapi.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
    port=$(sed -n 's/.*listening on 127.0.0.1:\([0-9]*\).*/\1/p' target/openapi.log 2>/dev/null || true)
    [ -n "$port" ] && break
    sleep 0.2
done
mvn -B -q surefire:test -Dtest=HostExample -Dlechange.openapi="http://127.0.0.1:$port" \
    -Dhost.method="$method" -Dhost.options="$options"
