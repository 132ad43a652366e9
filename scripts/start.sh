#!/usr/bin/env bash
# Starts everything: MariaDB (scripts/db.sh), the stand-ins of stubs/ on port 8090 (HTTPS proxy on 8091, SMTP on 3025,
# SMS account sms/sms), and the web app in Jetty at http://localhost:8080/ with its outbound HTTP
# sent to the stand-ins.
set -e
cd "$(dirname "$0")/.."
scripts/db.sh
mvn -B -q install -DskipTests
java -cp "stubs/target/classes:stubs/target/lib/*" stubs.StubServer 8090 3025 sms:sms &
export MAVEN_OPTS="-Dhttp.proxyHost=localhost -Dhttp.proxyPort=8090"
exec mvn -B -pl 001_com jetty:run
