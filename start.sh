#!/usr/bin/env bash
# The start: runs the shop-server stand-in on this machine, then opens the app under Robolectric (the phone here)
# with the JVM's http proxy pointed at that server, and prints what the screen shows.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8099}
mvn -q -B test-compile
mvn -q -B exec:java -Dexec.mainClass=shopserver.ShopServer -Dexec.classpathScope=compile -Dexec.args="$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
for i in $(seq 100); do (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT"
