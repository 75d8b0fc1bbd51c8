#!/usr/bin/env bash
# Unpacks each AAR that the build copied, puts its classes.jar into the build's classes (main AARs) or test classes
# (test AARs), compiles src/main/res with the res of each AAR into R classes and a resource package,
# and tells Robolectric where they are. Run by the build: aapt.sh <build dir> <framework-res.apk>
set -euo pipefail
build=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$build/generated-sources/r
config=$build/test-classes/com/android/tools
mkdir -p "$gen" "$config" "$build/classes"
mkdir -p "$build/test-classes"
for file in "$build"/aar/*.aar "$build"/aar-test/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  [ -f "$aar/classes.jar" ] || continue
  case $aar in "$build"/aar-test/*) into=$build/test-classes ;; *) into=$build/classes ;; esac
  # Kotlin finds a library's top-level functions (e.g. material-dialogs' listItems) through its
  # META-INF/*.kotlin_module, so those stay; the rest of META-INF is dropped.
  (cd "$into" && jar xf "$aar/classes.jar" && find META-INF -type f ! -name '*.kotlin_module' -delete)
done
res=(-S "$base/src/main/res")
packages=()
for aar in "$build"/aar/*/; do
  [ -d "$aar/res" ] || continue
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$gen" -F "$build/resources.ap_" --extra-packages "$extra"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=dralalio.launcher
PROPS
