#!/bin/sh
# Builds and tests the app (./run.sh test) or starts it under Robolectric (./run.sh start).
set -e
cd "$(dirname "$0")"

need=""
command -v aapt >/dev/null 2>&1 || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi

case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ;;
  *)     echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
