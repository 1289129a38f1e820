#!/bin/sh
# Stand-in back-end's TLS identity: a throw-away key pair for the vendor host names, made at build time
# into target/standin (server.p12 for StandInServer, trust.p12 for the JVMs that call it). Never committed.
set -e
d=target/standin
[ -f $d/trust.p12 ] && exit 0
mkdir -p $d
rm -f $d/server.p12
keytool -genkeypair -keystore $d/server.p12 -storetype PKCS12 -storepass changeit -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vendorapi.example \
  -ext SAN=dns:vendorapi.example,dns:*.vendorapi.example,dns:em.vendorapi.example,dns:dispatch.vendorapi.example,dns:portal.vendorapp.example,dns:*.vendorapp.example,dns:*.us-east-1.amazonaws.com
keytool -exportcert -keystore $d/server.p12 -storepass changeit -alias standin -file $d/server.cer
keytool -importcert -noprompt -keystore $d/trust.p12 -storetype PKCS12 -storepass changeit -alias standin -file $d/server.cer
