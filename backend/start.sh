#!/usr/bin/env bash
# Starts PostgreSQL (making its cluster and database on first use) and the Parse Server, both on
# loopback, with the port, keys and folders of settings.json. stop.sh ends both.
set -euo pipefail
cd "$(dirname "$0")"
setting() { node -p "require('./settings.json').$1"; }
PORT=$(setting port); PG_PORT=$(setting pgPort); DB=$(setting database); DATA=$(setting dataDir)
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
pg() { runuser -u postgres -- "$PG_BIN/$@"; }

mkdir -p "$DATA"
if [ ! -s "$DATA/pg/PG_VERSION" ]; then
  install -d -o postgres -g postgres "$DATA/pg"
  pg initdb -D "$DATA/pg" -U postgres --auth=trust >/dev/null
fi
chown postgres:postgres "$DATA/pg"
if ! pg pg_ctl -D "$DATA/pg" status >/dev/null 2>&1; then
  pg pg_ctl -D "$DATA/pg" -l "$DATA/pg/server.log" -w \
    -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -k $DATA/pg" start >/dev/null
fi
psql -h 127.0.0.1 -p "$PG_PORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'" | grep -q 1 \
  || psql -h 127.0.0.1 -p "$PG_PORT" -U postgres -qc "CREATE DATABASE $DB"

if [ ! -f "$DATA/parse.pid" ] || ! kill -0 "$(cat "$DATA/parse.pid")" 2>/dev/null; then
  nohup node server.js > parse-server.log 2>&1 &
  echo $! > "$DATA/parse.pid"
fi
for _ in $(seq 60); do
  curl -sf "http://127.0.0.1:$PORT/parse/health" >/dev/null && { echo "backend up on port $PORT"; exit 0; }
  sleep 1
done
echo "parse-server did not start; see backend/parse-server.log" >&2
exit 1
