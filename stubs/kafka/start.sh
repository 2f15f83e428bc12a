#!/usr/bin/env bash
# Starts a real local Kafka broker for trying the service: one KRaft node (broker and controller in
# one process) in the foreground on localhost:9092, run from the Kafka server jars that Maven Central
# serves and the project's test dependencies already bring. Its config is server.properties beside
# this file; its data goes to a fresh folder (KAFKA_DATA_DIR, default /tmp/kafka-console-broker).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/../.."
data=${KAFKA_DATA_DIR:-/tmp/kafka-console-broker}
cp=target/broker.classpath
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp"
rm -rf "$data" && mkdir -p "$data"
config="$data/server.properties"
{ cat "$here/server.properties"; echo "log.dirs=$data/logs"; } > "$config"
java -cp "$(cat "$cp")" kafka.tools.StorageTool format -t "$(java -cp "$(cat "$cp")" kafka.tools.StorageTool random-uuid)" -c "$config"
exec java -cp "$(cat "$cp")" kafka.Kafka "$config"
