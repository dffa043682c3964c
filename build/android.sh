#!/usr/bin/env bash
# Run by Maven in generate-sources: gathers the sources (less the excluded ones), puts the classes
# of each AAR on the class path, and links the app's resources with the AARs' by Debian's aapt,
# giving R and the resources apk that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
excluded=${1:-}

# Sources: src/main/java and the stand-ins in stubs/java, less the files the pom leaves out.
rm -rf "$target/sources"
mkdir -p "$target/sources"
cp -r "$base/src/main/java/." "$target/sources/"
[ -d "$base/stubs/java" ] && cp -r "$base/stubs/java/." "$target/sources/"
for f in $excluded; do rm -f "$target/sources/$f"; done

# AARs: classes.jar and libs/*.jar unpacked into the class folder of their scope.
unpack() { # list file, class folder
  local list=$1 out=$2 aar dir jar
  mkdir -p "$out"
  for aar in $(tr ':' ' ' < "$list"); do
    dir=$target/aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      # old aapt takes no <id name="x"/> in values
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' > /dev/null 2>&1
    done
    echo "$aar"
  done
}
runtime=$(unpack "$target/aar-runtime.txt" "$target/classes")
tests=$(tr ':' '\n' < "$target/aar-test.txt" | grep -vxF -f <(echo "$runtime") | tr '\n' ':' || true)
echo "$tests" > "$target/aar-test-only.txt"
unpack "$target/aar-test-only.txt" "$target/test-classes" > /dev/null

# Resources: the app's first, then each AAR's; support-library resources clash with AndroidX's and
# are left out, while their R classes still come from the AndroidX ones.
res_args=(-S "$base/src/main/res")
packages=()
for aar in $runtime; do
  dir=$target/aars/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$aar" in */com/android/support/*|*/android/arch/*) ;; *) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;; esac
  [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  --custom-package com.prirebex.auto -I /usr/share/android-framework-res/framework-res.apk \
  "${assets[@]}" "${res_args[@]}" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
