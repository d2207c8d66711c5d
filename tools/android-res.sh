#!/usr/bin/env bash
# Maven calls this at generate-sources, after dependency:copy-dependencies put every AAR in target/aar.
# It unzips each AAR, puts its classes on target/classes, patches its res for aapt1, and runs aapt:
# R.java (app + one per library package) to target/generated-sources/r, resources to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=() P=()
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ ! -s "$d/R.txt" ] || P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt1 has no <id> tag, rejects format= on android: attrs, and its framework (API 29) has no lStar
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  S+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
