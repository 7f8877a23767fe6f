#!/usr/bin/env bash
# generate-sources: unpacks the AARs into target/classes, makes R and target/resources.ap_ with aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
gen=$target/generated-sources/aapt
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=()
[ -d src/main/res ] && res+=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
  "${res[@]}" -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$target/resources.ap_" ]

# the gateway stand-in's certificate for gateway.example and its subdomains, trusted by the tests
if [ ! -f "$target/gateway.p12" ]; then
  keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=gateway.example \
    -ext SAN=dns:gateway.example,dns:*.gateway.example -storetype PKCS12 \
    -keystore "$target/gateway.p12" -storepass changeit -keypass changeit
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.payu.ui
PROPS
