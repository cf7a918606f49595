#!/usr/bin/env bash
# Unpacks the AARs and puts their classes into target/classes; links the app's, Capacitor's and the
# AARs' resources with Debian's aapt into the APK that Robolectric reads, and writes the libraries'
# R classes. aapt 10 predates two things in the AARs' values, rewritten in copies: android:lStar,
# and ids declared as <id name="x"/>.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/res-aar $t/assets
mkdir -p $t/res-aar $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
res=()
packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/classes
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" $t/res-aar/$name
  find $t/res-aar/$name -path '*/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S $t/res-aar/$name)
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" -F $t/resources.apk
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
# The Worker API stand-in's TLS key, for localhost, made on this machine.
[ -f $t/worker-api.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -keystore $t/worker-api.p12 -storetype PKCS12 \
  -storepass changeit -noprompt 2>/dev/null
