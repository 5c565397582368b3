#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks the AARs that Maven copied into target/aar onto the
# class path, makes R for the app and each library with Debian's aapt, and tells Robolectric where the resources are.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; done
  [ -d "$d/res" ] || continue
  v=$d/res/values/values.xml
  # aapt v1 reads neither <id name=".."/> nor android:lStar (missing from Debian's framework-res)
  [ -f "$v" ] && sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' "$v"
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/r" -F "$t/app.ap_"
# androidx.core reads ColorStateListItem_android_lStar: give it the app attribute's index
find "$t/r" -name R.java -exec sed -i 's/\(int ColorStateListItem\)_lStar\(.*\)/&\n\1_android_lStar\2/' {} +
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$t/app.ap_" \
  "android_custom_package=com.example.lalatvnative" > "$t/test-classes/com/android/tools/test_config.properties"
