#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with Debian's aapt (v1) and writes the R classes.
# 1. unpacks target/aar-files/*.aar, their jars into target/classes; 2. patches the AAR res/ copies for aapt v1;
# 3. merges the library manifests into the app's; 4. runs aapt; 5. writes each library's R on the app's R.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
extract() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" "${@:3}"; else (cd "$2" && jar xf "$1"); fi; }
rm -rf "$t/aars" "$t/aapt" "$t/generated-sources/aapt"
mkdir -p "$t/aars" "$t/aapt" "$t/classes" "$t/generated-sources/aapt"
res=() manifests=() packages=()
for aar in "$t"/aar-files/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  mkdir -p "$d"
  extract "$aar" "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && extract "$jar" "$t/classes" -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res") && manifests+=("$d/AndroidManifest.xml") \
    && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
dirs=()
for ((i = 1; i < ${#res[@]}; i += 2)); do dirs+=("${res[i]}"); done
java "$base/build/FixRes.java" res "${dirs[@]}"
java "$base/build/MergeManifests.java" "$base/src/main/AndroidManifest.xml" "$t/aapt/AndroidManifest.xml" "${manifests[@]}"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch \
  -M "$t/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
java "$base/build/FixRes.java" r "$t/generated-sources/aapt" com.mocipay.v2 "${packages[@]}"
