#!/bin/bash
# Stops the stand-ins stubs/start.sh started (by the pids they left in target/stubs/). Data stays.
cd "$(dirname "$0")/.."
S=$PWD/target/stubs
for f in "$S/backend.pid" "$S/prosody/prosody.pid"; do
  if [ -s "$f" ] && kill "$(cat "$f")" 2>/dev/null; then echo "stopped $(cat "$f") ($(basename "$f" .pid))"; fi
  rm -f "$f"
done
