#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into <build>/aars: their classes go on the
# class path (target/classes, or target/test-classes for test-only AARs), their resources go to aapt,
# which makes R for the app and for every library package, and the resource APK Robolectric loads.
set -euo pipefail
base=$1; out=$2
ex="$out/aar-x"; gen="$out/generated-sources/r"
rm -rf "$ex"; mkdir -p "$ex" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$ex/$name"
  unzip -qo "$aar" -d "$dir"
  case "$name" in androidx.test*) cls="$out/test-classes" ;; *) cls="$out/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$cls"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/app.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.jalrelia.kmyjexamapp
PROPS
