#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): the Android libraries (AARs) and the app's resources.
# - each AAR's classes go on the class path (main AARs into target/classes, test-only ones into
#   target/test-classes), its res/ into aapt;
# - Debian's aapt makes R.java for the app, for com.ellerix.lorealparisandroid and for every AAR package,
#   and packs manifest, resources and assets into target/resources.ap_;
# - Robolectric finds that APK through com/android/tools/test_config.properties (binary resources).
set -euo pipefail
aapt=${1:-aapt}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
top=$(cd "$(dirname "$0")/.." && pwd)
target=${3:-$top/target}
unpacked=$target/aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1 aar, $2 where its classes go
  local name dir
  name=$(basename "$1" .aar)
  dir=$unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
    done
    touch "$dir/.done"
  fi
}

res_args=(-S "$top/src/main/res")
packages=com.ellerix.lorealparisandroid
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

mkdir -p "$top/src/main/assets"
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$top/src/main/assets" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# FacePaintManager loads libFacePaintSDK; the renderer is a Java stand-in (stubs/), so the library is empty
mkdir -p "$target/native"
[ -f "$target/native/libFacePaintSDK.so" ] || echo | cc -shared -fPIC -x c - -o "$target/native/libFacePaintSDK.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ellerix.makeupgeniusandroid
PROPS
