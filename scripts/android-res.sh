#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml.
#   main: unpacks the AARs that Maven copied into target/aar/main (classes into target/classes), then makes
#         the R classes and target/resources.ap_ with Debian's aapt from src/main/res and each AAR's res.
#   test: unpacks the test-only AARs into target/test-classes, writes Robolectric's test_config.properties,
#         and makes the stand-in server's TLS stores and the hosts file that point its names at 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# unpack <aar folder> <work folder> <classes folder> [folder of AARs to skip]
unpack() {
  rm -rf "$2"
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar")
    [ -n "${4:-}" ] && [ -e "$4/$name" ] && continue
    unzip -q -o "$aar" -d "$2/${name%.aar}"
    for jar in "$2/${name%.aar}"/classes.jar "$2/${name%.aar}"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
    done
  done
}

case "$1" in
main)
  unpack $T/aar/main $T/aar/x-main $T/classes
  res=() packages=()
  for dir in $T/aar/x-main/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
        -e 's# android:lStar="[^"]*"##g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  rm -rf $T/generated-sources/r
  mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK_RES" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
  ;;
test)
  unpack $T/aar/test $T/aar/x-test $T/test-classes $T/aar/main
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evsarex.tv
PROPS
  stub=$T/stub
  mkdir -p $stub
  echo "127.0.0.1 pinserver.example portal.example localhost" > $stub/hosts
  if [ ! -f $stub/trust.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=pinserver.example \
      -ext SAN=dns:pinserver.example,dns:portal.example -storetype PKCS12 -keystore $stub/server.p12 \
      -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore $stub/server.p12 -storepass changeit -file $stub/stub.cer
    keytool -importcert -noprompt -alias stub -file $stub/stub.cer -storetype PKCS12 -keystore $stub/trust.p12 \
      -storepass changeit
  fi
  ;;
esac
