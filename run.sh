#!/usr/bin/env bash
# Starts Keycloak with the listener in providers/, beside a one-node Kafka broker on localhost:9092.
set -e
cd "$(dirname "$0")"
KC=target/keycloak-26.7.3
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/kafka.classpath
CP=$(cat target/kafka.classpath)
java -cp "$CP" kafka.tools.StorageTool format --standalone --ignore-formatted -t 3Ox5JHj8SBSXWXeLG2QbHg -c kafka.properties
java -cp "$CP" kafka.Kafka kafka.properties > target/kafka.log 2>&1 &
trap 'kill $!' EXIT
[ -d $KC ] || mvn -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:26.7.3:zip -DoutputDirectory=target
cp target/security-1.0.0.jar $KC/providers/
KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin \
JAVA_OPTS_APPEND="-Dkafka.bootstrap.dev=localhost:9092 -Dkafka.bootstrap.qa=localhost:9092" $KC/bin/kc.sh start-dev
