#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class paths and compiles the resources with aapt,
# generating R.java (see ../shared/BUILD.md in the project's notes, and the README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aars/x"
RES=()
PKGS=""
for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aars/x/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    if [ -f "$T/aars/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
    unzip -qo "$dir/classes.jar" -d "$dest"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
aapt package -f -m -0 '' --auto-add-overlay ${PKGS:+--extra-packages "$PKGS"} \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
