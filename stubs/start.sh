#!/usr/bin/env bash
# Starts the registration server stand-in on https://localhost:8443; its argument is the latest
# version that it reports (1.1 when none is given).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/certs.sh
exec java stubs/RegistrationServer.java 8443 "${1:-1.1}" target/stub-key.p12 changeit
