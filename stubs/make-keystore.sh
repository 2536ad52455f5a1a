#!/bin/sh
# Makes the TLS material of the membership server stand-in (stubs.MembershipServer):
#   target/stubs/server.p12      self-signed key for CN=localhost (SAN: localhost, 127.0.0.1 and every name in stubs/hosts)
#   target/stubs/truststore.p12  its certificate, for the app's JVM (-Djavax.net.ssl.trustStore)
# Both with password "changeit". Run from the project root; an existing pair is kept while it is
# newer than this script and stubs/hosts.
set -e
dir=${1:-target/stubs}
mkdir -p "$dir"
if [ -f "$dir/truststore.p12" ] && [ "$dir/server.p12" -nt "$0" ] && [ "$dir/server.p12" -nt stubs/hosts ]; then
    exit 0
fi
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1,dns:ws-test.cn-beijing.maas.aliyuncs.com,dns:ws-test.ap-southeast-1.maas.aliyuncs.com,dns:openspeech.bytedance.com,dns:api.tik.tools,dns:dashscope.aliyuncs.com,dns:dashscope-intl.aliyuncs.com,dns:dashscope-us.aliyuncs.com" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.crt"
keytool -importcert -alias membership-stub -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit -noprompt
