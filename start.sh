#!/usr/bin/env bash
# Starts the app in Robolectric against the sample data of stubs/data, served on this machine.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8765}
python3 -m http.server --bind 127.0.0.1 "$port" --directory stubs/data >/dev/null 2>&1 &
trap 'kill $!' EXIT
sleep 1
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dairquality.data.url="http://127.0.0.1:$port/cities.json"
