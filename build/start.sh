#!/usr/bin/env bash
# Starts the app on this machine: the stand-in servers of stubs/ (cloudserver.CloudServer and
# standardserver.StandardServer, on loopback), the app's server settings pointed at them, and
# ncheckcloud.ui.MainActivity launched under Robolectric, printing what the screen shows.
# The launcher is src/test/java/com/pelnenor/ncheckcloud/ui/StartApp.java (not part of the tests).
#   build/start.sh [fresh|cloud|standard]
#   fresh    a new install: the start-up checks end at the registration screen (default)
#   cloud    registered by token to the cloud stand-in: the start-up ends at the main screen
#   standard registered to the standard-server stand-in: the attendance screen
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.mode="${1:-fresh}"
