#!/usr/bin/env bash
# Build step: a self-signed certificate for the stand-in servers (stubs/), covering every host name of
# src/test/resources/hosts, in target/stubs/keystore.p12, and a trust store holding it for the JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(grep -v '^#' src/test/resources/hosts | tr -s ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=$san,ip:127.0.0.1" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore "$dir/keystore.p12" -storepass changeit -rfc -file "$dir/stubs.pem"
keytool -importcert -noprompt -alias stubs -file "$dir/stubs.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
