#!/usr/bin/env bash
# The start: builds, then launches the app under Robolectric (br.com.telrevia.app.host.PhoneHost),
# which reads JSON lines from standard input and prints one JSON line per answer or event.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=stubs/update-server/hosts \
  -Djavax.net.ssl.trustStore=stubs/update-server/trust.p12 -Djavax.net.ssl.trustStorePassword=fielder-stand-in \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" br.com.telrevia.app.host.PhoneHost
