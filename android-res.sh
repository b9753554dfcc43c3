#!/usr/bin/env bash
# Run by the build (pom.xml): unpacks the AARs that Maven copied, puts their classes on the class
# path (the test AARs' on the tests' one), and has Debian's aapt make R and the resource package
# that Robolectric loads.
# Usage: android-res.sh TARGET_DIR GENERATED_SOURCES_DIR
set -euo pipefail
target=$1 gen=$2
res=() packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  dir=${aar%.aar} classes=$target/classes
  case $aar in "$target"/test-aars/*) classes=$target/test-classes ;; esac
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
