#!/usr/bin/env bash
# Makes the registration server stand-in's self-signed certificate for localhost
# (target/stub-key.p12) and the trust store that the tests' JVM is told to trust (target/stub-trust.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
[ -f target/stub-trust.p12 ] && exit 0
rm -f target/stub-key.p12 target/stub.crt
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost -ext SAN=dns:localhost \
  -validity 3650 -storetype PKCS12 -keystore target/stub-key.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias localhost -keystore target/stub-key.p12 -storepass changeit -file target/stub.crt
keytool -importcert -noprompt -alias localhost -file target/stub.crt -storetype PKCS12 \
  -keystore target/stub-trust.p12 -storepass changeit
