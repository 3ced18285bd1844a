#!/bin/bash
# Stops the stand-ins stubs/start.sh started (by the pids they left in target/stubs/). Data stays.
cd "$(dirname "$0")/.."
S=$PWD/target/stubs
for f in "$S/backend.pid" "$S/prosody/prosody.pid"; do
  pid=$(cat "$f" 2>/dev/null)
  if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    echo "stopped $pid ($(basename "$f" .pid))"
  fi
  rm -f "$f"
done
