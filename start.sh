#!/usr/bin/env bash
# The start: builds what it needs, starts the API server stand-in and the MQTT broker, then boots
# the app in Robolectric and reads typed commands on standard input (see the README).
set -e
cd "$(dirname "$0")"
mvn -B -q install -DskipTests < /dev/null
mvn -B -q -pl app dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test < /dev/null
pgrep -x mosquitto >/dev/null || mosquitto -d -p 1883
java -cp stubs/target/classes:"$(cat app/target/test-classpath.txt)" apiserver.ApiServer 8443 stubs/target/keystore.jks app/target/server-data &
server=$!
trap 'kill $server' EXIT
sleep 1
PATH="$PWD/stubs/host/bin:$PATH" java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=stubs/target/native \
    -Djavax.net.ssl.trustStore=stubs/target/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -cp app/target/test-classes:app/target/classes:"$(cat app/target/test-classpath.txt)" phonehost.Start
