#!/bin/sh
# Builds and tests the app (./run.sh test) or starts it under Robolectric (./run.sh start), with
# the stand-in sites and the chat server of stubs/ running on this machine for as long as Maven
# runs.
set -e
cd "$(dirname "$0")"

need=""
command -v aapt >/dev/null 2>&1 || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v prosody >/dev/null 2>&1 || need="$need prosody"
if [ -n "$need" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi

# A self-signed certificate for the https site names, and a trust store that holds it.
keys=target/stubs
mkdir -p $keys
if [ ! -f $keys/trust.p12 ]; then
  rm -f $keys/sites.p12 $keys/sites.crt
  keytool -genkeypair -alias sites -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:play.google.com,dns:www.teamusa.org,dns:usatt.simplycompete.com,dns:www.ratingscentral.com \
    -keystore $keys/sites.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias sites -keystore $keys/sites.p12 -storepass changeit -file $keys/sites.crt
  keytool -importcert -noprompt -alias sites -file $keys/sites.crt -keystore $keys/trust.p12 \
    -storetype PKCS12 -storepass changeit
fi

# The chat server, with the account ChatActivity logs in with and a second one to talk to it.
chat="--config stubs/chat/prosody.cfg.lua"
service prosody stop >/dev/null 2>&1 || true
mkdir -p target/chat/data
rm -f target/chat/prosody.log
prosodyctl $chat register your_username gmail.com your_password 2>/dev/null
prosodyctl $chat register friend gmail.com friend_password 2>/dev/null
prosody -F $chat > target/chat/out.log 2>&1 &
xmpp=$!

java stubs/sites/SiteStandIn.java stubs/sites/data $keys/sites.p12 changeit 80 443 > $keys/sites.log 2>&1 &
sites=$!
trap 'kill $sites $xmpp 2>/dev/null' EXIT
for i in $(seq 1 60); do
  grep -q "stand-in up" $keys/sites.log && break
  kill -0 $sites 2>/dev/null || { cat $keys/sites.log; exit 1; }
  sleep 0.5
done
for i in $(seq 1 60); do
  grep -q "Activated service 'c2s'" target/chat/prosody.log 2>/dev/null && break
  sleep 0.5
done

case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ;;
  *)     echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
