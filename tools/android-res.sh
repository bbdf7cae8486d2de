#!/usr/bin/env bash
# Build step run by Maven in generate-sources: brings Capacitor from npm, unpacks the AndroidX and
# Cordova AARs (their classes go to target/classes), and links every resource with Debian's aapt2.
# R classes of Capacitor and of the AARs are written to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/classes" "$T/generated-sources/r"
extra=""
flats=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar-x/$n"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"; flats+=(-R "$T/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
# The numbers that src/main/java/com/zalnelin/app/R.java holds become aapt2's stable ids.
awk '/static final class/ {type=$5} /public static int/ {name=$4; if (type=="style") gsub("_", ".", name);
  gsub(";", "", $6); print "com.zalnelin.app:" type "/" name " = " $6}' \
  src/main/java/com/zalnelin/app/R.java > "$T/stable-ids.txt"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
  "${flats[@]}" -R "$T/flat/capacitor.zip" -R "$T/flat/app.zip" --auto-add-overlay \
  -A "$CAP/assets" --stable-ids "$T/stable-ids.txt" --java "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "${extra#:}" --warn-manifest-validation
