#!/usr/bin/env bash
# The start: runs the pallet server stand-in (stubs/) on this machine and opens MainActivity under
# Robolectric against it, loading the pallet named by $1 (P001 by default); prints what the screen shows.
set -e
cd "$(dirname "$0")"
port=${PORT:-8080}
python3 stubs/pallet_server.py "$port" &
trap 'kill $!' EXIT
mvn -q -B test -Dtest=Start -Dserver="http://127.0.0.1:$port/prodpallets/" -Dpalletname="${1:-P001}"
