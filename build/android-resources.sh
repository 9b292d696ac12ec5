#!/usr/bin/env bash
# Build step: puts the AARs' classes on the class path and makes R and the resources APK with Debian's aapt.
# Usage: android-resources.sh <project dir> <target dir> <app package>
set -euo pipefail
base=$1 target=$2 pkg=$3
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
for f in "$aar"/all/*.aar; do
  n=$(basename "$f" .aar) out=$target/test-classes
  [ -f "$aar/main/$n.aar" ] && out=$target/classes
  rm -rf "$aar/x/$n" && mkdir -p "$aar/x" && unzip -qo "$f" -d "$aar/x/$n"
  [ -f "$aar/x/$n/classes.jar" ] && unzip -qo "$aar/x/$n/classes.jar" -d "$out"
done
res=$target/aar-res
rm -rf "$res" && mkdir -p "$res"
args=() pkgs=()
for f in "$aar"/main/*.aar; do
  n=$(basename "$f" .aar) d=$aar/x/$n
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [[ " ${pkgs[*]} " != *" $p "* ]] && pkgs+=("$p")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$res/$n" && args+=(-S "$res/$n")
done
# Debian's aapt reads neither <id name=".."/> nor androidx.core's android:lStar attribute.
find "$res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e '/<attr name="android:lStar"/d' {} +
[ -d "$base/src/main/res" ] && args=(-S "$base/src/main/res" "${args[@]}")
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
