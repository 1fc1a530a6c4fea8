#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied to
# target/aar where the compiler and the tests see them, makes R.java and the resource APK with
# Debian's aapt from the app's and the AARs' resources, tells Robolectric where they are, and
# makes the stand-in server's self-signed key.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
out=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android-prep.sh: needs Debian's aapt and android-framework-res (see README)" >&2; exit 1; }

mkdir -p "$out/classes" "$out/aar-x" "$out/generated-sources/r"
paquetes=()
recursos=()
for aar in "$out"/aar/*.aar; do
  nombre=$(basename "$aar" .aar)
  dir="$out/aar-x/$nombre"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"; done
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && recursos+=(-S "$dir/res")
  if [ -f "$dir/R.txt" ]; then
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${recursos[@]}" -I "$framework" --auto-add-overlay \
  --extra-packages "$extra" -F "$out/resources.ap_"

mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.belsalin.app
EOF

if [ ! -f "$out/stubs.p12" ]; then
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$out/stubs.p12" -storepass stubs123 -keypass stubs123 -dname "CN=stubs" \
    -ext "SAN=dns:apis.datos.gob.ar,dns:api.open-meteo.com,dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
fi
