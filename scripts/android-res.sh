#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes into the android-libs module's classes, and makes R classes and
# the resource APK (resources.ap_) with Debian's aapt from src/main/res and the AARs' res/.
# Called by Maven (android-libs, generate-resources) with that module's build directory.
set -euo pipefail
out=$(cd "$1" && pwd)
top=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars

rm -rf "$out/r-src" "$aars"
mkdir -p "$out/classes" "$out/r-src" "$aars"
for a in "$out"/aar-files/*.aar; do
  unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$aars/$(basename "$a" .aar)" 2>/dev/null || true
done
for j in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d "$out/classes"
done

resdirs=() packages=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/r-src" -F "$out/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/r-src" -name '*.java')
