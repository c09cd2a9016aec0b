#!/usr/bin/env bash
# Stops the Parse Server and the PostgreSQL that start.sh started.
cd "$(dirname "$0")"
DATA=$(node -p "require('./settings.json').dataDir")
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
[ -f "$DATA/parse.pid" ] && kill "$(cat "$DATA/parse.pid")" 2>/dev/null; rm -f "$DATA/parse.pid"
[ -d "$DATA/pg" ] && runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$DATA/pg" -m fast stop >/dev/null 2>&1
exit 0
