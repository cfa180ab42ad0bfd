#!/usr/bin/env bash
# Makes what the Android build tools would: the AARs' classes on the class path (unpacked into
# target/classes), R.java and the resource apk from Debian's aapt, and Robolectric's test_config.
# Usage: resources.sh TARGET_DIR [OVERLAY_RES_DIR]
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(mkdir -p "$1" && cd "$1" && pwd) overlay=${2:-}
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

resdirs=() packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
      # aapt 1 against the API 29 framework: no <id name/>, no -v30 and later folders, no lStar.
      find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r src/main/assets/. "$cap/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
  ${overlay:+-S "$overlay"} -S src/main/res -S "$cap/res" "${resdirs[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.apk" -A "$target/assets"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=fun.bellatix.battlegrounds
PROPS
