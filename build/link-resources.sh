#!/usr/bin/env bash
# Links the app's resources with those of Capacitor and of every AAR dependency, as the Android
# build would: unpacks each AAR's classes onto the class path, runs Debian's aapt into the resource
# APK that Robolectric reads, writes an R class for each library package and points Robolectric at
# the result. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-x" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/assets" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"
res_args=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither <id name=".."/> in values nor android:lStar (API 31), which the
    # framework-res.apk of Debian (API 29) lacks; neither matters to the linked ids.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#\s(android|app):lStar="[^"]*"##g; /<(item|attr) name="android:lStar"/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r "$capacitor/assets/." "$target/assets/"
cp -r src/main/assets/. "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_" -J "$target/generated-sources/r"
# The committed R.java keeps the app's own ids; res/values/public.xml pins the same numbers.
rm -f "$target/generated-sources/r/br/com/telrevia/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=br.com.telrevia.app
PROPS
# The unsigned release that the update-server stand-in publishes (stubs/update-server).
mkdir -p "$target/update-server"
aapt package -f -M stubs/update-server/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/update-server/unsigned.apk"
