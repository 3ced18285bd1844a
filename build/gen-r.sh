#!/bin/bash
# Makes R: extracts res/ of every AAR, makes aapt v1 accept it, runs aapt.
# usage: gen-r.sh <basedir> [aar dir]   -- extracts res/ of every AAR in target/aar, runs aapt
#        gen-r.sh <basedir> <aar dir> <manifest> <apk>   -- only packs the resources with an app's manifest
set -euo pipefail
B=${1:-.}; T=$B/target; AARS=${2:-$T/aar}; X=$T/aar-res; GEN=$T/generated-sources/r
M=${3:-$B/src/main/AndroidManifest.xml}; APK=${4:-$T/resources.ap_}; R_OUT=(-J "$GEN")
if [ $# -ge 3 ]; then R_OUT=(); GEN=$T/unused-r; fi
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN"
RES_ARGS=(-S "$B/src/main/res"); PKGS=()
for a in "$AARS"/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n; mkdir -p "$d"
  unzip -q -o "$a" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); PKGS+=("$p"); fi
done
# aapt (v1) predates aapt2-only syntax in AAR values: <id name=".."/> -> <item type="id" .../>
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
# android:lStar (API 31) is not in Debian's API-29 framework-res: drop it from core's ColorStateListItem styleable
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d' {} +
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "extra packages: $EXTRA"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$M" "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${R_OUT[@]}" --extra-packages "$EXTRA" -F "$APK"
# ... and keep the field R.styleable.ColorStateListItem_android_lStar (read by core's ColorStateListInflaterCompat) as an alias of ColorStateListItem_lStar
find "$GEN" -name R.java -exec perl -0pi -e 's/^(\s*)(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/$1$2\n$1public static int ColorStateListItem_android_lStar=$3;/m' {} +
