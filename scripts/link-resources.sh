#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (Debian's aapt against the framework of
# android-framework-res), writes R for the app and each library, the resource package that Robolectric
# loads, and puts each AAR's classes on the class path. Called by Maven with the build directory.
set -euo pipefail
T=${1:-target}
APP=com.velnerio.apps.jackofalldominion
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for file in "$T"/aar/*.aar; do
  name=$(basename "$file" .aar) aar="$T/aar/$(basename "$file" .aar)"
  if [ ! -f "$aar/.classes-done" ]; then
    unzip -qo "$file" -d "$aar"
    out="$T/classes"; case $name in monitor|espresso-idling-resource) out="$T/test-libs";; esac
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out" -x 'META-INF/*'
    # aapt 1 reads no <id name=".."/> inside a values file
    [ -f "$aar/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$aar/res/values/values.xml"
    touch "$aar/.classes-done"
  fi
  case $name in monitor|espresso-idling-resource) continue;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/app.ap_
android_custom_package=$APP
PROPS
