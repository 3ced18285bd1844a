#!/bin/bash
# Starts the stand-ins the library needs (see stubs/README.md): Debian's prosody as the XMPP server and
# stubs/backend/Backend.java as the backend (HTTPS on 127.0.0.1:443 + its XMPP clients).
# Idempotent: what already answers is left alone. Everything it makes goes to target/stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
S=$ROOT/target/stubs
P=$S/prosody
XMPP_PASSWORD=stand-in
NAMES="mobile.pushservice.example api.pushservice.example clients3.google.com www.google.cn
  push1-1.xmpp.push-gateway.example xmpp.garvidor.com xmpp.messaging.example xmpp.pushservice.example localhost"
mkdir -p "$S" "$P/data"

port_up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
backend_ready() {
  curl -s -o /dev/null -w '%{http_code}' --cacert "$S/server.crt" --resolve mobile.pushservice.example:443:127.0.0.1 \
    https://mobile.pushservice.example/test/ready 2>/dev/null | grep -q 200
}
wait_for() { # seconds, description, command...
  local n=$1 what=$2; shift 2
  for _ in $(seq "$((n * 5))"); do "$@" && return 0; sleep 0.2; done
  echo "start.sh: $what did not come up, see $S/*.log" >&2; return 1
}

if [ -f "$S/server.crt" ] && port_up 5222 && backend_ready; then echo "stand-ins already running"; exit 0; fi

# one self-signed certificate for every name; the trust store has no password (pkcs12 without MAC)
if [ ! -f "$S/server.p12" ] || [ ! -f "$S/truststore.p12" ]; then
  rm -f "$S/server.crt" "$S/server.key" "$S/server.p12" "$S/truststore.p12"
  { printf '[req]\ndistinguished_name = dn\nx509_extensions = v3\nprompt = no\n[dn]\nCN = push1-1.xmpp.push-gateway.example\n'
    printf '[v3]\nbasicConstraints = critical,CA:FALSE\nkeyUsage = critical,digitalSignature,keyEncipherment\n'
    printf 'extendedKeyUsage = serverAuth\nsubjectAltName = @alt\n[alt]\nIP.1 = 127.0.0.1\n'
    i=1; for n in $NAMES; do printf 'DNS.%d = %s\n' $i "$n"; i=$((i + 1)); done; } > "$S/san.cnf"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -config "$S/san.cnf" \
    -keyout "$S/server.key" -out "$S/server.crt" 2>/dev/null
  openssl pkcs12 -export -in "$S/server.crt" -inkey "$S/server.key" -name server -passout pass:changeit -out "$S/server.p12"
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt \
    -alias stand-ins -file "$S/server.crt" -keystore "$S/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# the JVM hosts file (-Djdk.net.hosts.file): every fixed name of the code points at 127.0.0.1
for n in $NAMES; do echo "127.0.0.1 $n"; done > "$S/hosts"

sed -e "s#STATE_DIR#$P#g" -e "s#CERT_DIR#$S#g" -e "s#LOG_DIR#$S#g" stubs/prosody.cfg.lua > "$P/prosody.cfg.lua"
if ! port_up 5222; then
  setsid prosody --config "$P/prosody.cfg.lua" -F > "$S/prosody-console.log" 2>&1 < /dev/null &
  wait_for 20 "prosody (5222)" port_up 5222
fi
prosodyctl --config "$P/prosody.cfg.lua" register backend xmpp.garvidor.com "$XMPP_PASSWORD"
prosodyctl --config "$P/prosody.cfg.lua" register incoming xmpp.messaging.example "$XMPP_PASSWORD"

if port_up 443 && ! backend_ready; then # running (its XMPP clients reconnect on their own) or something else
  wait_for 60 "the backend on 443 (or is 443 taken by something else?)" backend_ready
elif ! backend_ready; then
  [ -s "$S/cp.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$S/cp.txt"
  CP=$(tr ':' '\n' < "$S/cp.txt" | grep -E '/(smack-[a-z0-9-]+|jxmpp-[a-z-]+|minidns-[a-z-]+|gson)-[0-9][^/]*\.jar$' | paste -sd:)
  if [ ! -f "$S/classes/Backend.class" ] || [ stubs/backend/Backend.java -nt "$S/classes/Backend.class" ]; then
    javac -nowarn -d "$S/classes" -cp "$CP" stubs/backend/Backend.java
  fi
  setsid java -Djdk.net.hosts.file="$S/hosts" -Djavax.net.ssl.trustStore="$S/truststore.p12" \
    -Dbackend.keystore="$S/server.p12" -Dbackend.prosodyConfig="$P/prosody.cfg.lua" -Dbackend.xmppPassword="$XMPP_PASSWORD" \
    ${BACKEND_APP_KEYS:+-Dbackend.appKeys="$BACKEND_APP_KEYS"} \
    -cp "$S/classes:$CP" Backend > "$S/backend.log" 2>&1 < /dev/null &
  echo $! > "$S/backend.pid"
  wait_for 60 "backend (443 and its XMPP clients)" backend_ready
fi
echo "stand-ins running: XMPP 127.0.0.1:5222, HTTPS 127.0.0.1:443 (logs in $S)"
