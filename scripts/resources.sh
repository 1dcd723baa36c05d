#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs' classes where compile and test see them, and
# links the app's manifest, res and assets with Capacitor's and the AARs' into target/resources.ap_,
# the resource table Robolectric loads, writing the libraries' R classes (the app's R.java is its own).
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res -S $cap/res)
pkgs=org.apache.cordova
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d $t/classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=…/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done

# androidx.core uses android:lStar (API 31), which Debian's framework-res lacks.
mkdir -p $t/lstar/res/values
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

rm -rf $t/assets $t/generated-sources/r && mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I $fw -I $t/lstar.apk -F $t/resources.ap_ -m -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" 2>&1 | { grep -v 'entry index(1607)' || true; }

mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
