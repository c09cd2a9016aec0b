#!/usr/bin/env bash
# Builds the app and runs all of its tests against the backend, which it starts and stops.
set -euo pipefail
cd "$(dirname "$0")"
[ -d backend/node_modules ] || (cd backend && npm ci --no-audit --no-fund)
bash backend/start.sh
trap 'bash backend/stop.sh' EXIT
mvn -B test
