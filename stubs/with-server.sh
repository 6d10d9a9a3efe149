#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.py) on 127.0.0.1:80 and :443, runs the given command
# while it is up, stops the server and exits with the command's status.
set -u
cd "$(dirname "$0")/.."
mkdir -p stubs/keys
python3 stubs/server.py > stubs/keys/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 100); do
  grep -q listening stubs/keys/server.log 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat stubs/keys/server.log; exit 1; }
  sleep 0.2
done
"$@"
