#!/usr/bin/env bash
# Builds everything and runs the tests. Starts the MQTT broker the tests need (the tests start
# the API server stand-in themselves).
set -e
cd "$(dirname "$0")"
pgrep -x mosquitto >/dev/null || mosquitto -d -p 1883
mvn -B test "$@"
