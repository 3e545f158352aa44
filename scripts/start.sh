#!/usr/bin/env bash
# Starts the app in Robolectric from the launcher that the manifest names (StartApp). Where
# Robolectric's native graphics runs (x86_64), the first screen is also saved as
# target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -DstartArgs=-Drobolectric.graphicsMode=$graphics
