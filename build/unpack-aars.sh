#!/usr/bin/env bash
# Puts the AAR libraries in reach of a plain Maven build: their classes go to target/classes
# (test-only AARs to target/test-classes), their resources are linked with the app's by
# Debian's aapt, which writes R classes for the app and every library package, and Robolectric
# is pointed at the linked resources and the manifest.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$target"/aars/all/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    out="$target/classes"; [ -f "$target/aars/main/$name.aar" ] || out="$target/test-classes"
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF); fi
    # Debian's aapt reads neither <id name=""/> items nor the API 31 attribute lStar.
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' 2>/dev/null | while read -r f; do
      sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$f"
    done || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --non-constant-id -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay \
  -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f "$target/generated-sources/r/com/taltetro/app/R.java"
mkdir -p "$target/classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$target/classes/com/android/tools/test_config.properties"
