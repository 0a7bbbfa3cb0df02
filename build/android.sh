#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does for an app: unpacks the AARs that
# Maven copied into target/aar (their classes into target/classes, the test-only ones into
# target/test-classes), links the app's resources, Capacitor's and the AARs' with aapt2 into one
# resources apk with R.java for every package, and tells Robolectric where the result lies.
# Argument: Capacitor's src/main folder in node_modules.
set -euo pipefail
cap=$1
t=target
rm -rf "$t/res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/res" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
packages=com.getcapacitor.android
zips=()
for aar in "$t"/aar/*.aar; do
  dir=$t/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in */monitor-*|*/espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    zips+=("$dir.zip")
  fi
done
aapt2 compile --dir "$cap/res" -o "$t/res/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt2 link -I "$t"/aar/android-all-14-*.jar --manifest src/main/AndroidManifest.xml -A "$t/assets" \
  --java "$t/generated-sources/r" --auto-add-overlay --extra-packages "$packages" \
  -R "${zips[@]}" "$t/res/capacitor.zip" "$t/res/app.zip" -o "$t/resources.apk" 2> >(grep -v "Unknown chunk type" >&2)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.welrobex.zhixun.kucun
CONFIG
