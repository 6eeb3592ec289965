#!/usr/bin/env bash
# Starts the app under Robolectric (ValdefenApplication, then StartActivity from the launcher
# intent) with the Unity stand-in's console on standard input, and the stand-in servers.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -Djava.library.path=target/native -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/stubs/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Dstubs.keystore=target/stubs/server.p12 -Dstubs.apk=target/stubs/alice.apk \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.unity3d.player.UnityConsole
