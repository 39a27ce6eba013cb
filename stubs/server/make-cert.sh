#!/usr/bin/env bash
# Makes the server stand-in's self-signed certificate for its host names, and a trust store holding it.
set -euo pipefail
out=$1
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
	-keystore "$out/server.p12" -storepass changeit -keypass changeit -dname "CN=appcfg.example" \
	-ext SAN=dns:appcfg.example,dns:aphonebk.vendor.example,dns:secure.vendor.example,dns:secure.signup.example,dns:localhost
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" -storetype PKCS12 \
	-keystore "$out/truststore.p12" -storepass changeit
