#!/usr/bin/env bash
# The MQTT library's example (README): builds, starts the broker if needed and runs
# phonehost.MqttExample in Robolectric.
set -e
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
mvn -B -q -pl app dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
pgrep -x mosquitto >/dev/null || mosquitto -d -p 1883
java -Drobolectric.usePreinstrumentedJars=false \
    -cp app/target/test-classes:app/target/classes:"$(cat app/target/test-classpath.txt)" phonehost.MqttExample
