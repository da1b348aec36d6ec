#!/usr/bin/env bash
# Builds the app and runs its tests on a clean checkout: installs Debian's aapt and
# framework resources where they are missing, then runs Maven (which runs aapt itself).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
rc=0
mvn -B -q test "$@" || rc=$?
# the closing line: counts from Surefire's reports
cat target/surefire-reports/*.txt 2>/dev/null | awk -F'[ ,]+' '/Tests run:/ {r+=$3; f+=$5+$7; s+=$9}
  END {printf "Tests: %d passed, %d failed, %d skipped\n", r-f-s, f, s}' || true
exit $rc
