#!/usr/bin/env bash
# Starts the app as its host would: builds it, starts the kit cloud stand-in with its sample data,
# launches MainActivity under Robolectric (AppStart), then prints what the stand-in recorded.
# ./run-app.sh --offline leaves the stand-in down.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
log=target/kitcloud.log
: > "$log"
if [ "${1:-}" != "--offline" ]; then
  java stubs/kitcloud/java/kitcloud/KitCloud.java stubs/kitcloud/data > "$log" 2>&1 &
  cloud=$!
  trap 'kill $cloud' EXIT
  for i in $(seq 100); do grep -q "serving" "$log" && break; sleep 0.2; done
fi
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
echo "--- the kit cloud stand-in recorded:"
grep "recorded" "$log" || echo "(nothing)"
