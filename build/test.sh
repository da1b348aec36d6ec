#!/usr/bin/env bash
# Builds the app and runs its tests on a clean checkout: installs Debian's aapt and
# framework resources where they are missing, then runs Maven (which runs aapt itself).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
exec mvn -B -q test "$@"
