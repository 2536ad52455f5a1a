#!/bin/sh
# Makes the TLS material of the membership server stand-in (stubs.MembershipServer):
#   target/stubs/server.p12      self-signed key for CN=localhost (SAN dns:localhost, ip:127.0.0.1)
#   target/stubs/truststore.p12  its certificate, for the app's JVM (-Djavax.net.ssl.trustStore)
# Both with password "changeit". Run from the project root; an existing pair is kept.
set -e
dir=${1:-target/stubs}
mkdir -p "$dir"
if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ]; then
    exit 0
fi
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.crt"
keytool -importcert -alias membership-stub -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit -noprompt
