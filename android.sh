#!/bin/bash
# Unpacks AARs (copied by maven-dependency-plugin into target/aar), puts their classes into
# target/classes, runs aapt over app+library resources, compiles the R classes, writes
# Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target; X=$T/aar/x; rm -rf "$X" "$T/r"; mkdir -p "$X" "$T/r" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
S=(); P=()
for f in "$T"/aar/*.aar; do
  d=$X/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  [ -s "$d/R.txt" ] || continue
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt1 does not know the aapt2-only <id name=".."/> shorthand
  # and (platform-29 framework-res) has no android:lStar (API 31)
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  S+=(-S "$d/res")
done
# manifest Robolectric reads = app manifest + what ui-test-manifest would merge in (for createComposeRule())
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -F "$T/resources.ap_" -J "$T/r"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.quarebex.myactivitypub
P
# test fixture: self-signed cert for localhost (server keystore + client truststore)
if [ ! -f "$T/trust.p12" ]; then
  keytool -genkeypair -keystore "$T/server.p12" -storetype PKCS12 -storepass changeit -alias s -keyalg RSA \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 30 2>/dev/null
  keytool -exportcert -keystore "$T/server.p12" -storepass changeit -alias s -file "$T/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/trust.p12" -storetype PKCS12 -storepass changeit -alias s -file "$T/server.crt" 2>/dev/null
fi
